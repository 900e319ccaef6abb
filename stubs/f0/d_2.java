// Stand-in for androidx.core-splashscreen's API 31 system-bar helper (obfuscated as f0.d_2).
package f0;

import android.view.WindowInsetsController;

public final class d_2 {
    public static void p(WindowInsetsController controller, int appearance) {
        controller.setSystemBarsAppearance(appearance,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
