// Stand-in for androidx.webkit's WebViewCompat.getCurrentWebViewPackage (obfuscated as f1.c_2).
package f1;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

public final class c_2 {
    public static PackageInfo c(Context context) {
        return WebView.getCurrentWebViewPackage();
    }
}
