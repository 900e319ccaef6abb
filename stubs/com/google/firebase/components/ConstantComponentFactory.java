// Stand-in for Firebase's constant component factory lambda: it hands out the value it holds.
package com.google.firebase.components;

public final class ConstantComponentFactory {
    public final int kind;
    public final Object value;

    public ConstantComponentFactory(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
