// Stand-in for AndroidX Fragment's SpecialEffectsController.Operation (R8-renamed), used only as a type.
package androidx.fragment.app;

public class v0_2 {
}
