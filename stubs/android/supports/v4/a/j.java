/*
 * Stand-in for the support library's FragmentActivity (obfuscated android.supports.v4.a.j): a plain
 * Activity whose fragment manager is the framework one, seen through the stand-in n.
 */
package android.supports.v4.a;

import android.app.Activity;

public class j extends Activity {

    public void d() {
        invalidateOptionsMenu();
    }

    public n f() {
        return new n(getFragmentManager());
    }
}
