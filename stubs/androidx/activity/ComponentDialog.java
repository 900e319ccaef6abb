// Stand-in for AndroidX Activity's ComponentDialog; fallbackOnBackPressed is its back-press fallback.
package androidx.activity;

import android.app.Dialog;
import android.content.Context;

public class ComponentDialog extends Dialog {
    public ComponentDialog(Context context) {
        super(context);
    }

    public static void fallbackOnBackPressed(ComponentDialog dialog) {
        dialog.onBackPressed();
    }
}
