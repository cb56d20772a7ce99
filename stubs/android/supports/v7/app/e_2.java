/*
 * Stand-in for the support library's AppCompatActivity (obfuscated android.supports.v7.app.e_2). A
 * Toolbar set with a(Toolbar) becomes the framework action bar, so the theme must have none.
 */
package android.supports.v7.app;

import android.supports.v7.widget.Toolbar;

public class e_2 extends android.supports.v4.a.j {

    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar h() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
