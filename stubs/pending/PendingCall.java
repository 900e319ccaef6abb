// Stand-in for a Play-services type (package renamed), used only as a constructor parameter type.
package pending;

public class PendingCall {
}
