/*
 * Stand-in for the support library's ViewPager: one page of a PagerAdapter at a time, decor
 * children (LayoutParams.isDecor) at the top or bottom; a horizontal swipe turns the page. The code sets
 * each pager's adapter once, before the pager is attached.
 */
package android.support.v4.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Only this flag makes a child decor. The library's pager also marks children whose class
         * is annotated as a decor view, such as its TabLayout, by itself; here a child without the
         * flag is treated as a page.
         */
        public boolean isDecor;
        int gravity;

        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.layout_gravity});
            gravity = a.getInteger(0, Gravity.TOP);
            a.recycle();
        }
    }

    private PagerAdapter adapter;
    private int current;
    private int offscreenLimit = 1;
    private final SparseArray<Object> items = new SparseArray<Object>();
    private final List<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>();
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        populate();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    /** Without animation, whatever smoothScroll says. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == current) {
            return;
        }
        current = item;
        populate();
        // Only onPageSelected is ever called. The library's pager also reports onPageScrolled and
        // onPageScrollStateChanged while a page moves.
        for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(listeners)) {
            listener.onPageSelected(item);
        }
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenLimit = Math.max(1, limit);
        populate();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * The library's pager wraps these calls in the adapter's startUpdate and finishUpdate and
     * marks the current page with setPrimaryItem; this adapter has none of those.
     */
    private void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        for (int k = items.size() - 1; k >= 0; k--) {
            int position = items.keyAt(k);
            if (position >= count || Math.abs(position - current) > offscreenLimit) {
                adapter.destroyItem(this, position, items.valueAt(k));
                items.removeAt(k);
            }
        }
        for (int position = Math.max(0, current - offscreenLimit);
                position <= Math.min(count - 1, current + offscreenLimit); position++) {
            if (items.get(position) == null) {
                items.put(position, adapter.instantiateItem(this, position));
            }
        }
        requestLayout();
        invalidate();
    }

    private int positionOf(View child) {
        for (int k = 0; k < items.size(); k++) {
            if (items.valueAt(k) != null && adapter.isViewFromObject(child, items.valueAt(k))) {
                return items.keyAt(k);
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (child.getVisibility() != GONE && lp.isDecor) {
                child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), 0, lp.width),
                        getChildMeasureSpec(MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST), 0, lp.height));
                innerHeight -= child.getMeasuredHeight();
            }
        }
        int pageWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);
        int pageHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight), MeasureSpec.EXACTLY);
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            if (child.getVisibility() != GONE && !((LayoutParams) child.getLayoutParams()).isDecor) {
                child.measure(pageWidthSpec, pageHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int top = getPaddingTop();
        int bottom = b - t - getPaddingBottom();
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (child.getVisibility() == GONE || !lp.isDecor) {
                continue;
            }
            int h = child.getMeasuredHeight();
            // Decor children go only to the top or bottom; the library's pager also places them at
            // the left or right by horizontal gravity.
            if ((lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                child.layout(left, bottom - h, right, bottom);
                bottom -= h;
            } else {
                child.layout(left, top, right, top + h);
                top += h;
            }
        }
        int pageWidth = right - left;
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            if (child.getVisibility() == GONE || ((LayoutParams) child.getLayoutParams()).isDecor) {
                continue;
            }
            int position = positionOf(child);
            if (position < 0) {
                child.layout(0, 0, 0, 0);
            } else {
                int pageLeft = left + (position - current) * pageWidth;
                child.layout(pageLeft, top, pageLeft + pageWidth, bottom);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                if (dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
                    dragging = true;
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            // The page turns only on release after a swipe of more than a quarter of the width. It
            // does not follow the finger, and fling speed is not used, unlike the library's pager.
            if (Math.abs(dx) > getWidth() / 4f) {
                setCurrentItem(dx < 0 ? current + 1 : current - 1, true);
            }
            dragging = false;
        }
        return true;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return generateDefaultLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }
}
