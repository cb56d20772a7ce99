/*
 * Lists recycle-bin entries by reusing the cloud browsing fragment with recycle-bin rules. The
 * bottom bar hides copy, move, rename, share and delete and adds restore and permanent delete,
 * both kept enabled. Those two actions call executeAction on the recycle-bin controller before the
 * base class handles them. Flag overrides turn off folder creation, the add button, rename,
 * modification and upload, and turn on the list, pull-to-refresh, swiping and kept selection.
 * Entries use the fixed "DateDownNoSeparate" sorter.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;

import com.velvatra.infinite.free.R;
import com.manager.smart.FileListController;
import com.manager.smart.FileType;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileSorter;

import java.util.List;

public class RecycleBinListFragment extends CloudBrowseFragment {
    /**
     * Item hash 0 selects the default controller; any other hash is resolved to its connection
     * request and a controller for that request.
     */
    FileListController getRecycleBin() {
        return getItemHash() == 0 ?
                FileListController.getInstance() :
                FileListController.forRequest(FileListController.findRequest(getItemHash()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void setupBottomBar(View view) {
        // The base bar is built first, so its items exist before being hidden here and the two
        // recycle-bin items are appended.
        super.setupBottomBar(view);

        bottomBar.setItemVisibility(com.velvatra.infinite.free.R.id.action_copy, View.GONE);
        bottomBar.setItemVisibility(com.velvatra.infinite.free.R.id.action_move, View.GONE);
        bottomBar.setItemVisibility(com.velvatra.infinite.free.R.id.action_rename, View.GONE);
        bottomBar.setItemVisibility(com.velvatra.infinite.free.R.id.action_share, View.GONE);
        bottomBar.setItemVisibility(com.velvatra.infinite.free.R.id.action_delete, View.GONE);

        // Both new items share actionListener, which leads to handleActionItem below.
        bottomBar.addItem(com.velvatra.infinite.free.R.id.action_restore, R.string.menu_restore, R.drawable.ic_restore, actionListener);
        bottomBar.addItem(com.velvatra.infinite.free.R.id.action_delete_permanently, R.string.menu_permanently_delete,
                com.velvatra.infinite.free.R.drawable.ic_delete_forever, actionListener);
    }

    @Override
    protected String getRootTitle() {
        return getViewerType().getLabel(getContext());
    }

    @Override
    protected boolean isCreateFolderAllowed() {
        return false;
    }

    @Override
    public FileType getViewerType() {
        return FileType.RECYCLE_BIN;
    }

    @Override
    protected void removeArchiveMenuItems(FileEntry parent) {
        super.removeArchiveMenuItems(parent);
        // Forced on after the base method, so whatever it did for the parent entry, restore and
        // permanent delete stay usable.
        bottomBar.setItemEnabled(com.velvatra.infinite.free.R.id.action_restore, true);
        bottomBar.setItemEnabled(com.velvatra.infinite.free.R.id.action_delete_permanently, true);
    }

    @Override
    protected void updateActions(List<FileEntry> checkedEntries) {
        super.updateActions(checkedEntries);
        // Same override for every selection change, whatever entries are checked.
        bottomBar.setItemEnabled(com.velvatra.infinite.free.R.id.action_restore, true);
        bottomBar.setItemEnabled(com.velvatra.infinite.free.R.id.action_delete_permanently, true);
    }

    @Override
    protected boolean hasAddButton() {
        return false;
    }

    @Override
    protected boolean hasRenameOption() {
        return false;
    }

    @Override
    protected boolean keepsSelection() {
        return true;
    }

    @Override
    protected boolean isListEnabled() {
        return true;
    }

    @Override
    protected boolean isPullToRefresh() {
        return true;
    }

    @Override
    protected boolean isSwipeable() {
        return true;
    }

    @Override
    public void setEditMode(boolean editMode) {
        super.setEditMode(editMode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.velvatra.infinite.free.R.menu.category_options, menu);
    }

    @Override
    protected FileSorter createSorter(Context context) {
        // Ignores the context and any saved sort choice; the recycle bin always uses this one
        // sorter.
        return FileSorter.of("DateDownNoSeparate");
    }

    @Override
    public boolean isModifiable() {
        return false;
    }

    @Override
    public boolean isUploadAllowed() {
        return false;
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        // Click and long click get separate listeners built by the same factory, so both behave
        // alike.
        return createItemListener();
    }

    @Override
    protected AdapterView.OnItemClickListener getItemLongClickListener() {
        return createItemListener();
    }

    @Override
    protected boolean handleActionItem(int itemId, List<FileEntry> checkedEntries, boolean invalidateAdapter) {
        boolean handled;
        switch (itemId) {
            case com.velvatra.infinite.free.R.id.action_delete_permanently:
            case com.velvatra.infinite.free.R.id.action_restore:
                // For restore and permanent delete the controller acts first, then the base class
                // handles the item; any other id goes only to the base class.
                getRecycleBin().executeAction();
                handled = super.handleActionItem(itemId, checkedEntries, invalidateAdapter);
                break;
            default:
                handled = super.handleActionItem(itemId, checkedEntries, invalidateAdapter);
        }
        return handled;
    }
}
