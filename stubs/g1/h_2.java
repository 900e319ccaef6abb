// Stand-in for Play services' Tasks.await latch listener (obfuscated as g1.h_2).
package g1;

import java.util.concurrent.CountDownLatch;

public final class h_2 implements b3.e_2, b3.c_2 {
    public final Object b = new CountDownLatch(1);

    public h_2(int kind) {
    }

    public void onSuccess(Object result) {
        ((CountDownLatch) b).countDown();
    }

    @Override
    public void onFailure(Exception error) {
        ((CountDownLatch) b).countDown();
    }

    @Override
    public void onCanceled() {
        ((CountDownLatch) b).countDown();
    }
}
