// Stand-in for a library message (package renamed) whose target receives the delivery.
package dispatch;

public class DispatchMessage {
    public Object target;
}
