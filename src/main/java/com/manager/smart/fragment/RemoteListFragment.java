/*
 * Lists the saved remote storage accounts and lets the user add, edit, rename and delete them. The
 * adapter is refilled from CloudAccounts.load on resume and on every refresh callback. A modal
 * multi-choice list drives a bottom action bar, where edit and rename are enabled only with
 * exactly one row checked. The footer holds an add button that hides while the bar shows. Clicking
 * an entry passes it to the fragment registered as "remote_fragment" in MainActivity, and
 * deletions are forwarded there too. The fragment registers as a MainActivity listener on attach
 * and unregisters on detach.
 */
package com.manager.smart.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatra.infinite.free.R;
import com.manager.smart.AnalyticsTracker;
import com.manager.smart.FileType;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.dialog.DeleteDialog;
import com.manager.smart.dialog.LocationRenameDialog;
import com.manager.smart.dialog.ServerDialog;
import com.manager.smart.model.CloudEntry;
import com.manager.smart.listener.OnRefreshListener;
import com.manager.smart.listener.OnSelectionListener;
import com.manager.smart.listener.SafeClickListener;
import com.manager.smart.util.CloudAccounts;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.operation.SelectionManager;
import com.manager.smart.service.CommandService;
import com.manager.smart.user.UserInfo;
import com.manager.smart.widget.BottomActionBar;
import com.manager.smart.widget.FileAdapter;

import java.util.ArrayList;
import java.util.List;

