/*
 * Lists one folder of a storage location in a ListView and carries out file actions on the
 * entries. onViewCreated builds the list, the bottom action bar and its overflow popup, then
 * onRefresh connects the FileManagerHost in the background (once per host, remembered in
 * connectedHost) before load lists, filters and sorts the folder on a background task whose result
 * replaces entries. A long press or a check tap opens the modal multi-choice action mode; the
 * checked list positions are the selection, and runAction passes them to onMenuItemAction, which
 * starts dialogs, background host jobs or FileTasks. Only one connect or listing task runs at a
 * time, held in loadTask. Many protected hooks that return constants let subclasses switch
 * features off.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatra.infinite.free.R;
import com.manager.smart.FileType;
import com.manager.smart.activity.FileManagerActivity;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.activity.OpenAsActivity;
import com.manager.smart.activity.SearchActivity;
import com.manager.smart.bookmark.Bookmark;
import com.manager.smart.bookmark.BookmarkManager;
import com.manager.smart.command.DeleteCommand;
import com.manager.smart.common.FileContentProvider;
import com.manager.smart.common.IntentFactory;
import com.manager.smart.dialog.CompressFileNameDialog;
import com.manager.smart.dialog.ExtractDialogFragment;
import com.manager.smart.dialog.FileNameInputDialog;
import com.manager.smart.dialog.FilePropertiesDialogFragment;
import com.manager.smart.dialog.FileRenameDialog;
import com.manager.smart.dialog.OpenAsDialog;
import com.manager.smart.exception.StorageException;
import com.manager.smart.file.FileCategory;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.file.FileSorter;
import com.manager.smart.file.LocalFileHost;
import com.manager.smart.file.LocationManager;
import com.manager.smart.helper.BaseAsyncTask;
import com.manager.smart.listener.SafeClickListener;
import com.manager.smart.model.CloudEntry;
import com.manager.smart.operation.BackupOperation;
import com.manager.smart.operation.SelectionManager;
import com.manager.smart.task.DialogHelper;
import com.manager.smart.task.FileTask;
import com.manager.smart.thumbnail.ThumbnailLoader;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.util.PathUtils;
import com.manager.smart.widget.BottomActionBar;
import com.manager.smart.widget.ResultAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Shows one folder of one location (arguments "location", "location_key", "path") through its
 * FileManagerHost. Subclasses narrow it to one kind of screen through the hooks below.
 */
public class CloudBrowseFragment extends BaseFileFragment implements AbsListView.MultiChoiceModeListener {
    public static final String ARG_LOCATION = "location";
    public static final String ARG_LOCATION_KEY = "location_key";
    public static final String ARG_PATH = "path";
    /**
     * Request codes that tell onActivityResult whether a result comes from the folder chooser
     * opened for extraction or from the open-with chooser.
     */
    private static final int REQUEST_EXTRACT_FOLDER = 2001;
    private static final int REQUEST_OPEN = 2002;
    /**
     * createSorter picks index 0 or 2 here, and the sort dialog's item position indexes this array
     * directly, so host_sort_orders must list the same three orders in this order.
     */
    private static final String[] SORT_KEYS = {"NameUp", "DateDown", "SizeDown"};

    // The bar of selection actions, under the three names the subclasses use.
    protected BottomActionBar actionMenu;
    protected BottomActionBar bottomBar;
    protected BottomActionBar actionButtons;
    /**
     * Works on whatever is checked when the button is clicked, not on a selection saved earlier.
     */
    protected View.OnClickListener propertiesListener = new SafeClickListener() {
        @Override
        public void onSafeClick(View v) {
            showProperties(getCheckedEntries());
        }
    };
    /**
     * The clicked view's id is used as the action id, so every button wired to this listener must
     * carry an id that onMenuItemAction handles; the action mode ends only when the action was
     * handled.
     */
    protected View.OnClickListener actionListener = new SafeClickListener() {
        @Override
        public void onSafeClick(View v) {
            runAction(v.getId());
        }
    };
    /**
     * Created in onViewCreated over entries; its positions are the list positions that
     * getCheckedEntries and the click listeners use.
     */
    protected ResultAdapter listAdapter;

    /**
     * Backing list of the adapter; replaced only in load's onPostExecute on the main thread, so
     * list positions and indexes here always agree.
     */
    private final List<FileEntry> entries = new ArrayList<>();
    private ListView listView;
    private TextView emptyView;
    private View progressView;
    private SwipeRefreshLayout refreshLayout;
    private PopupMenu bottomActionMenu;
    private FileManagerHost host;
    /**
     * Host whose init() last succeeded; while it equals getOperator(), onRefresh lists directly
     * and skips the connect step.
     */
    private FileManagerHost connectedHost;
    private String path;
    private FileSorter sorter;
    /**
     * The running connect or listing task; while it is non-null, showMessage keeps the progress
     * spinner shown, and startTask cancels it before starting another.
     */
    private BaseAsyncTask<Void, Void, ?> loadTask;
    private MainActivity launcher;
    /**
     * The file that openAs acts on; set when a file is tapped and by the Open as action, and read
     * later when the Open as dialog reports a type.
     */
    private FileEntry openAsEntry;
    /** The show-hidden-files setting of the last listing; null before the first. */
    private Boolean listedHidden;
    /**
     * Kept between extractArchive and the destination callback or chooser result, which come back
     * later; startExtract reads both, and a null extractPaths means the whole archive.
     */
    private String extractArchivePath;
    private List<String> extractPaths;
    /**
     * True while onItemCheckedStateChanged unchecks other rows itself, so the callbacks those
     * uncheckings fire return at once.
     */
    private boolean selectionChanging;

