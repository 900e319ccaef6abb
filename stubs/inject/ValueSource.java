// Stand-in for Firebase's inject.Provider.
package inject;

public interface ValueSource {
    Object get();
}
