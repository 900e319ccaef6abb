// Stand-in for Firebase's LazySet: values is null until materialised; sources wait in pending until then.
package providers;

import java.util.HashSet;
import java.util.Set;

public class LazyValueSet {
    public Set values;
    public final Set pending = new HashSet();
}
