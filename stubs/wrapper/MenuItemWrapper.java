// Stand-in for AndroidX AppCompat's MenuItemWrapperICS: a MenuItem that delegates to the wrapped support item.
package wrapper;

import android.content.Context;
import android.view.MenuItem;

import menu.ExtendedMenuItem;

public class MenuItemWrapper implements MenuItem {
    private final ExtendedMenuItem item;

    public MenuItemWrapper(Context context, ExtendedMenuItem item) {
        this.item = item;
    }

    @Override
    public int getItemId() {
        return item.getItemId();
    }

    @Override
    public int getGroupId() {
        return item.getGroupId();
    }

    @Override
    public int getOrder() {
        return item.getOrder();
    }

    @Override
    public MenuItem setTitle(CharSequence value) {
        item.setTitle(value);
        return this;
    }

    @Override
    public MenuItem setTitle(int value) {
        item.setTitle(value);
        return this;
    }

    @Override
    public CharSequence getTitle() {
        return item.getTitle();
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence value) {
        item.setTitleCondensed(value);
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        return item.getTitleCondensed();
    }

    @Override
    public MenuItem setIcon(android.graphics.drawable.Drawable value) {
        item.setIcon(value);
        return this;
    }

    @Override
    public MenuItem setIcon(int value) {
        item.setIcon(value);
        return this;
    }

    @Override
    public android.graphics.drawable.Drawable getIcon() {
        return item.getIcon();
    }

    @Override
    public MenuItem setIntent(android.content.Intent value) {
        item.setIntent(value);
        return this;
    }

    @Override
    public android.content.Intent getIntent() {
        return item.getIntent();
    }

    @Override
    public MenuItem setShortcut(char value, char second) {
        item.setShortcut(value, second);
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char value) {
        item.setNumericShortcut(value);
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return item.getNumericShortcut();
    }

    @Override
    public MenuItem setAlphabeticShortcut(char value) {
        item.setAlphabeticShortcut(value);
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return item.getAlphabeticShortcut();
    }

    @Override
    public MenuItem setCheckable(boolean value) {
        item.setCheckable(value);
        return this;
    }

    @Override
    public boolean isCheckable() {
        return item.isCheckable();
    }

    @Override
    public MenuItem setChecked(boolean value) {
        item.setChecked(value);
        return this;
    }

    @Override
    public boolean isChecked() {
        return item.isChecked();
    }

    @Override
    public MenuItem setVisible(boolean value) {
        item.setVisible(value);
        return this;
    }

    @Override
    public boolean isVisible() {
        return item.isVisible();
    }

    @Override
    public MenuItem setEnabled(boolean value) {
        item.setEnabled(value);
        return this;
    }

    @Override
    public boolean isEnabled() {
        return item.isEnabled();
    }

    @Override
    public boolean hasSubMenu() {
        return item.hasSubMenu();
    }

    @Override
    public android.view.SubMenu getSubMenu() {
        return item.getSubMenu();
    }

    @Override
    public MenuItem setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener value) {
        item.setOnMenuItemClickListener(value);
        return this;
    }

    @Override
    public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
        return item.getMenuInfo();
    }

    @Override
    public void setShowAsAction(int value) {
        item.setShowAsAction(value);
    }

    @Override
    public MenuItem setShowAsActionFlags(int value) {
        item.setShowAsActionFlags(value);
        return this;
    }

    @Override
    public MenuItem setActionView(android.view.View value) {
        item.setActionView(value);
        return this;
    }

    @Override
    public MenuItem setActionView(int value) {
        item.setActionView(value);
        return this;
    }

    @Override
    public android.view.View getActionView() {
        return item.getActionView();
    }

    @Override
    public MenuItem setActionProvider(android.view.ActionProvider value) {
        item.setActionProvider(value);
        return this;
    }

    @Override
    public android.view.ActionProvider getActionProvider() {
        return item.getActionProvider();
    }

    @Override
    public boolean expandActionView() {
        return item.expandActionView();
    }

    @Override
    public boolean collapseActionView() {
        return item.collapseActionView();
    }

    @Override
    public boolean isActionViewExpanded() {
        return item.isActionViewExpanded();
    }

    @Override
    public MenuItem setOnActionExpandListener(MenuItem.OnActionExpandListener value) {
        item.setOnActionExpandListener(value);
        return this;
    }
}
