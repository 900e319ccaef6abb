// Stand-in for Play services' Preconditions (obfuscated as l2.o_2).
package l2;

import java.util.Objects;

public final class o_2 {
    // checkNotGoogleApiHandlerThread
    public static void d() {
        if ("GoogleApiHandler".equals(Thread.currentThread().getName())) {
            throw new IllegalStateException("Must not be called on GoogleApiHandler thread.");
        }
    }

    // checkNotNull
    public static void f(String message, Object o) {
        Objects.requireNonNull(o, message);
    }
}
