/*
 * Stand-in for the support library's AppCompatActivity (android.support.v7.app.AppCompatActivity),
 * called under its obfuscated name android.supports.v7.app.e_2. A Toolbar set with a(Toolbar)
 * becomes the framework action bar; the activity's theme must then have no window action bar.
 */
package android.supports.v7.app;

import android.supports.v7.widget.Toolbar;

public class e_2 extends android.supports.v4.a.j {

    /** setSupportActionBar. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** getSupportActionBar: null when the activity has no action bar. */
    public ActionBar h() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
