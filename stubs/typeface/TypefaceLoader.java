// Stand-in for androidx.core's TypefaceCompat base-impl callbacks (the interface AbstractFontUtils implements).
package typeface;

public interface TypefaceLoader {
    void onReset();

    void onCleanup();
}
