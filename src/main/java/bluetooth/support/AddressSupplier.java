/*
 * Wraps a BluetoothLe.deviceFor lookup as a no-argument Kotlin function, holding the plugin and
 * address until invoke is called.
 */
package bluetooth.support;

import com.capacitorjs.community.plugins.bluetoothle.BluetoothLe;

import kotlin.jvm.functions.Function0;

public final class AddressSupplier implements Function0 {
    public final BluetoothLe plugin;
    public final String address;

    public AddressSupplier(BluetoothLe plugin, String address) {
        this.plugin = plugin;
        this.address = address;
    }

    @Override
    public final Object invoke() {
        return BluetoothLe.deviceFor(this.plugin, this.address);
    }
}
