// Stand-in for Firebase's component Dependency (obfuscated as f3.j_2).
package f3;

public final class j_2 {
    // The interface depended on.
    public final r_2 a;

    private j_2(r_2 anInterface) {
        this.a = anInterface;
    }

    // required(Class)
    public static j_2 a(Class anInterface) {
        return new j_2(r_2.a(anInterface));
    }
}
