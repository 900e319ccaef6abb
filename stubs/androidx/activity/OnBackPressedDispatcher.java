// Stand-in for AndroidX Activity's OnBackPressedDispatcher (AndroidX is not served here).
package androidx.activity;

public class OnBackPressedDispatcher {
    // The framework OnBackInvokedDispatcher that back callbacks are registered with (API 33+), once known.
    public Object invoker;
}
