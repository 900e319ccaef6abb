// Stand-in for Firebase's Qualified interface key (obfuscated as f3.r_2).
package f3;

public final class r_2 {
    private final Class type;

    private r_2(Class type) {
        this.type = type;
    }

    // unqualified(Class)
    public static r_2 a(Class type) {
        return new r_2(type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof r_2 && ((r_2) o).type.equals(type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
