/*
 * Holds the paste and folder-pick buttons inflated from `bottom_menu_bar` and switches which of
 * them are shown. `reset` returns the bar to its base state of only the cancel button.
 * `showSelectActions` and `showPasteActions` each add their own set on top of the current state.
 * Click handling is attached per button id by the caller.
 */
package com.manager.smart.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatra.infinite.free.R;
import com.manager.smart.file.FileEntry;

import java.util.List;

/**
 * The host's bar at the bottom of the screen for pasting copied or cut items and for picking a
 * folder. The screen shown decides which set is visible and wires the buttons by id.
 */
public class BottomMenuBar extends LinearLayout {
    private final TextView infoText;

    public BottomMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Inflated straight into this layout, so the button ids are looked up on this view.
        LayoutInflater.from(context).inflate(R.layout.bottom_menu_bar, this, true);
        infoText = (TextView) findViewById(R.id.bottom_menu_info);
        reset();
    }

    public void setOnClickListener(int id, View.OnClickListener listener) {
        // The id must belong to a view in the inflated layout, or `findViewById` returns null and
        // this throws.
        findViewById(id).setOnClickListener(listener);
    }

    public void reset() {
        setShown(R.id.bottom_menu_paste, false);
        setShown(R.id.bottom_menu_paste_here, false);
        setShown(R.id.bottom_menu_select, false);
        // Base state: only cancel is visible, and the info line is cleared and hidden.
        setShown(R.id.bottom_menu_cancel, true);
        infoText.setText(null);
        infoText.setVisibility(GONE);
    }

    /**
     * Adds the select button and the choose-folder hint; paste buttons are not touched, so calling
     * `reset` first leaves just this set. With `selectOnly` the cancel button is hidden.
     */
    public void showSelectActions(boolean selectOnly) {
        setShown(R.id.bottom_menu_select, true);
        setShown(R.id.bottom_menu_cancel, !selectOnly);
        infoText.setText(R.string.host_choose_folder);
        infoText.setVisibility(VISIBLE);
    }

    public void showPasteActions(List<FileEntry> items, boolean modifiable) {
        // A null list counts as 0 items.
        int count = items == null ? 0 : items.size();
        TextView pasteHere = (TextView) findViewById(R.id.bottom_menu_paste_here);
        // The count both chooses the plural form and fills the number in the text, e.g. 3 gives
        // the "3 items" form.
        pasteHere.setText(getResources().getQuantityString(R.plurals.host_paste_items_here, count, count));
        setShown(R.id.bottom_menu_paste_here, true);
        setShown(R.id.bottom_menu_paste, true);
        // In a folder that cannot be modified both paste buttons stay visible but disabled.
        findViewById(R.id.bottom_menu_paste).setEnabled(modifiable);
        pasteHere.setEnabled(modifiable);
    }

    private void setShown(int id, boolean shown) {
        findViewById(id).setVisibility(shown ? VISIBLE : GONE);
    }
}
