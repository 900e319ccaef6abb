// Stand-in for Firebase's Deferred.DeferredHandler: told when a provider becomes available.
package support;

import inject.ValueSource;

public interface DeferredHandler {
    void handle(ValueSource source);
}
