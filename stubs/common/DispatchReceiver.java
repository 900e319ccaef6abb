// Stand-in for AndroidX AppCompat's AutoNightModeManager broadcast receiver: kind 2 hands each broadcast to its ReceiverMenuHelper.
package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ui.window.ReceiverMenuHelper;

public class DispatchReceiver extends BroadcastReceiver {
    private final int kind;
    private final Object owner;

    public DispatchReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (kind == 2) {
            ((ReceiverMenuHelper) owner).onReceive();
        }
    }
}
