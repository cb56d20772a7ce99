/*
 * Stand-in for the design library's SwipeDismissBehavior: dragging the child sideways fades it
 * between the start and end alpha distances; let go past half its width, it is dismissed.
 */
package android.support.design.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class SwipeDismissBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public interface OnDismissListener {
        void onDismiss(View view);

        void onDragStateChanged(int state);
    }

    private static final int SWIPE_DIRECTION_START_TO_END = 0;
    private static final int SWIPE_DIRECTION_END_TO_START = 1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_DRAGGING = 1;

    private float startAlphaDistance = 0f;
    private float endAlphaDistance = 0.5f;
    private int direction = 2;
    private OnDismissListener listener;
    private float downX;
    private boolean dragging;

    public boolean canSwipeDismissView(View child) {
        return true;
    }

    public void setStartAlphaSwipeDistance(float fraction) {
        startAlphaDistance = fraction;
    }

    public void setEndAlphaSwipeDistance(float fraction) {
        endAlphaDistance = fraction;
    }

    /** 0 start to end, 1 end to start, 2 either way. */
    public void setSwipeDirection(int swipeDirection) {
        direction = swipeDirection;
    }

    public void setListener(OnDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downX = event.getX();
                return false;
            case MotionEvent.ACTION_MOVE:
                boolean inside = event.getY() >= child.getTop() && event.getY() < child.getBottom();
                int slop = ViewConfiguration.get(child.getContext()).getScaledTouchSlop();
                if (!dragging && inside && canSwipeDismissView(child) && Math.abs(event.getX() - downX) > slop) {
                    dragging = true;
                    // listener is called without a null check, unlike the library, which calls it
                    // only when one is set.
                    listener.onDragStateChanged(STATE_DRAGGING);
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        float dx = event.getX() - downX;
        // Start to end is taken as left to right whatever the layout direction; the library
        // reverses it for right-to-left layouts.
        if (direction == SWIPE_DIRECTION_START_TO_END) {
            dx = Math.max(0f, dx);
        } else if (direction == SWIPE_DIRECTION_END_TO_START) {
            dx = Math.min(0f, dx);
        }
        int width = Math.max(1, child.getWidth());
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            child.setTranslationX(dx);
            float alpha = 1f - (Math.abs(dx) / width - startAlphaDistance) / (endAlphaDistance - startAlphaDistance);
            child.setAlpha(Math.max(0f, Math.min(1f, alpha)));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            // Only distance counts: fling speed is ignored, and the child jumps out with no
            // settling animation before IDLE is reported, unlike the library.
            if (action == MotionEvent.ACTION_UP && Math.abs(dx) >= width / 2f) {
                child.setTranslationX(dx < 0 ? -width : width);
                child.setAlpha(0f);
                listener.onDismiss(child);
            } else {
                child.setTranslationX(0f);
                child.setAlpha(1f);
            }
            listener.onDragStateChanged(STATE_IDLE);
        }
        return true;
    }
}
