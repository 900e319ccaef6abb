// Stand-in for Kotlin's Function1 shape as the Bluetooth LE plugin's lambdas use it.
package functions;

public interface UnaryFunction {
    Object apply(Object argument);
}
