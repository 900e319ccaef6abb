// Stand-in for an AndroidX holder of one view whose library name is unknown (getView() returns it).
package androidx.emoji2.text;

import android.view.View;

public class ViewOwner {
    private final View view;

    public ViewOwner(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
