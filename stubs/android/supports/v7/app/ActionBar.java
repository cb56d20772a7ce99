/*
 * Stand-in for the support library's ActionBar (android.support.v7.app.ActionBar) as returned by
 * e_2.h(); the code never names the type. Wraps the framework action bar.
 */
package android.supports.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** setDisplayHomeAsUpEnabled. */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setTitle(int). */
    public void a(int resId) {
        bar.setTitle(resId);
    }

    /** setTitle(CharSequence). */
    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
