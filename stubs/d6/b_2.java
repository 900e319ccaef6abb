// Stand-in for Firebase Messaging's proxy-notification preferences helper (obfuscated as d6.b_2).
package d6;

import android.content.Context;
import android.content.SharedPreferences;

public final class b_2 {
    public static SharedPreferences n(Context context) {
        return context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }
}
