// Stand-in for Play services' task listener queue (gms.tasks zzr, obfuscated as a1.e_2).
package a1;

import java.util.ArrayDeque;

public final class e_2 {
    private final ArrayDeque<b3.n_2> queue = new ArrayDeque<>();

    // Appends an entry.
    public void e(b3.n_2 entry) {
        synchronized (queue) {
            queue.add(entry);
        }
    }

    // Hands the completed task to every queued entry, each once.
    public void flush(b3.i task) {
        while (true) {
            b3.n_2 entry;
            synchronized (queue) {
                entry = queue.poll();
            }
            if (entry == null) {
                return;
            }
            entry.onComplete(task);
        }
    }
}
