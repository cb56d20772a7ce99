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
 * The host's bar at the bottom of the screen for pending work: pasting copied or cut items
 * (cancel, paste, paste here) and picking a folder (cancel, select). The screen shown decides which
 * set is visible and wires the buttons by id.
 */
public class BottomMenuBar extends LinearLayout {
    private final TextView infoText;

    public BottomMenuBar(Context context) {
        this(context, null);
    }

    public BottomMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.bottom_menu_bar, this, true);
        infoText = (TextView) findViewById(R.id.bottom_menu_info);
        reset();
    }

    /** Sets the click listener of one button of the bar. */
    public void setOnClickListener(int id, View.OnClickListener listener) {
        View button = findViewById(id);
        if (button != null) {
            button.setOnClickListener(listener);
        }
    }

    /** Hides every action and the text; cancel stays. */
    public void reset() {
        setShown(R.id.bottom_menu_paste, false);
        setShown(R.id.bottom_menu_paste_here, false);
        setShown(R.id.bottom_menu_select, false);
        setShown(R.id.bottom_menu_cancel, true);
        infoText.setText(null);
        infoText.setVisibility(GONE);
    }

    /**
     * Pick mode: select takes the folder shown, cancel leaves. With {@code selectOnly} the cancel
     * button is hidden as well.
     */
    public void showSelectActions(boolean selectOnly) {
        setShown(R.id.bottom_menu_select, true);
        setShown(R.id.bottom_menu_cancel, !selectOnly);
        infoText.setText(R.string.host_choose_folder);
        infoText.setVisibility(VISIBLE);
    }

    /** Paste mode for the pending items; the paste buttons work only where the folder can be changed. */
    public void showPasteActions(List<FileEntry> items, boolean modifiable) {
        int count = items == null ? 0 : items.size();
        TextView pasteHere = (TextView) findViewById(R.id.bottom_menu_paste_here);
        pasteHere.setText(getResources().getQuantityString(R.plurals.host_paste_items_here, count, count));
        setShown(R.id.bottom_menu_paste_here, true);
        setShown(R.id.bottom_menu_paste, true);
        findViewById(R.id.bottom_menu_paste).setEnabled(modifiable);
        pasteHere.setEnabled(modifiable);
    }

    /** The text shown beside the pick buttons. */
    public void setInfoText(CharSequence text) {
        infoText.setText(text);
    }

    private void setShown(int id, boolean shown) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(shown ? VISIBLE : GONE);
        }
    }
}
