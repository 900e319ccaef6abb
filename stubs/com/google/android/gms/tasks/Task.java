// Stand-in for Play services' Task (com.google.android.gms.tasks.Task).
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task {
    public abstract Task addOnSuccessListener(Executor executor, AwaitListener listener);

    public abstract Exception getException();

    public abstract Object getResult();

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();
}
