// Stand-in for Play services' TaskExecutors holder (obfuscated as b3.k_2).
package b3;

public final class k_2 {
    public static final p_2 b = new p_2();
}
