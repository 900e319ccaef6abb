// Stand-in for AppCompat's Toolbar: a is its menu view.
package androidx.appcompat.widget;

public class Toolbar {
    public ActionMenuView a;
}
