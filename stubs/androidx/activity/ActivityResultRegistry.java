// Stand-in for AndroidX Activity's ActivityResultRegistry: request codes to keys, callbacks and parked results.
package androidx.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import results.ActivityOutcome;
import results.CallbackRecord;

public class ActivityResultRegistry {
    public final Map<Integer, String> rcToKey = new HashMap<>();
    public final List<String> launchedKeys = new ArrayList<>();
    public final Map<String, CallbackRecord> keyToCallback = new HashMap<>();
    public final Map<String, Object> parsedPendingResults = new HashMap<>();
    public final Bundle pendingResults = new Bundle();

    /** dispatchResult: false for an unknown request code; otherwise delivers the outcome once, or parks it. */
    public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = rcToKey.get(requestCode);
        if (key == null) {
            return false;
        }
        ActivityOutcome outcome = new ActivityOutcome(resultCode, data);
        CallbackRecord record = keyToCallback.get(key);
        if (record == null || record.callback == null || !launchedKeys.remove(key)) {
            parsedPendingResults.remove(key);
            pendingResults.putParcelable(key, outcome);
        } else {
            record.callback.onResult(outcome);
        }
        return true;
    }
}
