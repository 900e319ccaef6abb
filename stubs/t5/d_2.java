// Stand-in for R8-merged static helpers (obfuscated as t5.d_2): AppCompatResources.getDrawable and Firebase Preconditions.checkNotNull.
package t5;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.Objects;

public final class d_2 {
    public static Drawable k(Context context, int resId) {
        return context.getDrawable(resId);
    }

    public static void c(String message, Object o) {
        Objects.requireNonNull(o, message);
    }
}
