/*
 * Stand-in for the support library's FragmentTransaction (android.support.v4.app.FragmentTransaction),
 * called under its obfuscated name android.supports.v4.a.s. Wraps the framework FragmentTransaction.
 */
package android.supports.v4.a;

import android.app.FragmentTransaction;

public class s {

    private final FragmentTransaction transaction;

    s(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** replace(int, Fragment). */
    public s b(int containerViewId, i fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    /** commit. */
    public int b() {
        return transaction.commit();
    }
}
