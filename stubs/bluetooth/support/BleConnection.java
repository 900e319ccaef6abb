// Stand-in for the Capacitor Bluetooth LE plugin's Device: connection state, its GATT and the calls waiting per key.
package bluetooth.support;

import android.bluetooth.BluetoothGatt;

import com.getcapacitor.PluginCall;

import java.util.HashMap;
import java.util.Map;

public class BleConnection {
    public int state;
    public BluetoothGatt gatt;
    public final Map<String, PluginCall> callbacks = new HashMap<>();

    public void release() {
        gatt = null;
    }

    /** Rejects the call waiting under key, once. */
    public void reportError(String key, String message) {
        PluginCall call = callbacks.remove(key);
        if (call != null) {
            call.reject(message, null, null);
        }
    }
}
