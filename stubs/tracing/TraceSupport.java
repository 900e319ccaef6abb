// Stand-in for a tracing class-init value (package renamed) read by the emoji loader.
package tracing;

public final class TraceSupport {
    public static int LEVEL;
}
