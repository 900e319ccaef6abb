// Stand-in for the Bluetooth LE plugin's operation result data (used only as a type).
package bluetooth.support;

public class OperationData {
}
