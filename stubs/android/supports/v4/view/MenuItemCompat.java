/*
 * Stand-in for the support library's MenuItemCompat: hands the expand listener to the framework MenuItem.
 */
package android.supports.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    /** a = onMenuItemActionExpand, b = onMenuItemActionCollapse. */
    public interface OnActionExpandListener {
        boolean a(MenuItem item);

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
