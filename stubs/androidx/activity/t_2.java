// Stand-in for AndroidX Activity's ComponentDialog (R8-renamed); b is its back-press fallback.
package androidx.activity;

import android.app.Dialog;
import android.content.Context;

public class t_2 extends Dialog {
    public t_2(Context context) {
        super(context);
    }

    public static void b(t_2 dialog) {
        dialog.onBackPressed();
    }
}
