// Stand-in for AndroidX concurrent-futures' AbstractResolvableFuture: value is null until completed.
package concurrent;

public class PendingFuture {
    public volatile Object value;
}
