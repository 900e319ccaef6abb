// Stand-in for Play services' OnCanceledListener (obfuscated as b3.c_2).
package b3;

public interface c_2 {
    void onCanceled();
}
