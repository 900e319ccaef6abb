// Stand-in for the Capacitor Bluetooth LE plugin's device scanner: the labels found so far and the picker's adapter (null until shown).
package bluetooth.support;

import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class DeviceScanner {
    public final ArrayList deviceLabels = new ArrayList();
    public ArrayAdapter deviceAdapter;
}
