/*
 * Builds the selection action bar at runtime inside a container taken from the layout. `addItem`
 * creates one text-with-icon item per action under a caller-chosen view id. Later calls find that
 * item by the same id to show, hide, enable or dim it. `show` makes the bar visible and slides it
 * up from below once it has a measured height.
 */
package com.manager.smart.widget;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The bar of selection actions at the bottom of a list screen; items are found by their view id. */
public class BottomActionBar {
    private final android.app.Activity activity;
    private final ViewGroup container;

    public BottomActionBar(android.app.Activity activity, View container) {
        this.activity = activity;
        // The container must be a `ViewGroup`, or this cast throws.
        this.container = (ViewGroup) container;
    }

    /**
     * Items share the bar's width equally: width 0 with weight 1. These `LinearLayout` params
     * assume a `LinearLayout` container. Ids should be unique, since lookups return the first
     * match.
     */
    public View addItem(int id, int titleRes, int iconRes, View.OnClickListener listener) {
        TextView item = new TextView(activity);
        item.setId(id);
        item.setText(titleRes);
        item.setContentDescription(item.getText());
        // The icon sits above the title.
        item.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        item.setGravity(Gravity.CENTER);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        item.setSingleLine(true);
        // 6 dp in pixels, e.g. density 2.0 gives 12 px on every side.
        int pad = (int) (6 * activity.getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad, pad);
        item.setClickable(true);
        item.setOnClickListener(listener);
        container.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return item;
    }

    public View getItem(int id) {
        // Searches the container's subtree; null when no item has that id, which the setters below
        // ignore.
        return container.findViewById(id);
    }

    public void setItemVisibility(int id, int visibility) {
        View item = getItem(id);
        if (item != null) {
            item.setVisibility(visibility);
        }
    }

    public void setButtonVisible(int id, boolean visible) {
        setItemVisibility(id, visible ? View.VISIBLE : View.GONE);
    }

    public void setItemEnabled(int id, boolean enabled) {
        View item = getItem(id);
        if (item != null) {
            item.setEnabled(enabled);
            // Disabled items are also drawn at 40% opacity so the state is visible.
            item.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    /**
     * Undoes `setItemEnabled` on every child; visibility is left as it is.
     */
    public void resetItems() {
        for (int i = 0; i < container.getChildCount(); i++) {
            View item = container.getChildAt(i);
            item.setEnabled(true);
            item.setAlpha(1f);
        }
    }

    public void setVisibility(int visibility) {
        container.setVisibility(visibility);
    }

    public void show() {
        container.setVisibility(View.VISIBLE);
        int height = container.getHeight();
        // Before the first layout the height is 0 and the bar just appears. Otherwise it starts
        // one full height down and slides into place over 150 ms.
        if (height > 0) {
            container.setTranslationY(height);
            container.animate().translationY(0).setDuration(150).start();
        }
    }
}
