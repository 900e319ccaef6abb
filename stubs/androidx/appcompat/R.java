// Stand-in for AppCompat's R: styleable.AppCompatImageView is AppCompatImageView's attributes (indices 1-3: src, tint, tint mode).
package androidx.appcompat;

public final class R {
    public static final class styleable {
        public static final int[] AppCompatImageView = {android.R.attr.src, android.R.attr.src, android.R.attr.tint, android.R.attr.tintMode};
    }
}
