// Stand-in for two R8-merged library classes: AppCompat's TintTypedArray (q, k, t; c is the TypedArray) and Capacitor Filesystem's download callback (b plugin, c directory, d call).
package androidx.emoji2.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class u_2 {
    public Object b;
    public Object c;
    public Object d;

    public static u_2 q(Context context, AttributeSet attrs, int[] styleable, int defStyleAttr) {
        u_2 array = new u_2();
        array.c = context.obtainStyledAttributes(attrs, styleable, defStyleAttr, 0);
        return array;
    }

    public ColorStateList k(int index) {
        return ((TypedArray) c).getColorStateList(index);
    }

    public void t() {
        ((TypedArray) c).recycle();
    }
}
