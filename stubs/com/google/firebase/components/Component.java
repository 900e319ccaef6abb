// Stand-in for Firebase's Component descriptor (com.google.firebase.components.Component).
package com.google.firebase.components;

import java.util.Collections;
import java.util.Set;

public final class Component {
    public final String name;
    public final Set providedInterfaces;
    public final Set dependencies;
    public final int instantiation;
    public final int type;
    public final Object factory;
    public final Set publishedEvents;

    public Component(String name, Set providedInterfaces, Set dependencies, int instantiation, int type, Object factory, Set publishedEvents) {
        this.name = name;
        this.providedInterfaces = Collections.unmodifiableSet(providedInterfaces);
        this.dependencies = Collections.unmodifiableSet(dependencies);
        this.instantiation = instantiation;
        this.type = type;
        this.factory = factory;
        this.publishedEvents = Collections.unmodifiableSet(publishedEvents);
    }
}
