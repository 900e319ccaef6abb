// Stand-in for Play services' Task (com.google.android.gms.tasks.Task, obfuscated as b3.i).
package b3;

import java.util.concurrent.Executor;

public abstract class i {
    // addOnSuccessListener
    public abstract i a(Executor executor, g1.h_2 listener);

    // getException
    public abstract Exception b();

    // getResult
    public abstract Object c();

    // isComplete
    public abstract boolean d();

    // isSuccessful
    public abstract boolean e();
}
