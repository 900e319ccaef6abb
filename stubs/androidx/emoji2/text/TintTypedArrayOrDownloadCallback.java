// Stand-in for two library classes merged into one: AppCompat's TintTypedArray (obtainStyledAttributes, getColorStateList, recycle; wrappedOrDirectory is the TypedArray) and Capacitor Filesystem's download callback (plugin, wrappedOrDirectory the directory, call).
package androidx.emoji2.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class TintTypedArrayOrDownloadCallback {
    public Object plugin;
    public Object wrappedOrDirectory;
    public Object call;

    public static TintTypedArrayOrDownloadCallback obtainStyledAttributes(Context context, AttributeSet attrs, int[] styleable, int defStyleAttr) {
        TintTypedArrayOrDownloadCallback array = new TintTypedArrayOrDownloadCallback();
        array.wrappedOrDirectory = context.obtainStyledAttributes(attrs, styleable, defStyleAttr, 0);
        return array;
    }

    public ColorStateList getColorStateList(int index) {
        return ((TypedArray) wrappedOrDirectory).getColorStateList(index);
    }

    public void recycle() {
        ((TypedArray) wrappedOrDirectory).recycle();
    }
}
