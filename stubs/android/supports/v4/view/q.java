/*
 * Stand-in for the support library's PagerAdapter (android.support.v4.view.PagerAdapter), called
 * under its obfuscated name android.supports.v4.view.q. Used by the ViewPager stand-in.
 */
package android.supports.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class q {

    /** getCount. */
    public abstract int a();

    /** isViewFromObject. */
    public abstract boolean a(View view, Object object);

    /** instantiateItem: adds (or finds) the page for a position and returns its key object. */
    public abstract Object a(ViewGroup container, int position);

    /** destroyItem. */
    public abstract void a(ViewGroup container, int position, Object object);

    /** getCount under its real name. */
    public int getCount() {
        return a();
    }

    /** getPageTitle: the tab text a TabLayout set up from the pager shows. */
    public CharSequence getPageTitle(int position) {
        return null;
    }
}
