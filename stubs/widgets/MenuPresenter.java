// Stand-in for AppCompat's ActionMenuPresenter; there is no overflow menu to show here.
package widgets;

public class MenuPresenter {
    public boolean showOverflowMenu() {
        return false;
    }
}
