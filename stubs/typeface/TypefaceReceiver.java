// Stand-in for AndroidX core's ResourcesCompat.FontCallback.
package typeface;

import android.graphics.Typeface;

public interface TypefaceReceiver {
    void onTypeface(Typeface typeface);
}