public class RemoteListFragment extends BaseFileFragment implements AdapterView.OnItemClickListener, MainActivity.FragmentListener,
        OnSelectionListener, OnRefreshListener {
    private ListView listView;
    private FileAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private BottomActionBar bottomBar;
    /**
     * Comes from the footer layout; showBottomBar hides it and hideBottomBar shows it again.
     */
    private View addButton;
    /**
     * Added as a non-selectable list footer, so the list counts one more row than there are
     * accounts.
     */
    private LinearLayout footerView;

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity; onDetach removes the listener added here.
        super.onAttach(activity);
        ((MainActivity) activity).addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_file_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View pathbar = view.findViewById(R.id.pathbar);
        // This list has no path bar and no pull-to-refresh gesture.
        pathbar.setVisibility(View.GONE);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.listview_swipe_refresh_layout);
        swipeRefresh.setEnabled(false);
        bottomBar = new BottomActionBar(getActivity(),
                view.findViewById(com.velvatra.infinite.free.R.id.bottom_action_bar));
        // Each bottom action logs an analytics event, acts on the current selection, then calls
        // finishActionMode.
        bottomBar.addItem(com.velvatra.infinite.free.R.id.action_edit, R.string.menu_edit, R.drawable.ic_edit, new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AnalyticsTracker.getInstance().newEvent("menu_bottom", "edit_location")
                        .put("loc", getViewerType().getKey()).send();
                editLocation(getSelectedEntries());
                finishActionMode();
            }
        });

        bottomBar.addItem(com.velvatra.infinite.free.R.id.action_rename, R.string.menu_rename, R.drawable.ic_rename, new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AnalyticsTracker.getInstance().newEvent("menu_bottom", "rename_location")
                        .put("loc", getViewerType().getKey()).send();
                renameLocation(getSelectedEntries());
                finishActionMode();
            }
        });

        bottomBar.addItem(com.velvatra.infinite.free.R.id.action_delete, R.string.menu_delete, R.drawable.ic_delete,
                new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        AnalyticsTracker.getInstance().newEvent("menu_bottom", "delete_location")
                                .put("loc", getViewerType().getKey()).send();
                        deleteLocations(getSelectedEntries());
                        finishActionMode();
                    }
                });

        listView = (ListView) view.findViewById(R.id.list);
        // The footer is added before setAdapter below; older platform ListView versions accept
        // footers only before an adapter is set.
        setupFooter();
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Edit and rename act only on the first selected entry, so they are offered only
                // when exactly one row is checked.
                if (listView.getCheckedItemCount() == 1) {
                    bottomBar.setItemEnabled(com.velvatra.infinite.free.R.id.action_edit, true);
                    bottomBar.setItemEnabled(com.velvatra.infinite.free.R.id.action_rename, true);
                } else {
                    bottomBar.setItemEnabled(com.velvatra.infinite.free.R.id.action_edit, false);
                    bottomBar.setItemEnabled(com.velvatra.infinite.free.R.id.action_rename, false);
                }
                // Returning false tells the framework the action menu itself was not changed; only
                // the bottom bar was.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                clearActionMode();
                hideBottomBar();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Starting a selection cancels any paste selection that is still active.
                if (SelectionManager.getInstance().isActive())
                    cancelPaste(false);

                onActionModeCreated(mode, menu, com.velvatra.infinite.free.R.menu.action_mode_select_all);
                showBottomBar();
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean handled = false;
                // Only select-all is handled; the mode is finished only when handleSelectAll
                // reports the deselect case.
                if (handleSelectAll(item.getItemId())) {
                    mode.finish();
                    handled = true;
                }
                return handled;
            }

            // With three accounts the list reports four rows, so checking one row gives the title
            // 1/3.
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The footer is counted by the list but cannot be selected.
                mode.setTitle(listView.getCheckedItemCount() + "/" + (listView.getCount() - 1));
                // Invalidating reruns onPrepareActionMode, which re-evaluates the edit and rename
                // items for the new count.
                mode.invalidate();
            }
        });

        listView.requestFocus();

        // The adapter's check control toggles the row through the ListView, so the same
        // multi-choice callbacks run as for a long press.
        FileAdapter.OnItemCheckListener checkListener = new FileAdapter.OnItemCheckListener() {
            @Override
            public void onItemCheck(int position) {
                listView.setItemChecked(position, !listView.isItemChecked(position));
            }
        };
        adapter = new FileAdapter(getActivity(), checkListener, UserInfo.getCurrent());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setHasOptionsMenu(true);
    }

    void showBottomBar() {
        // Both methods do nothing while detached; addButton is set by setupFooter during view
        // creation.
        if (getActivity() != null) {
            getActivityHost().enterActionMode();
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.show();
            addButton.setVisibility(View.GONE);
        }
    }

    void hideBottomBar() {
        if (getActivity() != null) {
            getActivityHost().exitActionMode();
            bottomBar.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * getCheckedItemPositions can keep entries whose value is false for unchecked rows, so only
     * true values are collected, in ascending position order.
     */
    public List<CloudEntry> getSelectedEntries() {
        List<CloudEntry> selectedItems = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                selectedItems.add(adapter.getEntry(checked.keyAt(i)));
            }
        }
        return selectedItems;
    }

    @Override
    public void onDetach() {
        ((MainActivity) getActivity()).removeListener(this);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The account list is reloaded on every resume.
        setEditMode(false);
    }

    @Override
    public void setPath(String path) {
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void setEditMode(boolean editMode) {
        // The editMode argument is not used. Each call reloads the accounts into the adapter, and
        // does nothing while getActivity() is null.
        if (getActivity() != null) {
            adapter.setData(CloudAccounts.load(getActivity()));
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        // Back is consumed only to close an active selection; otherwise false lets the host handle
        // it.
        if (isActionModeActive()) {
            finishActionMode();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.velvatra.infinite.free.R.menu.location_list_options, menu);
    }

    private boolean handleSelectAll(int id) {
        boolean handled = false;
        switch (id) {
            case R.id.menu_select_all:
                // adapter.getCount excludes the footer, so with three accounts and all three
                // checked this deselects and returns true. With two checked it checks every
                // account row instead.
                if (getSelectedEntries().size() == adapter.getCount()) {
                    AnalyticsTracker.getInstance().newEvent("menu_actionbar", "deselect")
                            .put("loc", getViewerType().getKey()).send();
                    finishActionMode();
                    handled = true;
                } else {
                    AnalyticsTracker.getInstance().newEvent("menu_actionbar", "select_all")
                            .put("loc", getViewerType().getKey()).send();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        listView.setItemChecked(i, true);
                    }
                }
                break;
        }
        return handled;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Both the menu item and the footer button open the same add-remote screen, but they
            // log under different analytics categories.
            case R.id.menu_add_location:
                AnalyticsTracker.getInstance().newEvent("menu_actionbar", "add_remote")
                        .put("loc", getViewerType().getKey()).send();
                ((MainActivity) getActivity()).showAddRemote();
                handled = true;
                break;
            default:
                // Any other menu item is left to the base class.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh is disabled, so this refresh comes only through OnRefreshListener and
        // reloads the accounts.
        setEditMode(false);
    }

    @Override
    public boolean isModifiable() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CloudEntry entry = adapter.getEntry(position);
        // Opening is delegated only when hosted by MainActivity; otherwise the click does nothing.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).findFragment("remote_fragment").openEntry(entry);
        }
    }

    @Override
    public void onPaste() {

    }

    @Override
    public int getItemHash() {
        return 0;
    }

    @Override
    public FileType getViewerType() {
        return FileType.REMOTE;
    }

    private void setupFooter() {
        footerView = (LinearLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.network_list_footer, null);
        addButton = footerView.findViewById(R.id.network_footer_bt_add);
        TextView text = (TextView) footerView.findViewById(R.id.network_footer_bt_text);
        text.setText(R.string.menu_add_remote);
        // The footer is not selectable, so it never enters the checked positions read by
        // getSelectedEntries.
        listView.addFooterView(footerView, null, false);
        addButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AnalyticsTracker.getInstance().newEvent("menu_etc", "add_remote")
                        .put("loc", getViewerType().getKey()).send();
                ((MainActivity) getActivity()).showAddRemote();
            }
        });
    }

    private void editLocation(List<CloudEntry> selectedEntries) {
        // An empty selection does nothing; otherwise only the first selected entry is edited.
        if (selectedEntries.size() != 0) {
            ConnectionRequest req = selectedEntries.get(0).getRequest();
            // A location that CommandService reports in use cannot be edited; a toast is shown
            // instead of the dialog.
            if (CommandService.isInUse(req)) {
                Toast.makeText(getAppContext(), R.string.error_storage_in_use,
                        Toast.LENGTH_LONG).show();
            } else {
                ServerDialog dialog = ServerDialog.newInstance(req);
                // The target fragment lets the dialog report back to this fragment.
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), "edit");
            }
        }
    }

    @Override
    public void onRefresh(FileType type, int locationKey) {
        // Type and key are ignored; any refresh reloads the whole account list.
        setEditMode(false);
    }

    private void renameLocation(List<CloudEntry> selectedEntries) {
        if (selectedEntries.size() != 0) {
            ConnectionRequest req = selectedEntries.get(0).getRequest();
            LocationRenameDialog dialog = LocationRenameDialog.newInstance(req);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "rename");
        }
    }

    private void deleteLocations(List<CloudEntry> selectedEntries) {
        if (selectedEntries.size() != 0) {
            // All selected locations go into a single delete dialog as one request list.
            ArrayList<ConnectionRequest> reqs = new ArrayList<>();
            for (CloudEntry entry : selectedEntries) {
                reqs.add(entry.getRequest());
            }
            DeleteDialog dialog = DeleteDialog.newInstance(reqs);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "delete");
        }
    }

    @Override
    public void onFileDeleted(FileType type, int locationKey) {
        // Deletions are passed on unchanged to the fragment registered as "remote_fragment" when
        // hosted by MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).findFragment("remote_fragment").forwardAction(type, locationKey);
        }
    }

    @Override
    public void onDeleteFinished(int count) {
        // The plural form is chosen by count, and count also fills the format. The toast always
        // shows, but the list reloads only when at least one item was deleted.
        String msg = getActivity().getResources().getQuantityString(R.plurals.msg_deleted_items_plurals, count, count);
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        if (count > 0)
            setEditMode(false);
    }
}
