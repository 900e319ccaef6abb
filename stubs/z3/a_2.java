// Stand-in for Firebase's LibraryVersion value (obfuscated as z3.a_2).
package z3;

public final class a_2 {
    public final String libraryName;
    public final String version;

    public a_2(String libraryName, String version) {
        this.libraryName = libraryName;
        this.version = version;
    }
}
