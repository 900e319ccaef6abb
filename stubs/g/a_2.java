// Stand-in for AppCompat's R.styleable (R8-renamed): f is AppCompatImageView's attributes (indices 1-3: src, tint, tint mode).
package g;

public final class a_2 {
    public static final int[] f = {android.R.attr.src, android.R.attr.src, android.R.attr.tint, android.R.attr.tintMode};
}
