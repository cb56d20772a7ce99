/*
 * Lists the cloud accounts returned by CloudAccounts in a ListView, with a footer button for
 * adding a new one. Tapping a row hands the entry to the fragment found as "cloud_fragment". A
 * long press or the adapter's check callback starts a modal multi-choice mode, which brings up a
 * bottom bar with rename and delete. The list is refilled by setEditMode() on every resume and
 * after refresh or delete callbacks. While attached, the fragment is registered as a listener on
 * MainActivity, which it requires as its host.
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
import com.manager.smart.listener.OnRefreshListener;
import com.manager.smart.listener.OnSelectionListener;
import com.manager.smart.listener.SafeClickListener;
import com.manager.smart.model.CloudEntry;
import com.manager.smart.operation.SelectionManager;
import com.manager.smart.user.UserInfo;
import com.manager.smart.util.CloudAccounts;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.widget.BottomActionBar;
import com.manager.smart.widget.FileAdapter;

import java.util.ArrayList;
import java.util.List;

public class CloudListFragment extends BaseFileFragment
        implements
        AdapterView.OnItemClickListener,
        MainActivity.FragmentListener,
        OnSelectionListener,
        OnRefreshListener
{
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    /**
     * Non-selectable footer that holds the add button. It counts in listView.getCount() but not in
     * adapter.getCount().
     */
    private LinearLayout footerView;
    /**
     * Add button inside the footer, hidden while the bottom bar is shown.
     */
    private View addButton;

    private FileAdapter adapter;
    /**
     * Selection bar with rename and delete, visible only during the action mode.
     */
    private BottomActionBar bottomBar;

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity, because any other activity fails on the cast below.
        // onDetach() undoes this registration.
        super.onAttach(activity);

        ((MainActivity) activity).addListener(this);
    }

    @Override
    public void onDetach() {
        ((MainActivity) getActivity()).removeListener(this);
        super.onDetach();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_file_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The shared list layout's path bar is hidden here.
        view.findViewById(R.id.pathbar).setVisibility(View.GONE);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.listview_swipe_refresh_layout);
        // Pull-to-refresh is turned off; the list is refilled only through setEditMode().
        refreshLayout.setEnabled(false);

        // Bottom bar for the multi-select mode. It is shown by showBottomBar() and hidden
        // by hideBottomBar().
        bottomBar = new BottomActionBar(getActivity(),
                view.findViewById(com.velvatra.infinite.free.R.id.bottom_action_bar));

        // Rename acts on the first selected account only (see showRename()). The selection is
        // collected before finishActionMode() is called.
        bottomBar.addItem(com.velvatra.infinite.free.R.id.action_rename, R.string.menu_rename, R.drawable.ic_rename,
                new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        AnalyticsTracker.getInstance().newEvent("menu_bottom", "rename_location").
                                addParam("loc", getViewerType().getId()).send();
                        showRename(getSelectedRequests());
                        finishActionMode();
                    }
                });
        // Delete passes all selected accounts to confirmDelete(). An empty selection opens no
        // dialog.
        bottomBar.addItem(com.velvatra.infinite.free.R.id.action_delete, R.string.menu_delete,
                R.drawable.ic_delete,
                new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        AnalyticsTracker.getInstance().newEvent("menu_bottom", "delete_location").
                                send();
                        confirmDelete(getSelectedRequests());
                        finishActionMode();
                    }
                });

        listView = (ListView) view.findViewById(R.id.list);

        setupFooter();

        // Modal multi-choice: checking a row, by long press or by setItemChecked(), starts the
        // action mode set up below.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Nothing in the menu changes on invalidate(), so false is returned.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // However the mode ends, including back or finishActionMode(), the bottom bar is
                // hidden and navigation comes back.
                clearActionMode();
                hideBottomBar();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // A pending paste selection is cancelled before this selection starts.
                if (SelectionManager.getInstance().isSelectionMode()) {
                    cancelPaste(false);
                }

                onActionModeCreated(mode, menu, com.velvatra.infinite.free.R.menu.action_mode_select_all);
                showBottomBar();

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Only a true result from handleMenuItem() finishes the mode here. Select-all
                // returns false, so the mode stays open with every row checked.
                boolean handled = handleMenuItem(item.getItemId());
                if (handled) {
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {
                // The divisor leaves out the footer, which getCount() includes. Example: 4
                // accounts give a count of 5, so checking 2 rows shows "2/4".
                mode.setTitle(listView.getCheckedItemCount() + "/" +
                        (listView.getCount() - 1));
                mode.invalidate();
            }
        });

        listView.requestFocus();
        // A tap on a row's check control toggles that position, and the first check also starts
        // the action mode.
        adapter = new FileAdapter(getActivity(), new FileAdapter.OnItemCheckListener() {
            @Override
            public void onItemCheck(int position) {
                listView.setItemChecked(position, !listView.isItemChecked(position));
            }
        }, UserInfo.getCurrent());

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The account list is reloaded each time the fragment resumes.
        setEditMode(false);
    }

    void showBottomBar() {
        // Skipped when detached. This hides navigation and the add button while the selection bar
        // is up, and hideBottomBar() reverses it.
        if (getActivity() == null) return;
        getActivityHost().hideNavigation();
        bottomBar.setVisibility(View.VISIBLE);
        bottomBar.show();
        // addButton comes from setupFooter(), which runs in onViewCreated() before any action mode
        // can start.
        addButton.setVisibility(View.GONE);
    }

    void hideBottomBar() {
        if (getActivity() == null) return;
        getActivityHost().showNavigation();
        bottomBar.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
    }

    /**
     * setPath() and refresh() are both empty here.
     */
    @Override
    public void setPath(String path) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onRefresh() {
        setEditMode(false);
    }

    @Override
    public void setEditMode(boolean reload) {
        // reload is ignored, and the adapter always gets a new account list. The call is skipped
        // while detached, because getActivity() is null then.
        if (getActivity() != null) {
            adapter.setEntries(CloudAccounts.getAccounts(getActivity()));
        }
    }

    @Override
    public boolean isModifiable() {
        return false;
    }

    @Override
    public void onPaste() {
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open selection mode and is consumed; otherwise it is left to the
        // host.
        if (isActionModeActive()) {
            finishActionMode();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.velvatra.infinite.free.R.menu.location_list_options, menu);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // Opens the same add-cloud screen as the footer button, but is logged under a
            // different event category.
            case R.id.menu_add_location:
                AnalyticsTracker.getInstance().newEvent("menu_actionbar", "add_cloud").
                        send();
                ((MainActivity) getActivity()).openAddCloud();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setupFooter() {
        // Inflated with no parent, so the footer is attached only through addFooterView() below.
        footerView = (LinearLayout) LayoutInflater.from(getActivity()).
                inflate(R.layout.network_list_footer, null);
        addButton = footerView.findViewById(R.id.network_footer_bt_add);
        ((TextView) footerView.findViewById(R.id.network_footer_bt_text)).
                setText(R.string.menu_add_cloud);
        // With isSelectable false, the footer takes no item clicks or checks, and only its add
        // button reacts.
        listView.addFooterView(footerView, null, false);
        addButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AnalyticsTracker.getInstance().newEvent("menu_etc", "add_cloud").send();
                ((MainActivity) getActivity()).openAddCloud();
            }
        });
    }

    /**
     * Handles select-all as a toggle. If the selected count equals the adapter count, the mode is
     * finished and true is returned. Otherwise positions 0 to adapter.getCount() - 1 are checked,
     * which leaves out the footer, and false is returned. Example: with 3 of 3 selected the rows
     * are deselected; with 1 of 3 selected all three are checked.
     */
    private boolean handleMenuItem(int itemId) {
        switch (itemId) {
            case R.id.menu_select_all:
                if (getSelectedRequests().size() == adapter.getCount()) {
                    AnalyticsTracker.getInstance().newEvent("menu_actionbar", "deselect").
                            addParam("loc", getViewerType().getId()).send();
                    finishActionMode();
                    return true;
                } else {
                    AnalyticsTracker.getInstance().newEvent("menu_actionbar", "select_all").
                            addParam("loc", getViewerType().getId()).send();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        listView.setItemChecked(i, true);
                    }
                }
        }
        return false;
    }

    public List<ConnectionRequest> getSelectedRequests() {
        List<ConnectionRequest> selected = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            // getCheckedItemPositions() can keep entries with a false value for rows that were
            // unchecked, so only true values count.
            if (checked.valueAt(i)) {
                // Keys come back in ascending order, so the list follows row order.
                selected.add(adapter.getEntry(checked.keyAt(i)).getConnection());
            }
        }
        return selected;
    }

    private void confirmDelete(List<ConnectionRequest> connections) {
        // An empty selection opens no dialog.
        if (connections.size() == 0) return;
        DeleteDialog dialog = DeleteDialog.newInstance(connections);
        // Request code 1001 is set with this fragment as the target, so the dialog can report back
        // here.
        dialog.setTargetFragment(this, 1001);
        dialog.show(getFragmentManager(), "delete");
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click is forwarded only when the host is MainActivity, and the entry is opened by
        // the "cloud_fragment" fragment rather than here.
        CloudEntry entry = adapter.getEntry(position);

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).findFragment("cloud_fragment").
                    openCloud(entry);
        }
    }


    private void showRename(List<ConnectionRequest> connections) {
        if (connections.size() == 0) return;

        // Only the first connection is renamed. Example: with three accounts selected, only the
        // one at the lowest checked position is offered for rename.
        LocationRenameDialog dialog = LocationRenameDialog.newInstance(connections.get(0));
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "rename");
    }

    @Override
    public FileType getViewerType() {
        // Used as the "loc" parameter in the analytics events above.
        return FileType.CLOUD;
    }

    @Override
    public int getItemHash() {
        // A constant 0, unlike CardListFragment, which reads the key from its arguments.
        return 0;
    }

    @Override
    public void onFileDeleted(FileType type, int locationKey) {
        // Passes the deleted type and key on to the "cloud_fragment" fragment. This list is
        // refreshed separately in onDeleteFinished().
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).findFragment("cloud_fragment").
                    onFileCategoryChanged(type, locationKey);
        }
    }

    @Override
    public void onDeleteFinished(int count) {
        // The plural text is picked by count and also filled with it. Example: a count of 0 shows
        // the message and leaves the list as is, while a count of 2 also reloads the accounts.
        String message = getActivity().getResources().
                getQuantityString(R.plurals.msg_deleted_items_plurals, count, count);
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        if (count > 0) {
            setEditMode(false);
        }
    }

    @Override
    public void onRefresh(FileType type, int locationKey) {
        // Type and key are ignored, and any refresh request just reloads the account list.
        setEditMode(false);
    }
};
