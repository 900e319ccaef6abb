// Stand-in for AppCompat's ActionMenuView and its menu presenter.
package androidx.appcompat.widget;

import widgets.MenuPresenter;

public class ActionMenuView {
    public MenuPresenter presenter;
}
