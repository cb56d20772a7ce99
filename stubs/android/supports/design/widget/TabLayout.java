/*
 * Stand-in for the design library's TabLayout (android.support.design.widget.TabLayout): a row of
 * text tabs. The code uses both the real and the obfuscated nested names: Tab / e_2,
 * OnTabSelectedListener / b_2, TabLayoutOnPageChangeListener / f_2. Placed inside a ViewPager with
 * no tabs of its own, it takes its tabs from the pager's adapter, as the library does.
 */
package android.supports.design.widget;

import android.content.Context;
import android.supports.v4.view.ViewPager;
import android.supports.v4.view.q;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends LinearLayout {

    /** TabLayout.Tab. */
    public static class Tab {
        TabLayout parent;
        int position = -1;
        Object tag;
        TextView view;

        public int getPosition() {
            return position;
        }
    }

    /** TabLayout.Tab under its obfuscated name; every tab is one of these. */
    public static class e_2 extends Tab {
        /** setTag. */
        public e_2 a(Object tag) {
            this.tag = tag;
            return this;
        }

        /** setText(int). */
        public e_2 d(int resId) {
            view.setText(resId);
            return this;
        }

        /** getPosition. */
        public int d() {
            return position;
        }
    }

    /** TabLayout.OnTabSelectedListener. */
    public interface OnTabSelectedListener {
        /** onTabSelected. */
        void a(Tab tab);

        /** onTabUnselected. */
        void b(Tab tab);

        /** onTabReselected. */
        void c(Tab tab);
    }

    /** TabLayout.OnTabSelectedListener under its obfuscated name. */
    public interface b_2 {
        void a(e_2 tab);

        void b(e_2 tab);

        void c(e_2 tab);
    }

    /** TabLayout.TabLayoutOnPageChangeListener: selects the tab of the page shown. */
    public static class TabLayoutOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private final TabLayout tabLayout;

        public TabLayoutOnPageChangeListener(TabLayout tabLayout) {
            this.tabLayout = tabLayout;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void b(int position) {
            if (position >= 0 && position < tabLayout.tabs.size() && tabLayout.selected != tabLayout.tabs.get(position)) {
                tabLayout.select(tabLayout.tabs.get(position));
            }
        }

        @Override
        public void a(int state) {
        }
    }

    /** TabLayoutOnPageChangeListener under its obfuscated name. */
    public static class f_2 extends TabLayoutOnPageChangeListener {
        public f_2(TabLayout tabLayout) {
            super(tabLayout);
        }
    }

    private final List<e_2> tabs = new ArrayList<e_2>();
    private final List<Object> listeners = new ArrayList<Object>();
    private e_2 selected;
    private boolean watchingPager;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** newTab. */
    public e_2 a() {
        final e_2 tab = new e_2();
        tab.parent = this;
        tab.view = new TextView(getContext());
        tab.view.setGravity(Gravity.CENTER);
        tab.view.setAllCaps(true);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        tab.view.setPadding(pad, pad, pad, pad);
        tab.view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(tab);
            }
        });
        return tab;
    }

    /** addTab; the first tab added is selected. */
    public void a(e_2 tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        if (selected == null) {
            select(tab);
        } else {
            tab.view.setAlpha(0.6f);
        }
    }

    /** addOnTabSelectedListener. */
    public void a(b_2 listener) {
        listeners.add(listener);
    }

    /** addOnTabSelectedListener. */
    public void a(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    void select(e_2 tab) {
        e_2 old = selected;
        if (old == tab) {
            for (Object listener : new ArrayList<Object>(listeners)) {
                if (listener instanceof b_2) {
                    ((b_2) listener).c(tab);
                } else {
                    ((OnTabSelectedListener) listener).c(tab);
                }
            }
            return;
        }
        selected = tab;
        for (e_2 t : tabs) {
            t.view.setSelected(t == tab);
            t.view.setAlpha(t == tab ? 1f : 0.6f);
        }
        for (Object listener : new ArrayList<Object>(listeners)) {
            if (listener instanceof b_2) {
                if (old != null) {
                    ((b_2) listener).b(old);
                }
                ((b_2) listener).a(tab);
            } else {
                if (old != null) {
                    ((OnTabSelectedListener) listener).b(old);
                }
                ((OnTabSelectedListener) listener).a(tab);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        if (parent instanceof ViewPager && !watchingPager) {
            // As in the library: a TabLayout inside a pager takes its tabs from the pager's adapter,
            // now or when one is set.
            watchingPager = true;
            final ViewPager pager = (ViewPager) parent;
            pager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
                @Override
                public void onAdapterChanged(ViewPager viewPager, q oldAdapter, q newAdapter) {
                    if (tabs.isEmpty() && newAdapter != null) {
                        setupWithPager(pager);
                    }
                }
            });
            if (tabs.isEmpty() && pager.getAdapter() != null) {
                setupWithPager(pager);
            }
        }
    }

    /** One tab per page, titled by the adapter; tabs and pages follow each other. */
    private void setupWithPager(final ViewPager pager) {
        q adapter = pager.getAdapter();
        for (int position = 0; position < adapter.a(); position++) {
            e_2 tab = a();
            tab.view.setText(adapter.getPageTitle(position));
            tab.position = tabs.size();
            tabs.add(tab);
            addView(tab.view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            tab.view.setAlpha(0.6f);
        }
        pager.a(new TabLayoutOnPageChangeListener(this));
        a(new OnTabSelectedListener() {
            @Override
            public void a(Tab tab) {
                pager.a(tab.getPosition(), true);
            }

            @Override
            public void b(Tab tab) {
            }

            @Override
            public void c(Tab tab) {
            }
        });
        if (pager.getCurrentItem() < tabs.size()) {
            select(tabs.get(pager.getCurrentItem()));
        }
    }
}
