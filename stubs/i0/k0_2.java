// Stand-in for androidx.core's ViewCompat (obfuscated as i0.k0_2).
package i0;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import java.util.WeakHashMap;

public final class k0_2 {
    public static WeakHashMap a = new WeakHashMap();

    // saveAttributeDataForStyleable
    public static void h(View view, Context context, int[] styleable, AttributeSet attrs, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        view.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, defStyleRes);
    }
}
