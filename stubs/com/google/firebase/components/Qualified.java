// Stand-in for Firebase's Qualified interface key.
package com.google.firebase.components;

public final class Qualified {
    private final Class type;

    private Qualified(Class type) {
        this.type = type;
    }

    public static Qualified unqualified(Class type) {
        return new Qualified(type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Qualified && ((Qualified) o).type.equals(type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
