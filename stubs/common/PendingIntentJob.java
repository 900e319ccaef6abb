// Stand-in for Firebase Messaging's WithinAppServiceConnection.BindRequest: the intent and the task completed when it is handled.
package common;

import android.content.Intent;

import com.google.android.gms.tasks.TaskCompletionSource;

public class PendingIntentJob {
    public Intent intent;
    public final TaskCompletionSource result = new TaskCompletionSource();
}
