// Stand-in for Play services' Preconditions.
package com.google.android.gms.common.internal;

import java.util.Objects;

public final class Preconditions {
    public static void checkNotGoogleApiHandlerThread() {
        if ("GoogleApiHandler".equals(Thread.currentThread().getName())) {
            throw new IllegalStateException("Must not be called on GoogleApiHandler thread.");
        }
    }

    /**
     * Void here; Play services returns the checked reference.
     */
    public static void checkNotNull(Object reference, String message) {
        Objects.requireNonNull(reference, message);
    }
}
