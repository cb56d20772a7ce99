/*
 * Stand-in for the support library's ActionBar as returned by e_2.h() (the code never names the
 * type): wraps the framework action bar.
 */
package android.supports.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void a(int resId) {
        bar.setTitle(resId);
    }

    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
