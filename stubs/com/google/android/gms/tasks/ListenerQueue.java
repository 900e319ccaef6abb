// Stand-in for Play services' task listener queue (gms.tasks zzr).
package com.google.android.gms.tasks;

import java.util.ArrayDeque;

public final class ListenerQueue {
    private final ArrayDeque<CompletionListenerEntry> queue = new ArrayDeque<>();

    // Appends an entry.
    public void add(CompletionListenerEntry entry) {
        synchronized (queue) {
            queue.add(entry);
        }
    }

    // Hands the completed task to every queued entry, each once.
    public void flush(Task task) {
        while (true) {
            CompletionListenerEntry entry;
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
