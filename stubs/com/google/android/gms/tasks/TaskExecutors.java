// Stand-in for Play services' TaskExecutors holder.
package com.google.android.gms.tasks;

public final class TaskExecutors {
    public static final DirectExecutor DIRECT = new DirectExecutor();
}
