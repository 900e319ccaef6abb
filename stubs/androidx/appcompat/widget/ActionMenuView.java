// Stand-in for AppCompat's ActionMenuView: t is its menu presenter.
package androidx.appcompat.widget;

import widgets.MenuPresenter;

public class ActionMenuView {
    public MenuPresenter t;
}
