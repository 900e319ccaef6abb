/*
 * Checks the pool through acquire and release alone: acquire gives null when empty and hands
 * released objects back last-in first-out, releasing an object already held throws
 * IllegalStateException, and release returns false once twelve objects are held.
 */
package sync.pool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SyncPoolTest {
    @Test
    public void handsBackTheLastReleasedInstance() {
        SyncPool pool = new SyncPool();
        assertNull(pool.acquire());
        Object first = new Object();
        Object second = new Object();
        assertTrue(pool.release(first));
        assertTrue(pool.release(second));
        assertSame(second, pool.acquire());
        assertSame(first, pool.acquire());
        assertNull(pool.acquire());
    }

    @Test
    public void refusesWhenFullAndThrowsOnDoubleRelease() {
        SyncPool pool = new SyncPool();
        Object instance = new Object();
        pool.release(instance);
        assertThrows(IllegalStateException.class, () -> pool.release(instance));
        // One instance is already held, so these eleven fill the pool to twelve, and the next
        // release must be refused.
        for (int i = 1; i < 12; i++) {
            assertTrue(pool.release(new Object()));
        }
        assertFalse(pool.release(new Object()));
    }
}
