// Stand-in for Kotlin's Function0 shape as the Bluetooth LE plugin's lambdas use it.
package functions;

public interface Provider {
    Object get();
}
