// Stand-in for AndroidX Lifecycle's Lifecycle.Event (R8-renamed).
package androidx.lifecycle;

public enum l_2 {
    ON_PAUSE, ON_STOP
}
