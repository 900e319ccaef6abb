// Stand-in for Play services' task completion entry: its lock and listener.
package rpc;

public class ListenerEntry {
    public final Object lock = new Object();
    public Object listener;
}
