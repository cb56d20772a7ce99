/*
 * Lists app cache entries for one location as a read-only, single-selection, sortable view with no
 * path bar, filter or select-all. It hides copy, move, rename and share, and adds a properties
 * action that is enabled only while an item is selected. A FileListController is looked up from
 * the item hash on each use. It is registered on attach, unregistered on detach and reset before
 * each refresh.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;

import com.manager.smart.FileListController;
import com.manager.smart.FileType;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileSorter;

import java.util.List;

public class AppCacheFragment extends CloudBrowseFragment {
    /**
     * Resolves the controller again on every call instead of keeping it in a field, so register,
     * reset and unregister all reach it through the same item-hash lookup.
     */
    FileListController getCacheHelper() {
        return FileListController.controllerFor(FileListController.resolveLocation(getItemHash()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void setupOptions(View view) {
        super.setupOptions(view);
        // Hides the inherited actions that would change or send cache files, then adds a
        // properties action that shares propertiesListener.
        actionMenu.setItemVisibility(com.velvatra.infinite.free.R.id.action_copy, View.GONE);
        actionMenu.setItemVisibility(com.velvatra.infinite.free.R.id.action_move, View.GONE);
        actionMenu.setItemVisibility(com.velvatra.infinite.free.R.id.action_rename, View.GONE);
        actionMenu.setItemVisibility(com.velvatra.infinite.free.R.id.action_share, View.GONE);
        actionMenu.addItem(com.velvatra.infinite.free.R.id.action_properties, com.velvatra.infinite.free.R.string.menu_properties, com.velvatra.infinite.free.R.drawable.ic_info_outline, this.propertiesListener);
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        // Click and long-click return the same listener, so a long press behaves like a normal tap
        // here.
        return getItemListener();
    }

    @Override
    protected AdapterView.OnItemClickListener getItemLongClickListener() {
        return getItemListener();
    }

    @Override
    protected String getTitle() {
        return getCategory().getLabel(getContext());
    }

    @Override
    protected boolean hasPathBar() {
        return false;
    }

    @Override
    protected boolean showsSelectAll() {
        return false;
    }

    @Override
    public FileType getCategory() {
        return FileType.APP_CACHES;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    protected boolean isSortable() {
        return true;
    }

    @Override
    protected boolean hasFilter() {
        return false;
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    protected void onItemSelected(FileEntry file) {
        super.onItemSelected(file);
        // Properties applies to the one selected entry, so it is enabled on selection and disabled
        // again in onItemsDeselected.
        actionMenu.setItemEnabled(com.velvatra.infinite.free.R.id.action_properties, true);
    }

    @Override
    protected void onItemsDeselected(List<FileEntry> list) {
        super.onItemsDeselected(list);
        actionMenu.setItemEnabled(com.velvatra.infinite.free.R.id.action_properties, false);
    }

    @Override
    public void onRefresh(boolean forced) {
        // Resets the controller before the base refresh runs, so the reload reads fresh cache data
        // instead of the previous result.
        getCacheHelper().reset();
        super.onRefresh(forced);
    }

    @Override
    protected boolean hasFooter() {
        return true;
    }

    @Override
    protected boolean showsStorageInfo() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Uses the category_options menu in place of the base menu, because super is not called.
        inflater.inflate(com.velvatra.infinite.free.R.menu.category_options, menu);
    }

    @Override
    protected FileSorter createSorter(Context context) {
        // Uses a fixed sorter key and ignores the given context.
        return FileSorter.forKey("RecursiveDown");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registers after super.onAttach; each registration is matched by unregister in onDetach.
        getCacheHelper().register();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getCacheHelper().unregister();
    }
}
