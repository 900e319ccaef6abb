// Stand-in for AndroidX Activity's OnBackPressedDispatcher (R8-renamed; AndroidX is not served here).
package androidx.activity;

public class e0_2 {
    // The framework OnBackInvokedDispatcher that back callbacks are registered with (API 33+), once known.
    public Object invoker;
}
