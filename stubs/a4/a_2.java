// Stand-in for Firebase's context-based LibraryVersion factory lambda (obfuscated as a4.a_2).
package a4;

public final class a_2 {
    public final int kind;
    public final String name;
    public final c3.i extractor;

    public a_2(int kind, String name, c3.i extractor) {
        this.kind = kind;
        this.name = name;
        this.extractor = extractor;
    }
}
