// Stand-in for androidx.core's EdgeEffectCompat API 31 helpers (obfuscated as l0.c_2).
package l0;

import android.widget.EdgeEffect;

public final class c_2 {
    public static float b(EdgeEffect edgeEffect) {
        return edgeEffect.getDistance();
    }

    public static float c(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        return edgeEffect.onPullDistance(deltaDistance, displacement);
    }
}
