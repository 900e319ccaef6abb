// Stand-in for Firebase's LibraryVersionComponent.VersionExtractor.
package com.google.firebase.platforminfo;

public interface VersionExtractor {
}
