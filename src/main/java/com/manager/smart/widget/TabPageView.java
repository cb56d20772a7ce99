/*
 * Shows one page of apps in a `ListView` with filtering and modal multi-selection. `setApps`
 * stores a private copy of the full list, and `filter` stores the query. `applyFilter` rebuilds
 * the shown list in the inner `AppListAdapter` from these two. A long press starts an `ActionMode`
 * whose start, stop and selection changes go to the listener. The current mode is kept in
 * `actionMode`, so changes to the list or filter can end it first and stale positions are never
 * selected.
 */
package com.manager.smart.widget;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.infinite.free.R;
import com.manager.smart.apps.AppInfo;
import com.manager.smart.listener.AppActionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One page of the app manager: a list of apps with a multi-select action mode whose start, stop
 * and selection are reported to the {@link AppActionListener}.
 */
public class TabPageView extends FrameLayout {

    private final AppActionListener listener;
    private final ListView listView;
    private final AppListAdapter adapter;

    /**
     * The full, unfiltered list; the adapter holds the filtered view of it.
     */
    private List<AppInfo> apps = new ArrayList<AppInfo>();
    /**
     * Already trimmed; empty means no filter.
     */
    private String filterText = "";
    /**
     * Non-null only between create and destroy of the selection mode.
     */
    private ActionMode actionMode;

    public TabPageView(Context context, AppActionListener listener) {
        super(context);
        this.listener = listener;

        LayoutInflater.from(context).inflate(R.layout.widget_app_tab_page, this, true);
        listView = (ListView) findViewById(R.id.app_page_list);
        // Shown in place of the list whenever the adapter has no rows, including when the filter
        // matches nothing.
        listView.setEmptyView(findViewById(R.id.app_page_empty));
        adapter = new AppListAdapter(context);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is in the filtered list, so the app is read from the adapter, not
                // from `apps`.
                listener.onAppClicked(adapter.getApp(position));
            }
        });

        // A long press starts the selection mode; further taps then check rows instead of reaching
        // the click listener.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                // The listener fills the menu; returning true lets the mode start.
                listener.onActionModeStarted(mode, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed here.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.menu_select_all) {
                    // With every row checked, select-all acts as deselect and ends the mode.
                    if (listView.getCheckedItemCount() == adapter.getCount()) {
                        mode.finish();
                    } else {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            // Each row is checked one by one, and each change comes back through
                            // `onItemCheckedStateChanged`.
                            listView.setItemChecked(i, true);
                        }
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Cleared before the listener is told, so `isInActionMode` already reads false
                // inside its callback.
                actionMode = null;
                listener.onActionModeStopped();
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title shows checked over total, e.g. "3/12".
                mode.setTitle(listView.getCheckedItemCount() + "/" + adapter.getCount());
                // The full checked list is rebuilt on every change and handed to the listener.
                listener.onSelectionChanged(getCheckedItems());
            }
        });
    }

    public void setApps(List<AppInfo> list) {
        // The mode ends first because old checked positions would point into the new list.
        finishActionMode();
        // Copied so the caller's list can change freely; null gives an empty page. The current
        // filter is applied to the new list.
        apps = list != null ? new ArrayList<AppInfo>(list) : new ArrayList<AppInfo>();
        applyFilter();
    }

    /** Shows only the apps whose name or package contains the text (all apps for empty text). */
    public void filter(String text) {
        finishActionMode();
        // Example: "  cam " is stored as "cam"; null and blank both clear the filter.
        filterText = text != null ? text.trim() : "";
        applyFilter();
    }

    public List<AppInfo> getCheckedItems() {
        List<AppInfo> checked = new ArrayList<AppInfo>();
        // Unchecked rows may still appear with a false value, so only true entries are taken.
        SparseBooleanArray positions = listView.getCheckedItemPositions();
        for (int i = 0; i < positions.size(); i++) {
            int position = positions.keyAt(i);
            // Skips positions past the current row count, which can remain after the list shrinks.
            if (positions.valueAt(i) && position < adapter.getCount()) {
                checked.add(adapter.getApp(position));
            }
        }
        return checked;
    }

    /** After an operation on the checked apps: drops the selection and redraws the rows. */
    public void onOperationFinished() {
        // Posted, so the reload runs after the current event on this view's thread has finished.
        post(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        });
    }

    /**
     * Ends the mode and clears checks but keeps the filtered list; only the rows are redrawn.
     */
    public void reload() {
        finishActionMode();
        listView.clearChoices();
        adapter.notifyDataSetChanged();
    }

    public boolean isInActionMode() {
        return actionMode != null;
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Makes the framework call `onPrepareActionMode` again.
     */
    public void invalidateActionMode() {
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    private void applyFilter() {
        List<AppInfo> shown;
        if (filterText.length() == 0) {
            // With no filter the adapter shares `apps` itself, which is already a private copy.
            shown = apps;
        } else {
            // Needle and text are lower-cased with the same locale, so "Cam" matches the package
            // "com.android.camera".
            String needle = filterText.toLowerCase(Locale.getDefault());
            shown = new ArrayList<AppInfo>();
            for (AppInfo app : apps) {
                if (contains(app.getName(), needle) || contains(app.getPackageName(), needle)) {
                    shown.add(app);
                }
            }
        }
        // Checked positions refer to the old shown list, so they are dropped before it is
        // replaced.
        listView.clearChoices();
        adapter.setApps(shown);
    }

    private static boolean contains(CharSequence text, String needle) {
        // A null name or package never matches.
        return text != null && text.toString().toLowerCase(Locale.getDefault()).contains(needle);
    }

    /**
     * An inner class so rows can reach the page's listener.
     */
    private class AppListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private List<AppInfo> shown = new ArrayList<AppInfo>();

        AppListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        void setApps(List<AppInfo> list) {
            // Stored as given; `applyFilter` passes either `apps` or a new filtered list.
            shown = list;
            notifyDataSetChanged();
        }

        AppInfo getApp(int position) {
            return shown.get(position);
        }

        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return getApp(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.widget_app_row, parent, false);
            }
            final AppInfo app = getApp(position);
            ((ImageView) view.findViewById(R.id.app_row_icon)).setImageDrawable(app.getIcon());
            ((TextView) view.findViewById(R.id.app_row_name)).setText(app.getName());
            ((TextView) view.findViewById(R.id.app_row_package)).setText(app.getPackageName());
            // The info button has its own per-row listener, separate from the row click; it
            // reports the app bound at this moment.
            view.findViewById(R.id.app_row_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAppInfoRequested(app);
                }
            });
            return view;
        }
    }
}