    /**
     * Builds the arguments that getCategory, getItemHash and onViewCreated read; a missing type
     * later counts as LOCAL and a missing key as 0.
     */
    public static Bundle createArguments(FileType type, int key, String path) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_LOCATION, type);
        args.putInt(ARG_LOCATION_KEY, key);
        args.putString(ARG_PATH, path);
        return args;
    }

    /** For a fragment that is not shown (MainActivity.findFragment): it opens locations through this activity. */
    public void setLauncher(MainActivity activity) {
        launcher = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A path already set through setPath wins; after that saved state wins over the arguments.
        // When saved state exists but holds no path, the arguments are not read and browsing
        // starts at the root.
        if (path == null && savedInstanceState != null) {
            path = savedInstanceState.getString(ARG_PATH);
        } else if (path == null && getArguments() != null && getViewerType() != FileType.ARCHIVE_VIEWER) {
            // An archive viewer's "path" names the archive itself; it opens at the archive's root.
            path = getArguments().getString(ARG_PATH);
        }
        listView = (ListView) view.findViewById(R.id.list);
        emptyView = (TextView) view.findViewById(R.id.browse_empty);
        progressView = view.findViewById(R.id.progress_spinner);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.listview_swipe_refresh_layout);
        // Pull-to-refresh runs a forced refresh and is enabled only when the subclass asks for it.
        refreshLayout.setEnabled(isPullToRefresh());
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CloudBrowseFragment.this.onRefresh(true);
            }
        });

        // The host may be null, and then the adapter gets no thumbnail loader; in that case
        // onRefresh later shows the loading error.
        FileManagerHost operator = getOperator();
        listAdapter = new ResultAdapter(getActivity(), entries, operator, operator == null ? null : new ThumbnailLoader(getActivity(), operator),
                isListEnabled() ? ResultAdapter.MODE_DETAILS : ResultAdapter.MODE_LIST,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The check control's tag is read as the list position, so a tap on it
                        // toggles the row instead of opening the entry.
                        toggleChecked((Integer) v.getTag());
                    }
                }, false);
        listView.setAdapter(listAdapter);
        listView.setFastScrollEnabled(isSwipeable());
        listView.setOnItemClickListener(getItemClickListener());
        // Taken once here, so the subclass's long-press listener is fixed when the view is
        // created.
        AdapterView.OnItemClickListener longListener = getItemLongClickListener();
        // In the modal choice mode the list starts a selection on a long press itself.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                longListener.onItemClick(parent, v, position, id);
                return true;
            }
        });
        // The fragment itself receives the action mode callbacks below, and each checked-state
        // change of a row reaches onItemCheckedStateChanged.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);

        // All three fields point to one bar. setupBottomBar runs before the More item is added and
        // before bottomActionMenu exists, so overrides must not use getBottomActionMenu there.
        actionMenu = new BottomActionBar(getActivity(), view.findViewById(R.id.bottom_action_bar));
        bottomBar = actionMenu;
        actionButtons = actionMenu;
        setupBottomBar(view);
        // More opens its popup only when at least one popup item is visible;
        // onItemCheckedStateChanged also hides the button itself in that case.
        View more = actionMenu.addItem(R.id.bottom_action_more, R.string.menu_more, R.drawable.host_ic_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasVisibleItems(bottomActionMenu.getMenu())) {
                    bottomActionMenu.show();
                }
            }
        });
        // The popup is anchored to the More button and nothing is inflated into it here; its items
        // go through runAction just like the bar's buttons.
        bottomActionMenu = new PopupMenu(getActivity(), more);
        bottomActionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return runAction(item.getItemId());
            }
        });

        View addButton = view.findViewById(R.id.browse_add);
        // The floating add button needs both the subclass hook and a writable host.
        addButton.setVisibility(hasAddButton() && isModifiable() ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewDialog();
            }
        });
        setHasOptionsMenu(true);
        // The first load happens here; onRefresh does nothing until listView has been set just
        // above.
        onRefresh(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateChrome();
        // The show-hidden-files setting may have changed in the settings screen.
        if (listedHidden != null && listedHidden != showsHidden()) {
            onConnected();
        }
    }

    private boolean showsHidden() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext())
                .getBoolean(SettingsFragment.KEY_SHOW_HIDDEN_FILES, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateChrome();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The field is saved and may be null, which on restore means the location's root.
        outState.putString(ARG_PATH, path);
    }

    @Override
    public void onDestroyView() {
        // Cancels any running connect or listing task; a result that still arrives is dropped
        // because listView is then null.
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        // With listView null, onRefresh, toggleChecked and getCheckedEntries do nothing until the
        // view is created again.
        listView = null;
        super.onDestroyView();
    }

    public FileType getCategory() {
        // Falls back to LOCAL when there are no arguments or no location type in them.
        FileType type = getArguments() == null ? null : (FileType) getArguments().getSerializable(ARG_LOCATION);
        return type != null ? type : FileType.LOCAL;
    }

    @Override
    public FileType getViewerType() {
        return getCategory();
    }

    @Override
    public int getItemHash() {
        // The location key that tells apart several locations of one type; 0 when absent.
        return getArguments() == null ? 0 : getArguments().getInt(ARG_LOCATION_KEY, 0);
    }

    public FileManagerHost getOperator() {
        // Resolved from getOperation() on first use and cached; a null result is not cached, so
        // the lookup is tried again on the next call.
        if (host == null) {
            host = LocationManager.getHost(getOperation());
        }
        return host;
    }

    private String getRootPath() {
        FileManagerHost operator = getOperator();
        String root = operator != null ? operator.getRootPath() : null;
        // Falls back to "/" when there is no host or the host reports no root.
        return root != null ? root : "/";
    }

    @Override
    public String getPath() {
        // A null path means the location's root.
        return path != null ? path : getRootPath();
    }

    @Override
    public void setPath(String newPath) {
        // Always relists; the result of an older listing still running is dropped, because its
        // folder no longer equals getPath().
        path = newPath;
        onRefresh(false);
    }

    private boolean isAtRoot() {
        // Both sides go through PathUtils.normalizePath, so any two spellings it maps to one form
        // both count as the root.
        return PathUtils.normalizePath(getPath()).equals(PathUtils.normalizePath(getRootPath()));
    }

    @Override
    protected String getTitle() {
        // At the root the title is the location's label; elsewhere it is the last name in the
        // current path.
        return isAtRoot() ? getViewerType().getLabel(getActivity()) : PathUtils.getFileName(getPath());
    }

    /**
     * updateChrome takes the title from here, so a subclass can keep one title for every folder.
     */
    protected String getRootTitle() {
        return getTitle();
    }

    protected boolean hasPathBar() {
        return true;
    }

    public boolean allowsNavigation() {
        return true;
    }

    protected boolean isCollapsible() {
        return true;
    }

    protected boolean showsSelectAll() {
        return true;
    }

    public boolean isEditable() {
        // False when no host is available, which also hides the move, rename and delete actions
        // and the add button.
        FileManagerHost operator = getOperator();
        return operator != null && operator.isWritable();
    }

    @Override
    public boolean isModifiable() {
        return isEditable();
    }

    protected boolean isSortable() {
        return true;
    }

    protected boolean hasFilter() {
        return true;
    }

    protected boolean supportsSearch() {
        // Search follows the filter hook unless a subclass overrides it separately.
        return hasFilter();
    }

    public boolean isMultiSelect() {
        return true;
    }

    protected boolean isSelectionAllowed() {
        return true;
    }

    protected boolean isCreateFolderAllowed() {
        return true;
    }

    protected boolean hasAddButton() {
        return true;
    }

    protected boolean hasRenameOption() {
        return true;
    }

    protected boolean keepsSelection() {
        // With false, every refresh ends the running selection first.
        return false;
    }

    protected boolean isListEnabled() {
        // True selects the adapter's details mode, false its list mode.
        return false;
    }

    protected boolean isPullToRefresh() {
        return false;
    }

    protected boolean isSwipeable() {
        // Read only in onViewCreated, where it turns the list's fast scroll on or off.
        return false;
    }

    public boolean isUploadAllowed() {
        // onPaste refuses to paste into this folder when this returns false.
        return true;
    }

    protected boolean hasFooter() {
        return false;
    }

    protected boolean showsStorageInfo() {
        return false;
    }

    /**
     * Called lazily by load only while no order has been picked. Example: LARGE_FILES gives
     * SORT_KEYS[2], "SizeDown"; every other type gives "NameUp". An order picked in the sort
     * dialog stays for the life of the fragment.
     */
    protected FileSorter createSorter(Context context) {
        // The large files are listed largest first.
        return FileSorter.forKey(SORT_KEYS[getCategory() == FileType.LARGE_FILES ? 2 : 0]);
    }

    protected void setupOptions(View view) {
        // Copy and share stay visible on every host; move, rename and delete are hidden below when
        // the host is not writable.
        actionMenu.addItem(R.id.action_copy, R.string.host_copy, R.drawable.host_ic_copy, actionListener);
        actionMenu.addItem(R.id.action_move, R.string.host_move, R.drawable.host_ic_move, actionListener);
        actionMenu.addItem(R.id.action_rename, R.string.menu_rename, R.drawable.ic_rename, actionListener);
        actionMenu.addItem(R.id.action_share, R.string.host_share, R.drawable.host_ic_share, actionListener);
        actionMenu.addItem(R.id.action_delete, R.string.menu_delete, R.drawable.ic_delete, actionListener);
        boolean modifiable = isModifiable();
        actionMenu.setButtonVisible(R.id.action_move, modifiable);
        actionMenu.setButtonVisible(R.id.action_rename, modifiable && hasRenameOption());
        actionMenu.setButtonVisible(R.id.action_delete, modifiable);
    }

    protected void setupBottomBar(View view) {
        setupOptions(view);
    }

    protected AdapterView.OnItemClickListener getItemListener() {
        // The default long-press action: toggles the row's check, which opens the action mode when
        // none is running.
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleChecked(position);
            }
        };
    }

    protected AdapterView.OnItemClickListener createItemListener() {
        return getItemListener();
    }

    /**
     * A plain tap opens the entry; a null entry from the adapter is ignored.
     */
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileEntry entry = listAdapter.getEntry(position);
                if (entry != null) {
                    openItem(entry);
                }
            }
        };
    }

    protected AdapterView.OnItemClickListener getItemLongClickListener() {
        return getItemListener();
    }

    private void toggleChecked(int position) {
        if (listView != null && position >= 0 && position < entries.size()) {
            // Out-of-range positions are ignored. In the modal choice mode, checking a row while
            // no action mode runs starts one, and unchecking the last row ends it.
            listView.setItemChecked(position, !listView.isItemChecked(position));
        }
    }

    protected ActionMode getToolbar() {
        return getActionMode();
    }

    protected PopupMenu getBottomActionMenu() {
        return bottomActionMenu;
    }

    protected List<FileEntry> getCheckedEntries() {
        // Walks every position, so the result keeps list order; the list is empty when there is no
        // view.
        List<FileEntry> checked = new ArrayList<>();
        for (int i = 0; listView != null && i < entries.size(); i++) {
            if (listView.isItemChecked(i)) {
                checked.add(entries.get(i));
            }
        }
        return checked;
    }

    protected void onItemSelected(FileEntry entry) {
        // Used when exactly one entry is checked: rename needs a writable host and the hook, Open
        // as needs a file, extract needs a .zip file, bookmark needs a folder, and compress needs
        // a writable host.
        showSelectionItems(isModifiable() && hasRenameOption(), !entry.isDirectory(), isZip(entry),
                entry.isDirectory(), isModifiable());
    }

    protected void removeArchiveMenuItems(FileEntry entry) {
        // Subclasses override this to change the single-item menu; by default it is the same as
        // onItemSelected.
        onItemSelected(entry);
    }

    protected void onItemsDeselected(List<FileEntry> list) {
        // Used for zero or several checked entries: only compress can stay, and it needs a
        // writable host and a non-empty list.
        showSelectionItems(false, false, false, false, isModifiable() && !list.isEmpty());
    }

    private void showSelectionItems(boolean rename, boolean openAs, boolean extract, boolean bookmark, boolean compress) {
        // Rename is a button of the bottom bar, while the others are items of the action mode's
        // menu; setVisible skips them when no action mode exists yet.
        actionMenu.setButtonVisible(R.id.action_rename, rename);
        Menu menu = getActionMode() != null ? getActionMode().getMenu() : null;
        setVisible(menu, R.id.menu_open_as, openAs);
        setVisible(menu, R.id.menu_extract, extract);
        setVisible(menu, R.id.menu_bookmark, bookmark);
        setVisible(menu, R.id.menu_compress, compress);
    }

    protected void onItemsChanged(List<FileEntry> list) {
        // The chain updateActions, then onItemsChanged, then onItemsDeselected lets a subclass
        // hook in at any level.
        onItemsDeselected(list);
    }

    protected void updateActions(List<FileEntry> list) {
        onItemsChanged(list);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // When SelectionManager still holds items from a copy or move, cancelPaste(false) runs
        // before the selection takes over the bottom area.
        if (SelectionManager.getInstance().hasItems()) {
            cancelPaste(false);
        }
        onActionModeCreated(mode, menu, R.menu.browse_selection);
        setVisible(menu, R.id.menu_select_all, showsSelectAll() && isMultiSelect());
        // Navigation is hidden only while selecting; onDestroyActionMode shows it again.
        getActivityHost().hideNavigation();
        // The bar is reset before it is shown; per-selection visibility is applied later in
        // onItemCheckedStateChanged.
        actionMenu.resetItems();
        actionMenu.show();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns false because the menu is not changed here; visibility is updated directly as
        // the checks change.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.menu_select_all) {
            // A toggle: when every row is checked, all are cleared, which ends the action mode;
            // otherwise all are checked. Example: 3 of 5 checked gives 5 of 5, and 5 of 5 gives
            // none.
            boolean all = getCheckedEntries().size() == entries.size();
            for (int i = 0; i < entries.size(); i++) {
                listView.setItemChecked(i, !all);
            }
            return true;
        }
        return runAction(item.getItemId());
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Also runs when the activity is being torn down, which is why the steps that need the
        // activity are guarded.
        clearActionMode();
        actionMenu.setVisibility(View.GONE);
        if (getActivity() != null) {
            getActivityHost().showNavigation();
            updateBottomMenu();
        }
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        if (selectionChanging) {
            return;
        }
        // In single-select mode a new check clears every other row, so at most one stays checked;
        // the uncheck callbacks this fires return early on selectionChanging.
        if (checked && !isMultiSelect()) {
            selectionChanging = true;
            for (int i = 0; i < entries.size(); i++) {
                if (i != position) {
                    listView.setItemChecked(i, false);
                }
            }
            selectionChanging = false;
        }
        List<FileEntry> list = getCheckedEntries();
        // Title shows checked versus total, e.g. 2 of 14.
        mode.setTitle(getString(R.string.host_selected_count, list.size(), entries.size()));
        // Exactly one checked entry gets the per-item menu through removeArchiveMenuItems; zero or
        // several get the general one.
        if (list.size() == 1) {
            removeArchiveMenuItems(list.get(0));
        } else {
            updateActions(list);
        }
        actionMenu.setButtonVisible(R.id.bottom_action_more, hasVisibleItems(bottomActionMenu.getMenu()));
    }

    private boolean runAction(int id) {
        // Always acts on the rows checked right now; unhandled ids return false and leave the
        // selection as it is.
        boolean handled = handleActionItem(id, getCheckedEntries(), true);
        if (handled) {
            finishActionMode();
        }
        return handled;
    }

    protected boolean handleActionItem(int action, List<FileEntry> selection, boolean countable) {
        return onMenuItemAction(action, selection, countable);
    }

    protected boolean onMenuItemAction(int action, List<FileEntry> selection, boolean countable) {
        // An empty selection handles nothing, so runAction keeps the action mode open.
        if (selection.isEmpty()) {
            return false;
        }
        FileEntry first = selection.get(0);
        if (action == R.id.action_copy || action == R.id.action_move) {
            // Copy and move only record the items, their source host and the move flag in the
            // shared SelectionManager; onPaste in the target folder does the work later.
            SelectionManager.getInstance().setItems(getOperator(), selection, action == R.id.action_move);
            updateBottomMenu();
        } else if (action == R.id.action_rename) {
            showRename(first);
        } else if (action == R.id.action_delete || action == R.id.action_delete_permanently) {
            // The same confirmation serves both delete actions; only the permanent flag differs.
            DialogHelper.showDeleteConfirm(this, getOperator(), selection, DeleteCommand.PURPOSE_DELETE,
                    action == R.id.action_delete_permanently, 0, 0, null);
        } else if (action == R.id.action_restore) {
            // Restore runs as a FileTask through runTask and does not remove originals.
            runTask(FileTask.restore(selection), false);
        } else if (action == R.id.action_share || action == R.id.menu_share) {
            share(selection);
        } else if (action == R.id.action_properties) {
            showProperties(selection);
        } else if (action == R.id.menu_compress) {
            showCompress(selection);
        } else if (action == R.id.menu_extract) {
            // The menu's extract always takes the whole archive of the first entry.
            extractArchive(first.getPath(), null);
        } else if (action == R.id.menu_open_as) {
            // Remembered before the dialog opens, because the chosen type comes back later through
            // openAs.
            openAsEntry = first;
            OpenAsDialog dialog = new OpenAsDialog();
            dialog.setArguments(new Bundle());
            showDialog(dialog, "open_as", true);
        } else if (action == R.id.menu_bookmark) {
            addBookmark(first.getPath());
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browse_options, menu);
        setupOptionsMenu(menu);
    }

    protected void setupOptionsMenu(Menu menu) {
        MenuItem search = menu.findItem(R.id.menu_search);
        // Only a submitted query starts a search; returning false on text changes leaves typing to
        // the SearchView.
        if (search != null && search.getActionView() instanceof SearchView) {
            ((SearchView) search.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    startSearch(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The options follow the hooks each time the menu is prepared.
        setVisible(menu, R.id.menu_search, supportsSearch());
        setVisible(menu, R.id.menu_new, isModifiable() && isCreateFolderAllowed());
        setVisible(menu, R.id.menu_sort, isSortable());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_new) {
            showNewDialog();
        } else if (id == R.id.menu_sort) {
            // The picked position indexes SORT_KEYS; the new order applies on the relist that
            // follows and stays until changed.
            new AlertDialog.Builder(getActivity()).setTitle(R.string.host_sort).setItems(R.array.host_sort_orders, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    sorter = FileSorter.forKey(SORT_KEYS[which]);
                    onRefresh(false);
                }
            }).show();
        } else if (id == R.id.menu_bookmark) {
            // Bookmarks the folder being shown, not a checked entry.
            addBookmark(getPath());
        } else if (id == R.id.menu_refresh) {
            onRefresh(true);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void refresh() {
        onRefresh(false);
    }

    public void onRefresh(boolean forced) {
        // Steps: no view means nothing happens; no host shows the loading error; a connected host
        // is listed directly; otherwise init() runs in the background first and the listing
        // follows on success.
        if (listView == null) {
            return;
        }
        // Reloading ends the selection unless the subclass keeps it.
        if (!keepsSelection()) {
            finishActionMode();
        }
        FileManagerHost operator = getOperator();
        if (operator == null) {
            showMessage(getString(R.string.error_loading));
        } else if (operator == connectedHost) {
            load(operator);
        } else {
            startTask(hostTask(operator, new HostJob() {
                @Override
                public void run(FileManagerHost host) throws Exception {
                    host.init();
                }
            }, new Consumer<String>() {
                @Override
                public void accept(String error) {
                    // loadTask is cleared first so that showMessage hides the spinner on failure
                    // and the following load has nothing to cancel.
                    loadTask = null;
                    // Only success is remembered, so after a failure the next refresh tries init()
                    // again.
                    connectedHost = error == null ? operator : null;
                    onConnectResult(error == null, error);
                }
            }));
        }
    }

    protected void onConnectResult(boolean connected, Object error) {
        if (connected) {
            onConnected();
        } else if (isAdded()) {
            showMessage((String) error);
        }
    }

    protected void onConnected() {
        // Also used by onResume to relist with a changed hidden-files setting, without connecting
        // again.
        if (getOperator() != null && listView != null) {
            load(getOperator());
        }
    }

    private void load(FileManagerHost operator) {
        // The folder is captured now, and the result is applied only if getPath() still equals it
        // when the listing ends.
        String folder = getPath();
        if (sorter == null) {
            sorter = createSorter(getAppContext());
        }
        // The order and the hidden flag are copied so the background thread uses the values of
        // this moment even if they change meanwhile.
        FileSorter order = sorter;
        boolean showHidden = showsHidden();
        listedHidden = showHidden;
        startTask(new BaseAsyncTask<Void, Void, List<FileEntry>>(BaseAsyncTask.Priority.HIGHER) {
            private String error;

            @Override
            protected List<FileEntry> doInBackground(Void... params) {
                try {
                    List<FileEntry> list = new ArrayList<>();
                    // Hidden entries are skipped unless the setting shows them.
                    for (FileEntry entry : operator.list(folder)) {
                        if (showHidden || !entry.isHidden()) {
                            list.add(entry);
                        }
                    }
                    Collections.sort(list, order);
                    return list;
                } catch (StorageException | RuntimeException e) {
                    error = message(e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<FileEntry> list) {
                loadTask = null;
                // A listing that ends after the view is gone or after navigation elsewhere is
                // dropped, leaving entries unchanged.
                if (listView == null || !folder.equals(getPath())) {
                    return;
                }
                // On failure entries is cleared too, so the list is empty under the error text.
                entries.clear();
                if (list != null) {
                    entries.addAll(list);
                }
                listAdapter.notifyDataSetChanged();
                // Example: a null list shows the error, an empty list shows the empty-folder text,
                // and any entries hide the text.
                showMessage(list == null ? error : list.isEmpty() ? getString(R.string.host_empty_folder) : null);
                updateChrome();
            }
        });
    }

    private void startTask(BaseAsyncTask<Void, Void, ?> task) {
        if (loadTask != null) {
            loadTask.cancel();
        }
        // loadTask is set before showMessage(null), so that call leaves the spinner on.
        loadTask = task;
        showMessage(null);
        progressView.setVisibility(View.VISIBLE);
        task.execute();
    }

    private void showMessage(String message) {
        // The spinner and refresh indicator stop only when no task is running; a null message
        // hides the text view.
        if (progressView != null && loadTask == null) {
            progressView.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
        }
        if (emptyView != null) {
            emptyView.setText(message);
            emptyView.setVisibility(message == null ? View.GONE : View.VISIBLE);
        }
    }

    private void updateChrome() {
        // Only the fragment that the activity reports as current may change the shared title and
        // path bar.
        if (getActivity() == null || getActivityHost().getCurrentFragment() != this) {
            return;
        }
        setTitle(getRootTitle());
        if (!hasPathBar()) {
            getActivityHost().setPathText(null, null);
            return;
        }
        // Example: root /r and current /r/a/b/c/d give relative /a/b/c/d, which splits into 5
        // parts with an empty first, so a collapsible bar shows /…/c/d after the label. At the
        // root, relative is empty and only the label shows; a path outside the root is shown
        // whole.
        String root = PathUtils.normalizePath(getRootPath());
        String current = PathUtils.normalizePath(getPath());
        String relative = current.startsWith(root) ? current.substring(root.length()) : current;
        // Puts back the leading slash that the cut removes when the root ends in one, e.g. root /
        // and current /a give a, shown as /a.
        if (!relative.isEmpty() && !relative.startsWith("/")) {
            relative = "/" + relative;
        }
        String[] parts = relative.split("/");
        if (isCollapsible() && parts.length > 4) {
            relative = "/\u2026/" + parts[parts.length - 2] + "/" + parts[parts.length - 1];
        }
        // With navigation off, the path bar gets no click listener; otherwise a click goes one
        // level up, and does nothing at the root.
        getActivityHost().setPathText(getViewerType().getLabel(getActivity()) + relative, !allowsNavigation() ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAtRoot()) {
                    setPath(PathUtils.getParent(getPath()));
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Back first ends a selection, then goes one level up; false at the root leaves the key to
        // the activity.
        if (isActionModeActive()) {
            finishActionMode();
            return true;
        }
        if (listView != null && !isAtRoot()) {
            setPath(PathUtils.getParent(getPath()));
            return true;
        }
        return false;
    }

    @Override
    public void setEditMode(boolean editMode) {
        // Leaving edit mode ends the selection; entering it does nothing here.
        if (!editMode) {
            finishActionMode();
        }
    }

    private static boolean isZip(FileEntry entry) {
        // Decided by name alone, ignoring case, and never true for a folder.
        return !entry.isDirectory() && entry.getName().toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    protected void openItem(FileEntry entry) {
        // Folders open in place. A .zip on a LocalFileHost opens in a new archive viewer whose key
        // is the path's hashCode. Every other file, including a .zip on another host, goes through
        // openFile.
        if (entry.isDirectory()) {
            setPath(entry.getPath());
        } else if (isZip(entry) && getOperator() instanceof LocalFileHost && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openLocation(FileType.ARCHIVE_VIEWER, entry.getPath().hashCode(), entry.getPath());
        } else {
            openAsEntry = entry;
            openFile(entry, null, false);
        }
    }

    public void openAs(FileCategory category, boolean showChooser) {
        // Does nothing until an entry has been remembered by a tap or the Open as action.
        if (openAsEntry != null) {
            openFile(openAsEntry, category.getMimePattern(), showChooser);
        }
    }

    private void openFile(FileEntry entry, String mimeType, boolean chooser) {
        // Local files are viewed in place; files on other hosts are first copied into the cache
        // and viewed from the copy.
        FileManagerHost operator = getOperator();
        if (operator instanceof LocalFileHost) {
            view(entry, mimeType, chooser);
            return;
        }
        File dir = getActivity().getExternalCacheDir() != null ? getActivity().getExternalCacheDir() : getActivity().getCacheDir();
        // The copy goes into an "open" folder of the external cache, or of the internal cache when
        // there is none, under the entry's own name, so opening a second file with the same name
        // overwrites the first copy.
        File copy = new File(new File(dir, "open"), entry.getName());
        new BaseAsyncTask<Void, Void, Boolean>(BaseAsyncTask.Priority.HIGHER) {
            @Override
            protected Boolean doInBackground(Void... params) {
                copy.getParentFile().mkdirs();
                try (InputStream in = operator.openInputStream(entry); OutputStream out = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[64 * 1024];
                    // Copies in 64 KiB chunks until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    return true;
                } catch (StorageException | IOException e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // The copy is shown only while the fragment is attached; the failure toast uses
                // the application context so it still works after detaching.
                if (getActivity() != null && ok) {
                    FileEntry local = FileEntry.fromFile(copy);
                    view(local, mimeType, chooser);
                } else if (!ok) {
                    toast(getAppContext().getString(R.string.error_file_load));
                }
            }
        }.execute();
    }

    /** A tap (no type given) goes through the chooser, which also offers this app's Open as. */
    private void view(FileEntry entry, String mimeType, boolean chooser) {
        // With a given type, IntentFactory opens the file directly, through a chooser only when
        // asked.
        if (mimeType != null) {
            IntentFactory.openFile(getActivity(), entry, mimeType, chooser);
            return;
        }
        Intent intent = Intent.createChooser(IntentFactory.createView(entry, entry.getMimeType()), entry.getName());
        // Adds this app's OpenAsActivity as an extra chooser entry; its result comes back under
        // REQUEST_OPEN and is handled in onActivityResult.
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(getActivity(), OpenAsActivity.class)});
        try {
            // When no activity can handle the intent, the failure is reported as a toast.
            startActivityForResult(intent, REQUEST_OPEN);
        } catch (RuntimeException e) {
            toast(getString(R.string.no_application));
        }
    }

    private void share(List<FileEntry> selection) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (FileEntry entry : selection) {
            // Folders are left out, and the remaining files go as content URIs from
            // FileContentProvider.
            if (!entry.isDirectory()) {
                uris.add(FileContentProvider.uriFor(entry.getPath()));
            }
        }
        // Sharing is refused when no files remain or the host is not local.
        if (uris.isEmpty() || !(getOperator() instanceof LocalFileHost)) {
            toast(getString(R.string.host_not_allowed_here));
            return;
        }
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        // Lets the receiving app read the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType(selection.size() == 1 ? selection.get(0).getMimeType() : "*/*");
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.host_share)));
        } catch (RuntimeException e) {
            toast(getString(R.string.no_application));
        }
    }

    private void startSearch(String query) {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        // The search screen gets the location type, its key and the current folder as the root to
        // search under.
        intent.putExtra("LOCATION", getViewerType());
        intent.putExtra("LOCATION_KEY", getItemHash());
        intent.putExtra("ROOT", getPath());
        intent.putExtra("query", query);
        startActivity(intent);
    }

    public void openCloud(CloudEntry entry) {
        openEntry(entry);
    }

    public void openEntry(CloudEntry entry) {
        // Uses the hosting MainActivity, or the one given by setLauncher when the fragment is not
        // shown; with neither, nothing happens.
        MainActivity main = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : launcher;
        ConnectionRequest request = entry.getConnection();
        if (main != null) {
            // Opens the entry's connection at its root, since the path is null.
            main.openLocation(request.getType(), request.getKey(), null);
        }
    }

    public void onFileCategoryChanged(FileType type, int key) {
        forwardAction(type, key);
    }

    public void forwardAction(FileType type, int key) {
        // Closes only when the removed location is this fragment's type and key and the fragment
        // is the current one.
        if (getActivity() != null && getViewerType() == type && getItemHash() == key
                && getActivityHost().getCurrentFragment() == this) {
            finishWithAction("location_removed");
        }
    }

    private void runTask(FileTask task, boolean removeOriginal) {
        // Wraps the task in a BackupOperation and passes it to onOperationChanged with the flag
        // that says whether originals are removed.
        onOperationChanged(new BackupOperation(task, null), removeOriginal);
    }

    @Override
    public void onPaste() {
        SelectionManager selection = SelectionManager.getInstance();
        // On refusal the items stay in SelectionManager, so they can still be pasted somewhere
        // else.
        if (!isUploadAllowed() || !isModifiable()) {
            toast(getString(R.string.host_not_allowed_here));
            return;
        }
        // The cut flag and the items are read into the task before clear() empties the shared
        // selection; reversing the order would paste nothing.
        boolean cut = selection.isCut();
        FileTask task = FileTask.copy(selection.getSource(), selection.getItems(), getOperator(), getPath(), cut);
        selection.clear();
        runTask(task, cut);
        updateBottomMenu();
    }

    @Override
    public void onSecondaryClick() {
        FileManagerActivity activity = getActivityHost();
        if (!isSelectionAllowed() || !isModifiable()) {
            toast(getString(R.string.host_not_allowed_here));
        } else if (activity.getPickRequest().getMode() == FileManagerActivity.PickRequest.CHOOSE_FOLDER) {
            // The result carries the location type, key and current folder.
            activity.setResult(Activity.RESULT_OK,
                    IntentFactory.putLocation(new Intent(), getViewerType(), getItemHash(), getPath()));
            activity.finish();
        } else {
            SelectionManager selection = SelectionManager.getInstance();
            if (selection.hasSharedItems()) {
                // Items shared into the app are saved into the current folder, then cleared so
                // they are not saved twice.
                runTask(FileTask.saveShared(selection.getSharedItems(), getOperator(), getPath()), false);
                selection.clearSharedItems();
            }
            // The screen stays for the progress and goes on as a plain browser, also when re-created.
            activity.getIntent().setAction(null);
            // With pick mode set to NONE, the next setupBottomMenu and updateBottomMenu show the
            // plain browser's bottom menu.
            activity.setPickRequest(new FileManagerActivity.PickRequest(FileManagerActivity.PickRequest.NONE));
            setupBottomMenu();
            updateBottomMenu();
        }
    }

    @Override
    public void updateBottomMenu() {
        super.updateBottomMenu();
        // The select button is enabled only while a pick request is active and this fragment is
        // current.
        if (getActivity() != null && getActivityHost().getPickRequest().isActive() && getActivityHost().getCurrentFragment() == this) {
            getActivityHost().getBottomMenu().findViewById(R.id.bottom_menu_select)
                    .setEnabled(isSelectionAllowed() && isModifiable());
        }
    }

    private boolean isNameTaken(String name) {
        // Checks only the loaded listing, ignoring case: Photos clashes with photos.
        for (FileEntry entry : entries) {
            if (entry.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Work that runs against a host on a background thread and may throw anything.
     */
    private interface HostJob {
        void run(FileManagerHost host) throws Exception;
    }

    /** Runs the job in the background, then hands on its error message (null when it went well). */
    private static BaseAsyncTask<Void, Void, String> hostTask(FileManagerHost operator, HostJob job,
                                                             Consumer<String> after) {
        // Not started here: onRefresh passes it to startTask, and runHostJob executes it itself.
        return new BaseAsyncTask<Void, Void, String>(BaseAsyncTask.Priority.HIGHER) {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    job.run(operator);
                    return null;
                } catch (Exception e) {
                    // Any exception becomes its message, so the callback learns only the text.
                    return message(e);
                }
            }

            @Override
            protected void onPostExecute(String error) {
                after.accept(error);
            }
        };
    }

    private void runHostJob(FileManagerHost operator, HostJob job, Runnable after) {
        // Errors become a toast, and after always runs, so the list is refreshed even when the job
        // failed. These jobs are not tracked in loadTask and neither cancel nor get cancelled by
        // listings.
        hostTask(operator, job, new Consumer<String>() {
            @Override
            public void accept(String error) {
                if (error != null) {
                    toast(error);
                }
                after.run();
            }
        }).execute();
    }

    private static String message(Exception e) {
        // Falls back to toString() when the exception has no message.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private void showNewDialog() {
        CharSequence[] kinds = {getString(R.string.host_folder), getString(R.string.host_file)};
        new AlertDialog.Builder(getActivity()).setTitle(R.string.menu_new).setItems(kinds, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Item 0 of the dialog is a folder and item 1 a file; the folder is captured now,
                // so navigating before the name is entered does not change where it is created.
                boolean directory = which == 0;
                String folder = getPath();
                FileNameInputDialog dialog = new FileNameInputDialog();
                Bundle args = new Bundle();
                args.putBoolean("isDirectory", directory);
                dialog.setArguments(args);
                dialog.setCallback(new FileNameInputDialog.NameCallback() {
                    @Override
                    public boolean onNameSubmitted(String name) {
                        // A name matching a listed entry, ignoring case, is refused with false;
                        // true is returned once the job has started, before it finishes.
                        if (isNameTaken(name)) {
                            return false;
                        }
                        runHostJob(getOperator(), new HostJob() {
                            @Override
                            public void run(FileManagerHost h) throws Exception {
                                if (directory) {
                                    h.createDirectory(folder, name);
                                } else {
                                    h.createFile(folder, name);
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                onRefresh(false);
                            }
                        });
                        return true;
                    }
                });
                showDialog(dialog, "new_name", false);
            }
        }).show();
    }

    private void showRename(FileEntry entry) {
        FileRenameDialog dialog = FileRenameDialog.newInstance(getViewerType(), entry);
        dialog.setValidator(new FileRenameDialog.NameValidator() {
            @Override
            public boolean validateName(String name) {
                // An unchanged name is accepted with no job. A change of case only, such as a.txt
                // to A.txt, passes the clash check because it matches the entry itself.
                if (name.equals(entry.getName())) {
                    return true;
                }
                if (isNameTaken(name) && !name.equalsIgnoreCase(entry.getName())) {
                    return false;
                }
                runHostJob(getOperator(), new HostJob() {
                    @Override
                    public void run(FileManagerHost h) throws Exception {
                        h.rename(entry, name);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        onRefresh(false);
                    }
                });
                return true;
            }
        });
        showDialog(dialog, "rename", false);
    }

    private void showProperties(List<FileEntry> selection) {
        if (!selection.isEmpty() && getActivity() != null) {
            FilePropertiesDialogFragment dialog = new FilePropertiesDialogFragment();
            dialog.setFiles(getActivity(), getOperator(), selection);
            showDialog(dialog, "properties", false);
        }
    }

    private void showCompress(List<FileEntry> selection) {
        // Example: one selected report.pdf suggests report.zip; several entries take the current
        // folder's name, or the location label at the root.
        String name = selection.size() == 1 ? PathUtils.removeExtension(selection.get(0).getName())
                : isAtRoot() ? getViewerType().getLabel(getActivity()) : PathUtils.getFileName(getPath());
        CompressFileNameDialog dialog = CompressFileNameDialog.newInstance(name + ".zip");
        // Captured now, so the archive goes into the folder where the dialog was opened.
        String folder = getPath();
        dialog.setCallback(new CompressFileNameDialog.NameCallback() {
            @Override
            public void onNameEntered(String zipName) {
                // A .zip ending is kept whatever its case, e.g. Backup.ZIP stays and backup
                // becomes backup.zip.
                String file = zipName.toLowerCase(Locale.ROOT).endsWith(".zip") ? zipName : zipName + ".zip";
                runTask(FileTask.compress(getOperator(), selection, folder, file), false);
            }
        });
        showDialog(dialog, "compress", false);
    }

    private void addBookmark(String folder) {
        // The toast appears only when BookmarkManager.add reports that the bookmark was added.
        if (getActivity() != null && BookmarkManager.add(getActivity(), Bookmark.create(getActivity(), getOperation(), folder))) {
            toast(getString(R.string.host_bookmark_added));
        }
    }

    /** Asks where to extract the archive: everything when paths is null, else those entries. */
    protected void extractArchive(String archivePath, List<String> paths) {
        extractArchivePath = archivePath;
        extractPaths = paths;
        Bundle args = new Bundle();
        args.putString("filePath", archivePath);
        args.putBoolean("extractAll", paths == null);
        // Example: for paths a, a/x and b, a/x has its parent a in the list, so 2 are counted.
        int selected = 0;
        for (int i = 0; paths != null && i < paths.size(); i++) {
            // A selected folder comes with all it holds: count only what was selected.
            if (!paths.contains(PathUtils.getParent(paths.get(i)))) {
                selected++;
            }
        }
        args.putInt("selectedItemSize", selected);
        ExtractDialogFragment dialog = new ExtractDialogFragment();
        dialog.setArguments(args);
        // The answer comes back through onExtractDestinationSelected, which reads the two fields
        // set above.
        showDialog(dialog, "extract", true);
    }

    public void onExtractDestinationSelected(ExtractDialogFragment.ExtractDestination destination) {
        // Without a pending archive, or once detached, the choice is ignored.
        if (extractArchivePath == null || getActivity() == null) {
            return;
        }
        String parent = PathUtils.getParent(extractArchivePath);
        // The destination host is found from the archive's parent path, not from this fragment's
        // host.
        FileManagerHost parentHost = LocationManager.forPath(parent);
        switch (destination) {
            case HERE:
                startExtract(parentHost, parent);
                break;
            case AUTO:
                // AUTO extracts into a folder named after the archive without its extension, next
                // to the archive, creating it first when missing; the extraction still starts if
                // creating it failed.
                String name = PathUtils.getNameWithoutExtension(extractArchivePath);
                String folder = PathUtils.join(parent, name);
                runHostJob(parentHost, new HostJob() {
                    @Override
                    public void run(FileManagerHost h) throws Exception {
                        if (!h.exists(folder)) {
                            h.createDirectory(parent, name);
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        startExtract(parentHost, folder);
                    }
                });
                break;
            case CHOOSE:
                // The folder chooser starts at the archive's folder; its pick returns under
                // REQUEST_EXTRACT_FOLDER.
                startActivityForResult(IntentFactory.createChooseFolder(getActivity(), parentHost.getRequest(), parent),
                        REQUEST_EXTRACT_FOLDER);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Read first, so a null intent or a missing type skips the extraction branch.
        FileType type = data == null ? null : (FileType) data.getSerializableExtra(IntentFactory.EXTRA_LOCATION);
        if (requestCode == REQUEST_EXTRACT_FOLDER && resultCode == Activity.RESULT_OK && type != null) {
            // The target host comes from the returned type and key; the key defaults to 0, and no
            // host means nothing is extracted.
            FileManagerHost target = LocationManager.getHost(type, data.getIntExtra(IntentFactory.EXTRA_LOCATION_KEY, 0));
            if (target != null) {
                startExtract(target, data.getStringExtra(IntentFactory.EXTRA_PATH));
            }
        } else if (requestCode == REQUEST_OPEN && resultCode == Activity.RESULT_OK && data != null
                && data.getBooleanExtra("SHOW_OPEN_AS", false)) {
            // Open as was picked in the chooser: the type picked next opens through the chooser again.
            Bundle args = new Bundle();
            args.putBoolean("SHOW_CHOOSER", true);
            OpenAsDialog dialog = new OpenAsDialog();
            dialog.setArguments(args);
            showDialog(dialog, "open_as", true);
        } else {
            // Every other result, including cancelled ones, goes to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void startExtract(FileManagerHost target, String targetPath) {
        // The source host is looked up from the archive's path; extractPaths, when null, extracts
        // everything.
        FileManagerHost source = LocationManager.forPath(extractArchivePath);
        runTask(FileTask.extract(source, extractArchivePath, extractPaths, target, targetPath), false);
    }

    private void toast(String message) {
        // Uses the application context, so it can still show while the fragment is detaching.
        Toast.makeText(getAppContext(), message, Toast.LENGTH_LONG).show();
    }

    private static void setVisible(Menu menu, int id, boolean visible) {
        // Tolerates a null menu and a missing item, so callers need not check whether an action
        // mode exists.
        MenuItem item = menu == null ? null : menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    private static boolean hasVisibleItems(Menu menu) {
        // True as soon as any item in the menu is visible.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                return true;
            }
        }
        return false;
    }
}
