// Stand-in for Firebase's LibraryVersionComponent.VersionExtractor (obfuscated as c3.i).
package c3;

public interface i {
}
