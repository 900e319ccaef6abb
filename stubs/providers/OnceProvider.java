// Stand-in for Firebase's OptionalProvider: a delegate that may be set once, and the handler waiting for it.
package providers;

import inject.ValueSource;

import support.DeferredHandler;

public class OnceProvider {
    public static final ValueSource EMPTY = () -> null;

    public ValueSource delegate = EMPTY;
    // No one waits at first; the handler is a no-op, never null.
    public DeferredHandler handler = source -> { };
}
