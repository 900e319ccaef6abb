// Stand-in for AndroidX Fragment's DialogFragment (R8-renamed): W is its dismiss listener, e0 its dialog.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;

public class q_2 {
    public DialogInterface.OnDismissListener W;
    public Dialog e0;
}
