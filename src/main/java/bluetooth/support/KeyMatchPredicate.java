package bluetooth.support;

import functions.UnaryFunction;
import lang.Equality;

public final class KeyMatchPredicate implements UnaryFunction {
    public final int kind;
    public final String key;

    public KeyMatchPredicate(String key, int kind) {
        this.kind = kind;
        this.key = key;
    }

    // Both kinds test whether the entry's key equals the expected key.
    @Override
    public final Object apply(Object obj) {
        boolean matches;
        // The kind value never changes the outcome. An argument that is not a KeyedEntry throws
        // ClassCastException.
        switch (this.kind) {
            case 0:
                KeyedEntry entry = (KeyedEntry) obj;
                matches = Equality.areEqual(entry.key, this.key);
                break;
            default:
                KeyedEntry other = (KeyedEntry) obj;
                matches = Equality.areEqual(other.key, this.key);
                break;
        }
        // The result is boxed because UnaryFunction returns an Object.
        return Boolean.valueOf(matches);
    }
}
