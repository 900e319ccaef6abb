// Stand-in for Play services' Tasks.await latch listener.
package com.google.android.gms.tasks;

import java.util.concurrent.CountDownLatch;

public final class AwaitListener implements OnFailureListener, OnCanceledListener {
    public final CountDownLatch latch = new CountDownLatch(1);

    public AwaitListener(int kind) {
    }

    public void onSuccess(Object result) {
        latch.countDown();
    }

    @Override
    public void onFailure(Exception error) {
        latch.countDown();
    }

    @Override
    public void onCanceled() {
        latch.countDown();
    }
}
