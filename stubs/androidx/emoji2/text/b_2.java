// Stand-in for the R8 API-28 outline class androidx.emoji2.text.b_2 (Person / MessagingStyle calls), each member the framework call it stands for.
package androidx.emoji2.text;

import android.app.Notification;
import android.app.Person;
import android.graphics.drawable.Icon;

public final class b_2 {
    public static Person.Builder e() {
        return new Person.Builder();
    }

    public static void u(Person.Builder builder, Icon icon) {
        builder.setIcon(icon);
    }

    public static Notification.MessagingStyle d(Person user) {
        return new Notification.MessagingStyle(user);
    }

    public static void t(Notification.MessagingStyle style, CharSequence text, long timestamp, Person sender) {
        style.addMessage(text, timestamp, sender);
    }
}
