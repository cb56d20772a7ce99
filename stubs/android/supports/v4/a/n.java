/*
 * Stand-in for the support library's FragmentManager (android.support.v4.app.FragmentManager),
 * called under its obfuscated name android.supports.v4.a.n. Wraps the framework FragmentManager.
 */
package android.supports.v4.a;

import android.app.FragmentManager;

public class n {

    private final FragmentManager manager;

    n(FragmentManager manager) {
        this.manager = manager;
    }

    FragmentManager getManager() {
        return manager;
    }

    /** findFragmentByTag. */
    public i a(String tag) {
        return (i) manager.findFragmentByTag(tag);
    }

    /** beginTransaction. */
    public s a() {
        return new s(manager.beginTransaction());
    }

    /** popBackStackImmediate. */
    public boolean f() {
        return manager.popBackStackImmediate();
    }
}
