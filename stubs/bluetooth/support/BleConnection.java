// Stand-in for the Capacitor Bluetooth LE plugin's Device: connection state and the calls waiting per key.
package bluetooth.support;

import com.getcapacitor.PluginCall;

import java.util.HashMap;
import java.util.Map;

public class BleConnection {
    public int state;
    public final Map<String, PluginCall> callbacks = new HashMap<>();

    /** Frees what the device holds; the caller has already closed the GATT, and this stand-in keeps no timers. */
    public void release() {
    }

    /** Rejects the call waiting under key, once. */
    public void reportError(String key, String message) {
        PluginCall call = callbacks.remove(key);
        if (call != null) {
            call.reject(message, null, null);
        }
    }
}
