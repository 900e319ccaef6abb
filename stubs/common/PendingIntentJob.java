// Stand-in for Firebase Messaging's WithinAppServiceConnection.BindRequest: the intent and the task completed when it is handled.
package common;

import android.content.Intent;

import b3.j_2;

public class PendingIntentJob {
    public Intent intent;
    public final j_2 result = new j_2();
}
