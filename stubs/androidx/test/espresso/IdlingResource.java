// Stand-in for androidx.test.espresso:espresso-idling-resource (AndroidX Test, an AAR not served by Maven Central), which Robolectric drives at test time.
package androidx.test.espresso;

public interface IdlingResource {
    String getName();

    boolean isIdleNow();

    void registerIdleTransitionCallback(ResourceCallback callback);

    interface ResourceCallback {
        void onTransitionToIdle();
    }
}
