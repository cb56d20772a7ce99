/*
 * Stand-in for the support library's FragmentActivity (android.support.v4.app.FragmentActivity),
 * called under its obfuscated name android.supports.v4.a.j. A plain android.app.Activity whose
 * fragment manager is the framework one, seen through the stand-in n.
 */
package android.supports.v4.a;

import android.app.Activity;

public class j extends Activity {

    /** supportInvalidateOptionsMenu. */
    public void d() {
        invalidateOptionsMenu();
    }

    /** getSupportFragmentManager. */
    public n f() {
        return new n(getFragmentManager());
    }
}
