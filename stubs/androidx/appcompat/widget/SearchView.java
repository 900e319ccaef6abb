// Stand-in for AppCompat's SearchView; only its text field class is used.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.AutoCompleteTextView;

public class SearchView {
    /** The search text field; softInputPending is set while a soft-input request is pending. */
    public static class SearchAutoComplete extends AutoCompleteTextView {
        public boolean softInputPending;

        public SearchAutoComplete(Context context) {
            super(context);
        }
    }
}
