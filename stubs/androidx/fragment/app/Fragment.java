// Stand-in for AndroidX Fragment's Fragment: mView is its view.
package androidx.fragment.app;

public class Fragment {
    public Object mView;

    public Object requireView() {
        if (mView == null) {
            throw new IllegalStateException("Fragment did not return a View");
        }
        return mView;
    }
}
