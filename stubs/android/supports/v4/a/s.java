/*
 * Stand-in for the support library's FragmentTransaction (obfuscated android.supports.v4.a.s): wraps
 * the framework FragmentTransaction.
 */
package android.supports.v4.a;

import android.app.FragmentTransaction;

public class s {

    private final FragmentTransaction transaction;

    s(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public s b(int containerViewId, i fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    public int b() {
        return transaction.commit();
    }
}
