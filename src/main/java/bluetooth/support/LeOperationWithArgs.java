package bluetooth.support;

import com.capacitorjs.community.plugins.bluetoothle.BluetoothLe;
import com.getcapacitor.a0_2;

import functions.UnaryFunction;
import model.Payload;

public final class LeOperationWithArgs implements UnaryFunction {
    public final int kind;
    public final BluetoothLe plugin;
    public final DeviceContext device;
    /**
     * Holds a Payload for kind 0 and an a0_2 for every other kind.
     */
    public final Object data;

    public LeOperationWithArgs(BluetoothLe bluetoothLe, DeviceContext deviceContext, Object obj, int kind) {
        this.kind = kind;
        this.plugin = bluetoothLe;
        this.device = deviceContext;
        this.data = obj;
    }

    @Override
    public final Object apply(Object obj) {
        // Any kind other than 0 takes the a0_2 path. The argument is always a FlaggedValue.
        switch (this.kind) {
            case 0:
                Payload payload = (Payload) this.data;
                return BluetoothLe.k(this.plugin, this.device, payload, (FlaggedValue) obj);
            default:
                a0_2 call = (a0_2) this.data;
                return BluetoothLe.m(this.plugin, this.device, call, (FlaggedValue) obj);
        }
    }
}
