// Stand-in for AndroidX Fragment's DialogFragment: mOnDismissListener is its dismiss listener, mDialog its dialog.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;

public class DialogFragment {
    public DialogInterface.OnDismissListener mOnDismissListener;
    public Dialog mDialog;
}
