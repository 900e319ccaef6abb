// Stand-in for Firebase's component Dependency.
package com.google.firebase.components;

public final class Dependency {
    // The interface depended on.
    public final Qualified anInterface;

    private Dependency(Qualified anInterface) {
        this.anInterface = anInterface;
    }

    public static Dependency required(Class anInterface) {
        return new Dependency(Qualified.unqualified(anInterface));
    }
}
