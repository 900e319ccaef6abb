// Stand-in for AndroidX Activity's ActivityResultRegistry.CallbackAndContract: the callback registered for a key.
package results;

public class CallbackRecord {
    public OutcomeCallback callback;
}
