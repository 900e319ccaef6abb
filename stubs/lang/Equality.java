// Stand-in for Kotlin's Intrinsics.areEqual as the Bluetooth LE plugin's lambdas call it.
package lang;

public final class Equality {
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
