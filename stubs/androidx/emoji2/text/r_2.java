// Stand-in for an R8-renamed AndroidX holder of one view (w() returns it).
package androidx.emoji2.text;

import android.view.View;

public class r_2 {
    private final View view;

    public r_2(View view) {
        this.view = view;
    }

    public View w() {
        return view;
    }
}
