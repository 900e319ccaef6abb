// Stand-in for Play services' OnFailureListener (obfuscated as b3.e_2).
package b3;

public interface e_2 {
    void onFailure(Exception error);
}
