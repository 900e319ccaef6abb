package bluetooth.support;

import com.capacitorjs.community.plugins.bluetoothle.BluetoothLe;

import functions.Provider;

public final class AddressSupplier implements Provider {
    public final BluetoothLe plugin;
    public final String address;

    public AddressSupplier(BluetoothLe plugin, String address) {
        this.plugin = plugin;
        this.address = address;
    }

    @Override
    public final Object get() {
        // Each call queries the plugin again with the stored address, and nothing is cached.
        return BluetoothLe.deviceFor(this.plugin, this.address);
    }
}
