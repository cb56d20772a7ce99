/*
 * Stand-in for the support library's FragmentManager (obfuscated android.supports.v4.a.n): wraps the
 * framework FragmentManager.
 */
package android.supports.v4.a;

import android.app.FragmentManager;

public class n {

    final FragmentManager manager;

    n(FragmentManager manager) {
        this.manager = manager;
    }

    public i a(String tag) {
        return (i) manager.findFragmentByTag(tag);
    }

    public s a() {
        return new s(manager.beginTransaction());
    }

    public boolean f() {
        return manager.popBackStackImmediate();
    }
}
