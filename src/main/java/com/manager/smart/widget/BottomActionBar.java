package com.manager.smart.widget;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bar of selection actions at the bottom of a list screen. Each item is a labelled icon added
 * into the given container view; items are found again by their view id.
 */
public class BottomActionBar {
    private final android.supports.v7.app.e_2 activity;
    private final ViewGroup container;

    public BottomActionBar(android.supports.v7.app.e_2 activity, View container) {
        this.activity = activity;
        this.container = (ViewGroup) container;
    }

    /** Appends an item with the given view id, label and icon. */
    public View addItem(int id, int titleRes, int iconRes, View.OnClickListener listener) {
        TextView item = new TextView(activity);
        item.setId(id);
        item.setText(titleRes);
        item.setContentDescription(item.getText());
        item.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        item.setGravity(Gravity.CENTER);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        item.setSingleLine(true);
        int pad = (int) (6 * activity.getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad, pad);
        item.setClickable(true);
        item.setOnClickListener(listener);
        container.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return item;
    }

    public View getItem(int id) {
        return container.findViewById(id);
    }

    /** View.VISIBLE, View.GONE or View.INVISIBLE for one item. */
    public void setItemVisibility(int id, int visibility) {
        View item = getItem(id);
        if (item != null) {
            item.setVisibility(visibility);
        }
    }

    public void setButtonVisible(int id, boolean visible) {
        setItemVisibility(id, visible ? View.VISIBLE : View.GONE);
    }

    /** A disabled item stays in place, dimmed, and takes no clicks. */
    public void setItemEnabled(int id, boolean enabled) {
        View item = getItem(id);
        if (item != null) {
            item.setEnabled(enabled);
            item.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    /** Enables every item again. */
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

    public int getVisibility() {
        return container.getVisibility();
    }

    /** Slides the bar in from the bottom edge. */
    public void show() {
        container.setVisibility(View.VISIBLE);
        int height = container.getHeight();
        if (height > 0) {
            container.setTranslationY(height);
            container.animate().translationY(0).setDuration(150).start();
        }
    }
}
