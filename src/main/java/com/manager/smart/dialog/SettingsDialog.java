/*
 * Shows the sort orders as a single-choice list, saves the picked one through SortSettings, and
 * refreshes the target fragment. newInstance stores the fragment's viewer type and item hash in
 * the arguments, and onReadArguments reads them back into fields before createDialog builds the
 * list. A choice both saves and dismisses the dialog.
 */
package com.manager.smart.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velvatra.infinite.free.R;
import com.manager.smart.FileType;
import com.manager.smart.SortSettings;
import com.manager.smart.fragment.BaseFileFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the sort order of a list, kept by {@link SortSettings} for the list's type
 * (and, with perLocation, its location key); the target fragment is then refreshed.
 */
public class SettingsDialog extends BaseDialogFragment {

    private static final String ARG_TYPE = "type";
    private static final String ARG_KEY = "key";
    private static final String ARG_PER_LOCATION = "per_location";

    /**
     * ORDERS and LABELS are parallel arrays: index i of one matches index i of the other, so new
     * entries must go into both at the same place.
     */
    private static final String[] ORDERS = {
            "NameUp", "NameDown", "DateUp", "DateDown", "SizeUp", "SizeDown", "TypeUp", "TypeDown"
    };
    private static final int[] LABELS = {
            R.string.widget_sort_name_up, R.string.widget_sort_name_down,
            R.string.widget_sort_date_up, R.string.widget_sort_date_down,
            R.string.widget_sort_size_up, R.string.widget_sort_size_down,
            R.string.widget_sort_type_up, R.string.widget_sort_type_down
    };

    private FileType type;
    private int key;
    private boolean perLocation;

    /** perLocation keeps the order for the fragment's location only. */
    public static SettingsDialog newInstance(Fragment fragment, boolean perLocation) {
        SettingsDialog dialog = new SettingsDialog();
        Bundle args = new Bundle();
        // Only a BaseFileFragment supplies type and key; for any other fragment both are absent,
        // and onReadArguments falls back to LOCAL and 0.
        if (fragment instanceof BaseFileFragment) {
            BaseFileFragment list = (BaseFileFragment) fragment;
            args.putSerializable(ARG_TYPE, list.getViewerType());
            args.putInt(ARG_KEY, list.getItemHash());
        }
        args.putBoolean(ARG_PER_LOCATION, perLocation);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onReadArguments() {
        Bundle args = getArguments();
        type = (FileType) args.getSerializable(ARG_TYPE);
        if (type == null) {
            type = FileType.LOCAL;
        }
        key = args.getInt(ARG_KEY, 0);
        perLocation = args.getBoolean(ARG_PER_LOCATION, false);
    }

    @Override
    public Dialog createDialog() {
        // orders is built beside labels, so a clicked row index still maps to its order after rows
        // are skipped.
        final List<String> orders = new ArrayList<String>();
        List<CharSequence> labels = new ArrayList<CharSequence>();
        for (int i = 0; i < ORDERS.length; i++) {
            // Apps have no file type to sort by.
            if (type == FileType.APP && ORDERS[i].startsWith("Type")) {
                continue;
            }
            orders.add(ORDERS[i]);
            labels.add(getString(LABELS[i]));
        }

        String current = SortSettings.getSortOrder(getActivity(), type, key, perLocation);
        // indexOf gives -1 when the stored order is not shown, for example a Type order for apps,
        // and -1 leaves no row checked.
        int checked = orders.indexOf(current);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.widget_sort_title);
        builder.setSingleChoiceItems(labels.toArray(new CharSequence[labels.size()]), checked,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position in the shown list, so it is looked up in orders
                        // rather than ORDERS.
                        onOrderChosen(orders.get(which));
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);
        Dialog dialog = builder.create();
        // Touching outside closes the dialog without saving.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private void onOrderChosen(String order) {
        // Skips saving once the fragment is detached, but still dismisses.
        if (getActivity() != null) {
            SortSettings.setSortOrder(getActivity(), type, key, perLocation, order);
            // Any other target, or none, is not refreshed.
            if (getTargetFragment() instanceof BaseFileFragment) {
                ((BaseFileFragment) getTargetFragment()).refresh();
            }
        }
        dismiss();
    }
}
