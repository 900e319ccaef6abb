// Stand-in for AndroidX Activity's ActivityResultRegistry (R8-renamed): request codes to keys, callbacks and parked results.
package androidx.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import results.ActivityOutcome;
import results.CallbackRecord;

public class q_2 {
    public final Map<Integer, String> a = new HashMap<>();
    public final List<String> d = new ArrayList<>();
    public final Map<String, CallbackRecord> e = new HashMap<>();
    public final Map<String, Object> f = new HashMap<>();
    public final Bundle g = new Bundle();

    /** dispatchResult: false for an unknown request code; otherwise delivers the outcome once, or parks it. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        String key = a.get(requestCode);
        if (key == null) {
            return false;
        }
        ActivityOutcome outcome = new ActivityOutcome(resultCode, data);
        CallbackRecord record = e.get(key);
        if (record == null || record.callback == null || !d.remove(key)) {
            f.remove(key);
            g.putParcelable(key, outcome);
        } else {
            record.callback.onResult(outcome);
        }
        return true;
    }
}
