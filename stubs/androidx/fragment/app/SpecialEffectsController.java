// Stand-in for AndroidX Fragment's SpecialEffectsController; applyContainerChangesToOperation() applies an operation.
package androidx.fragment.app;

public class SpecialEffectsController {
    public void applyContainerChangesToOperation(Operation operation) {
    }

    // Stand-in for SpecialEffectsController.Operation, used only as a type.
    public static class Operation {
    }
}
