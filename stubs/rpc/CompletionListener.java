// Stand-in for Play services' OnCanceledListener-style completion callback.
package rpc;

public interface CompletionListener {
    void onComplete();
}
