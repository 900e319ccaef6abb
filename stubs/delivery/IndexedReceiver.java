// Stand-in for a library receiver (package renamed) of a code and a payload.
package delivery;

public interface IndexedReceiver {
    void deliver(int code, Object payload);
}
