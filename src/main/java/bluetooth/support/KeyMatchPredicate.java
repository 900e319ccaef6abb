package bluetooth.support;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class KeyMatchPredicate implements Function1 {
    public final int kind;
    public final String key;

    public KeyMatchPredicate(String key, int kind) {
        this.kind = kind;
        this.key = key;
    }

    // Both kinds test whether the entry's key equals the expected key.
    @Override
    public final Object invoke(Object obj) {
        boolean matches;
        // The kind value never changes the outcome. An argument that is not a KeyedEntry throws
        // ClassCastException.
        switch (this.kind) {
            case 0:
                KeyedEntry entry = (KeyedEntry) obj;
                matches = Intrinsics.areEqual(entry.key, this.key);
                break;
            default:
                KeyedEntry other = (KeyedEntry) obj;
                matches = Intrinsics.areEqual(other.key, this.key);
                break;
        }
        // The result is boxed because Function1 returns an Object.
        return Boolean.valueOf(matches);
    }
}
