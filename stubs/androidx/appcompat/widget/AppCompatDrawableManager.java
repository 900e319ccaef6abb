// Stand-in for AppCompat's AppCompatDrawableManager: tintDrawable tints a drawable for a state.
package androidx.appcompat.widget;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class AppCompatDrawableManager {
    public static void tintDrawable(Drawable drawable, TintInfo tint, int[] state) {
        if (tint.hasTintList || tint.hasTintMode) {
            // Without a tint list this stub filters with color 0; AppCompat sets no filter.
            int color = tint.hasTintList && tint.tintList != null ? tint.tintList.getColorForState(state, 0) : 0;
            PorterDuff.Mode mode = tint.hasTintMode && tint.tintMode != null ? tint.tintMode : PorterDuff.Mode.SRC_IN;
            drawable.setColorFilter(new PorterDuffColorFilter(color, mode));
        } else {
            drawable.clearColorFilter();
        }
    }
}
