// Stand-in for the Bluetooth LE plugin's Device for one address.
package bluetooth.support;

public class DeviceContext {
    public final String address;

    public DeviceContext(String address) {
        this.address = address;
    }
}
