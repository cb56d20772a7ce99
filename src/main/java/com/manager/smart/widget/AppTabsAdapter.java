/*
 * Serves three fixed pages to a ViewPager, each a `TabPageView` built once in the constructor and
 * reused for the adapter's whole life. Pages are found either by position or by a string tag.
 * `setApps` routes an app list to the page named by that tag. `instantiateItem` and `destroyItem`
 * only attach and detach the kept views, so a page's list and selection survive being swiped off
 * screen.
 */
package com.manager.smart.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.infinite.free.R;
import com.manager.smart.apps.AppInfo;
import com.manager.smart.listener.AppActionListener;

import java.util.List;

/**
 * The three pages of the app manager: downloaded apps, all apps and backed-up apps, made up front.
 */
public class AppTabsAdapter extends android.support.v4.view.PagerAdapter {

    /**
     * Index i of `TAGS`, `TITLES` and `pages` all describe the same page, so the three arrays must
     * keep the same order and length.
     */
    private static final String[] TAGS = {"APPS_DOWNLOADED", "APPS_ALL", "APPS_BACKED_UP"};
    private static final int[] TITLES = {
            R.string.widget_apps_downloaded, R.string.widget_apps_all, R.string.widget_apps_backed_up
    };

    private final Context context;
    /**
     * All pages share the one listener given to the constructor.
     */
    private final TabPageView[] pages = new TabPageView[TAGS.length];

    public AppTabsAdapter(Context context, AppActionListener listener) {
        this.context = context;
        for (int i = 0; i < TAGS.length; i++) {
            pages[i] = new TabPageView(context, listener);
        }
    }

    public String getTabTag(int position) {
        return TAGS[position];
    }

    /**
     * Returns -1 for an unknown or null tag; `getPage` turns that into null.
     */
    public int getTabIndex(String tag) {
        for (int i = 0; i < TAGS.length; i++) {
            if (TAGS[i].equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    public TabPageView getPage(int position) {
        // Out-of-range positions give null instead of throwing, so `setApps` with an unknown tag
        // does nothing.
        if (position < 0 || position >= pages.length) {
            return null;
        }
        return pages[position];
    }

    public void setApps(String tag, List<AppInfo> apps) {
        TabPageView page = getPage(getTabIndex(tag));
        if (page != null) {
            page.setApps(apps);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(TITLES[position]);
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TabPageView page = pages[position];
        // A page that is still attached is not added again; adding a view that already has a
        // parent throws.
        if (page.getParent() == null) {
            container.addView(page);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the page stays in `pages` and is attached again by
        // `instantiateItem`.
        container.removeView((View) object);
    }
}
