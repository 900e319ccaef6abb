package bluetooth.support;

import com.capacitorjs.community.plugins.bluetoothle.BluetoothLe;
import com.getcapacitor.PluginCall;

import kotlin.jvm.functions.Function1;
import model.Payload;

public final class LeOperationWithArgs implements Function1 {
    public final int kind;
    public final BluetoothLe plugin;
    public final DeviceContext device;
    /**
     * Holds a Payload for kind 0 and a PluginCall for every other kind.
     */
    public final Object data;

    public LeOperationWithArgs(BluetoothLe plugin, DeviceContext device, Object data, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.device = device;
        this.data = data;
    }

    @Override
    public final Object invoke(Object obj) {
        // Any kind other than 0 takes the PluginCall path. The argument is always a FlaggedValue.
        switch (this.kind) {
            case 0:
                Payload payload = (Payload) this.data;
                return BluetoothLe.k(this.plugin, this.device, payload, (FlaggedValue) obj);
            default:
                PluginCall call = (PluginCall) this.data;
                return BluetoothLe.m(this.plugin, this.device, call, (FlaggedValue) obj);
        }
    }
}
