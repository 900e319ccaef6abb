// Stand-in for androidx.core's ViewCompat API 21 helpers (obfuscated as i0.d0_2).
package i0;

import android.view.View;

public final class d0_2 {
    // getZ
    public static float e(View view) {
        return view.getZ();
    }
}
