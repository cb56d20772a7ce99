/*
 * Stand-in for the design library's CoordinatorLayout: a FrameLayout whose children carry
 * LayoutParams, which may hold a Behavior that takes the touches on that child.
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Children are placed by FrameLayout rules. The library's CoordinatorLayout is a ViewGroup that
 * also places children by anchors and insets and lets their behaviors lay them out.
 */
public class CoordinatorLayout extends FrameLayout {

    public abstract static class Behavior<V extends View> {
        public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
            return false;
        }

        public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
            return false;
        }
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        Behavior<? extends View> behavior;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * Only FrameLayout attributes are read: a layout_behavior attribute in XML sets no
         * Behavior here, unlike the library, so behaviors come only from setBehavior.
         */
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setBehavior(Behavior<? extends View> behavior) {
            this.behavior = behavior;
        }
    }

    /** The child whose behavior took the current gesture. */
    private View touchChild;

    public CoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean dispatch(View child, MotionEvent event, boolean intercept) {
        Behavior behavior = ((LayoutParams) child.getLayoutParams()).behavior;
        if (behavior == null) {
            return false;
        }
        return intercept ? behavior.onInterceptTouchEvent(this, child, event)
                : behavior.onTouchEvent(this, child, event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchChild = null;
        }
        for (int k = getChildCount() - 1; k >= 0; k--) {
            View child = getChildAt(k);
            if (touchChild == null || touchChild == child) {
                if (dispatch(child, event, true)) {
                    touchChild = child;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchChild != null) {
            boolean handled = dispatch(touchChild, event, false);
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touchChild = null;
            }
            return handled;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only width, height and gravity are kept; the library also copies margins and, from its
        // own LayoutParams, the behavior.
        LayoutParams params = new LayoutParams(p.width, p.height);
        if (p instanceof FrameLayout.LayoutParams) {
            params.gravity = ((FrameLayout.LayoutParams) p).gravity;
        }
        return params;
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }
}
