/*
 * Stand-in for the design library's TabLayout: a row of text tabs, nested types under real and
 * obfuscated names. Inside a ViewPager with no tabs of its own, it takes its tabs from the pager.
 */
package android.supports.design.widget;

import android.content.Context;
import android.supports.v4.view.PagerAdapter;
import android.supports.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends LinearLayout {

    public static class Tab {
        int position = -1;
        Object tag;
        TextView view;

        public int getPosition() {
            return position;
        }
    }

    /** Tab under its obfuscated name; every tab is one of these. */
    public static class e_2 extends Tab {
        public e_2 a(Object tag) {
            this.tag = tag;
            return this;
        }

        public e_2 d(int resId) {
            view.setText(resId);
            return this;
        }

        public int d() {
            return position;
        }
    }

    /** a = onTabSelected, b = onTabUnselected, c = onTabReselected. */
    public interface OnTabSelectedListener {
        void a(Tab tab);

        void b(Tab tab);

        void c(Tab tab);
    }

    /** OnTabSelectedListener under its obfuscated name. */
    public interface b_2 {
        void a(e_2 tab);

        void b(e_2 tab);

        void c(e_2 tab);
    }

    public static class TabLayoutOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private final TabLayout tabLayout;

        public TabLayoutOnPageChangeListener(TabLayout tabLayout) {
            this.tabLayout = tabLayout;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (position >= 0 && position < tabLayout.tabs.size() && tabLayout.selected != tabLayout.tabs.get(position)) {
                tabLayout.select(tabLayout.tabs.get(position));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    public static class f_2 extends TabLayoutOnPageChangeListener {
        public f_2(TabLayout tabLayout) {
            super(tabLayout);
        }
    }

    private final List<e_2> tabs = new ArrayList<e_2>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<OnTabSelectedListener>();
    private e_2 selected;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public e_2 a() {
        final e_2 tab = new e_2();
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
        add(tab);
        if (selected == null) {
            select(tab);
        }
    }

    private void add(e_2 tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        tab.view.setAlpha(0.6f);
    }

    public void a(final b_2 listener) {
        a(new OnTabSelectedListener() {
            @Override
            public void a(Tab tab) {
                listener.a((e_2) tab);
            }

            @Override
            public void b(Tab tab) {
                listener.b((e_2) tab);
            }

            @Override
            public void c(Tab tab) {
                listener.c((e_2) tab);
            }
        });
    }

    public void a(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    void select(e_2 tab) {
        e_2 old = selected;
        selected = tab;
        for (e_2 t : tabs) {
            t.view.setSelected(t == tab);
            t.view.setAlpha(t == tab ? 1f : 0.6f);
        }
        for (OnTabSelectedListener listener : new ArrayList<OnTabSelectedListener>(listeners)) {
            if (old == tab) {
                listener.c(tab);
            } else {
                if (old != null) {
                    listener.b(old);
                }
                listener.a(tab);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getParent() instanceof ViewPager && tabs.isEmpty()) {
            setupWithPager((ViewPager) getParent());
        }
    }

    private void setupWithPager(final ViewPager pager) {
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null) {
            // A fragment's view is attached before its onViewCreated gives the pager its adapter.
            post(new Runnable() {
                @Override
                public void run() {
                    if (tabs.isEmpty() && pager.getAdapter() != null) {
                        setupWithPager(pager);
                    }
                }
            });
            return;
        }
        for (int position = 0; position < adapter.getCount(); position++) {
            e_2 tab = a();
            tab.view.setText(adapter.getPageTitle(position));
            add(tab);
        }
        pager.addOnPageChangeListener(new TabLayoutOnPageChangeListener(this));
        a(new OnTabSelectedListener() {
            @Override
            public void a(Tab tab) {
                pager.setCurrentItem(tab.getPosition(), true);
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
