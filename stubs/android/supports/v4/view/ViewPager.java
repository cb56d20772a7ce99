/*
 * Stand-in for the support library's ViewPager (android.support.v4.view.ViewPager). Shows one page
 * of a PagerAdapter stand-in (q) at a time, with decor children (LayoutParams.a, e.g. a TabLayout)
 * at the top or bottom. A horizontal swipe moves to the next or previous page.
 */
package android.supports.v4.view;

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

    /** ViewPager.OnPageChangeListener. */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        /** onPageSelected. */
        void b(int position);

        /** onPageScrollStateChanged. */
        void a(int state);
    }

    /** ViewPager.OnAdapterChangeListener: how a TabLayout inside the pager learns of a new adapter. */
    public interface OnAdapterChangeListener {
        void onAdapterChanged(ViewPager pager, q oldAdapter, q newAdapter);
    }

    /** ViewPager.LayoutParams; a = isDecor. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public boolean a;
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

    private q adapter;
    private int current;
    private int offscreenLimit = 1;
    private final SparseArray<Object> items = new SparseArray<Object>();
    private final List<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>();
    private final List<OnAdapterChangeListener> adapterListeners = new ArrayList<OnAdapterChangeListener>();
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(q adapter) {
        if (this.adapter != null) {
            for (int k = 0; k < items.size(); k++) {
                this.adapter.a(this, items.keyAt(k), items.valueAt(k));
            }
            items.clear();
        }
        q oldAdapter = this.adapter;
        this.adapter = adapter;
        current = 0;
        populate();
        for (OnAdapterChangeListener listener : new ArrayList<OnAdapterChangeListener>(adapterListeners)) {
            listener.onAdapterChanged(this, oldAdapter, adapter);
        }
    }

    public void addOnAdapterChangeListener(OnAdapterChangeListener listener) {
        adapterListeners.add(listener);
    }

    /** getAdapter: read by a TabLayout that sets itself up from the pager. */
    public q getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        a(item, false);
    }

    /** setCurrentItem(int, boolean smoothScroll); pages change without animation here. */
    public void a(int item, boolean smoothScroll) {
        if (adapter == null || adapter.a() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.a() - 1));
        if (item == current) {
            return;
        }
        current = item;
        populate();
        for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(listeners)) {
            listener.b(item);
        }
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenLimit = Math.max(1, limit);
        populate();
    }

    /** addOnPageChangeListener. */
    public void a(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    /** removeOnPageChangeListener. */
    public void b(OnPageChangeListener listener) {
        listeners.remove(listener);
    }

    /** Instantiates the pages within the offscreen limit of the current one and drops the others. */
    private void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.a();
        for (int k = items.size() - 1; k >= 0; k--) {
            int position = items.keyAt(k);
            if (position >= count || Math.abs(position - current) > offscreenLimit) {
                adapter.a(this, position, items.valueAt(k));
                items.removeAt(k);
            }
        }
        for (int position = Math.max(0, current - offscreenLimit);
                position <= Math.min(count - 1, current + offscreenLimit); position++) {
            if (items.get(position) == null) {
                items.put(position, adapter.a(this, position));
            }
        }
        requestLayout();
        invalidate();
    }

    /** The position of the page a child shows, or -1. */
    private int positionOf(View child) {
        for (int k = 0; k < items.size(); k++) {
            if (items.valueAt(k) != null && adapter.a(child, items.valueAt(k))) {
                return items.keyAt(k);
            }
        }
        return -1;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!checkLayoutParams(params)) {
            params = generateLayoutParams(params);
        }
        // A TabLayout inside the pager is a decor view, as in the support library.
        if (child instanceof android.supports.design.widget.TabLayout) {
            ((LayoutParams) params).a = true;
        }
        super.addView(child, index, params);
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
            if (child.getVisibility() != GONE && lp.a) {
                child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), 0, lp.width),
                        getChildMeasureSpec(MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST), 0, lp.height));
                innerHeight -= child.getMeasuredHeight();
            }
        }
        int pageWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);
        int pageHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight), MeasureSpec.EXACTLY);
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            if (child.getVisibility() != GONE && !((LayoutParams) child.getLayoutParams()).a) {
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
            if (child.getVisibility() == GONE || !lp.a) {
                continue;
            }
            int h = child.getMeasuredHeight();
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
            if (child.getVisibility() == GONE || ((LayoutParams) child.getLayoutParams()).a) {
                continue;
            }
            int position = positionOf(child);
            if (position < 0) {
                child.layout(0, 0, 0, 0);
            } else {
                // Pages sit side by side; the current one fills the space between the decor views.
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
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                if (Math.abs(dx) > getWidth() / 4f) {
                    a(dx < 0 ? current + 1 : current - 1, true);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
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
