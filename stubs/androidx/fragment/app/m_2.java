// Stand-in for AndroidX Fragment's SpecialEffectsController (R8-renamed); a() applies an operation.
package androidx.fragment.app;

public class m_2 {
    public void a(v0_2 operation) {
    }
}
