// Stand-in for androidx.core's EdgeEffectCompat pre-31 helper (obfuscated as l0.b_2).
package l0;

import android.widget.EdgeEffect;

public final class b_2 {
    public static void a(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        edgeEffect.onPull(deltaDistance, displacement);
    }
}
