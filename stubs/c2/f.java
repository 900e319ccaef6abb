// Stand-in for Firebase's constant component factory lambda (obfuscated as c2.f): it hands out the value it holds.
package c2;

public final class f {
    public final int kind;
    public final Object value;

    public f(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
