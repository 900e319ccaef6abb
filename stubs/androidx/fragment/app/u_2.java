// Stand-in for AndroidX Fragment's Fragment (R8-renamed): I is its view, d() requireView.
package androidx.fragment.app;

public class u_2 {
    public Object I;

    public Object d() {
        if (I == null) {
            throw new IllegalStateException("Fragment did not return a View");
        }
        return I;
    }
}
