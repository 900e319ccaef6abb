// Stand-in for AndroidX Activity's ActivityResultCallback.
package results;

public interface OutcomeCallback {
    void onResult(Object result);
}
