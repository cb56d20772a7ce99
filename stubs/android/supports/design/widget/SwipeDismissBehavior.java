/*
 * Stand-in for the design library's SwipeDismissBehavior (android.support.design.widget.SwipeDismissBehavior),
 * members under their obfuscated names; listener a_2 = OnDismissListener. Dragging the child
 * sideways fades it between the start and end alpha distances; let go past half its width, it is
 * dismissed.
 */
package android.supports.design.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class SwipeDismissBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    /** SwipeDismissBehavior.OnDismissListener. */
    public interface a_2 {
        /** onDismiss. */
        void a(View view);

        /** onDragStateChanged. */
        void a(int state);
    }

    private static final int SWIPE_DIRECTION_START_TO_END = 0;
    private static final int SWIPE_DIRECTION_END_TO_START = 1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_DRAGGING = 1;

    private float startAlphaDistance = 0f;
    private float endAlphaDistance = 0.5f;
    private int direction = 2;
    private a_2 listener;
    private float downX;
    private boolean dragging;

    /** canSwipeDismissView. */
    public boolean a(View child) {
        return true;
    }

    /** setStartAlphaSwipeDistance (fraction of the width). */
    public void a(float fraction) {
        startAlphaDistance = fraction;
    }

    /** setEndAlphaSwipeDistance (fraction of the width). */
    public void b(float fraction) {
        endAlphaDistance = fraction;
    }

    /** setSwipeDirection: 0 start to end, 1 end to start, 2 either way. */
    public void a(int swipeDirection) {
        direction = swipeDirection;
    }

    /** setListener. */
    public void a(a_2 listener) {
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
                if (!dragging && inside && a(child) && Math.abs(event.getX() - downX) > slop) {
                    dragging = true;
                    if (listener != null) {
                        listener.a(STATE_DRAGGING);
                    }
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        float dx = event.getX() - downX;
        if (direction == SWIPE_DIRECTION_START_TO_END) {
            dx = Math.max(0f, dx);
        } else if (direction == SWIPE_DIRECTION_END_TO_START) {
            dx = Math.min(0f, dx);
        }
        int width = Math.max(1, child.getWidth());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                child.setTranslationX(dx);
                float fraction = Math.abs(dx) / width;
                if (fraction <= startAlphaDistance) {
                    child.setAlpha(1f);
                } else if (fraction >= endAlphaDistance) {
                    child.setAlpha(0f);
                } else {
                    child.setAlpha(1f - (fraction - startAlphaDistance) / (endAlphaDistance - startAlphaDistance));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) >= width / 2f) {
                    child.setTranslationX(dx < 0 ? -width : width);
                    child.setAlpha(0f);
                    if (listener != null) {
                        listener.a(child);
                    }
                } else {
                    child.setTranslationX(0f);
                    child.setAlpha(1f);
                }
                if (listener != null) {
                    listener.a(STATE_IDLE);
                }
                return true;
            default:
                return true;
        }
    }
}
