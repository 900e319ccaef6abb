// Stand-in for AppCompat's TintInfo (R8-renamed).
package l;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public class r2_2 {
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode;
    public boolean hasTintList;
    public boolean hasTintMode;
}
