/*
 * Stand-in for the support library's MenuItemCompat (android.support.v4.view.MenuItemCompat): hands
 * the expand listener to the framework MenuItem.
 */
package android.supports.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    /** MenuItemCompat.OnActionExpandListener, methods under their obfuscated names. */
    public interface OnActionExpandListener {
        /** onMenuItemActionExpand. */
        boolean a(MenuItem item);

        /** onMenuItemActionCollapse. */
        boolean b(MenuItem item);
    }

    public static MenuItem setOnActionExpandListener(MenuItem item, final OnActionExpandListener listener) {
        return item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return listener.a(menuItem);
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return listener.b(menuItem);
            }
        });
    }
}
