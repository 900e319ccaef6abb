// Stand-in for AppCompat's AppCompatDrawableManager (R8-renamed): d tints a drawable for a state.
package l;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class s_2 {
    public static void d(Drawable drawable, r2_2 tint, int[] state) {
        if (tint.hasTintList || tint.hasTintMode) {
            int color = tint.hasTintList && tint.tintList != null ? tint.tintList.getColorForState(state, 0) : 0;
            PorterDuff.Mode mode = tint.hasTintMode && tint.tintMode != null ? tint.tintMode : PorterDuff.Mode.SRC_IN;
            drawable.setColorFilter(new PorterDuffColorFilter(color, mode));
        } else {
            drawable.clearColorFilter();
        }
    }
}
