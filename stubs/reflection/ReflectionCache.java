// Stand-in for kotlin-stdlib's internal ReflectThrowable cache (private in the served jar).
package reflection;

import java.lang.reflect.Method;

public final class ReflectionCache {
    public static final Method addSuppressed = lookUp();

    private static Method lookUp() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
