// Stand-in for Cordova's NativeToJsMessageQueue: queued JS snippets, popped as one script.
package org.apache.cordova;

import java.util.ArrayDeque;

public class NativeToJsMessageQueue {
    public final ArrayDeque<String> queue = new ArrayDeque<>();

    /** All queued messages as one script, or null when the queue is empty. */
    public synchronized String popAndEncodeAsJs() {
        if (queue.isEmpty()) {
            return null;
        }
        StringBuilder script = new StringBuilder();
        while (!queue.isEmpty()) {
            script.append(queue.poll()).append('\n');
        }
        return script.toString();
    }

    /** Cordova's online-events bridge: the engine holder, the online flag and ignore-next-flush. */
    public static class OnlineEventsBridgeMode {
        public Object delegate;
        public boolean online;
        public boolean ignoreNextFlush;
    }
}
