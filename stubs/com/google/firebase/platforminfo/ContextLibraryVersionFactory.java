// Stand-in for Firebase's context-based LibraryVersion factory lambda.
package com.google.firebase.platforminfo;

public final class ContextLibraryVersionFactory {
    public final int kind;
    public final String name;
    public final VersionExtractor extractor;

    public ContextLibraryVersionFactory(int kind, String name, VersionExtractor extractor) {
        this.kind = kind;
        this.name = name;
        this.extractor = extractor;
    }
}
