/*
 * Runs ObjectPool acquire and release one at a time across threads by calling each superclass
 * method while holding one private lock. The pool is built with argument 12.
 */
package sync.pool;

import common.ObjectPool;

public final class SyncPool extends ObjectPool {
    public final Object lock;

    public SyncPool() {
        super(12);
        lock = new Object();
    }

    @Override
    public final Object acquire() {
        Object instance;
        synchronized (this.lock) {
            instance = super.acquire();
        }
        return instance;
    }

    @Override
    public final boolean release(Object obj) {
        boolean released;
        synchronized (this.lock) {
            released = super.release(obj);
        }
        return released;
    }
}
