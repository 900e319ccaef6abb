// Stand-in for AppCompat's Toolbar and its menu view.
package androidx.appcompat.widget;

public class Toolbar {
    public ActionMenuView menuView;
}
