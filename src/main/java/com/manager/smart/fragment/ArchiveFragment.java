/*
 * Shows the contents of one archive file in the browse list and extracts either the whole archive
 * or the selected entries with everything beneath them. onAttach resolves the archive from the
 * "path" argument, and getOperator builds and initialises a FileManagerHost for it on first use,
 * showing a toast and finishing the screen if that fails. Every way out of the screen goes through
 * finishWithAction, which runs ArchiveUpdateTask first when the archive handler reports changes.
 * The updateState field lets that write-back start only once. A temp archive is never modifiable,
 * so menu_new is disabled and the move, delete and rename actions are hidden.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.manager.smart.AnalyticsTracker;
import com.manager.smart.FileType;
import com.manager.smart.exception.NotEnoughSpaceException;
import com.manager.smart.exception.StorageException;
import com.manager.smart.filesystem.ArchiveEntry;
import com.manager.smart.filesystem.ArchiveHandler;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.file.LocationManager;
import com.manager.smart.file.MediaFile;
import com.manager.smart.helper.BaseAsyncTask;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ArchiveFragment extends CloudBrowseFragment {
    /**
     * Resolved in onAttach and read by getOperator, getTitle, getItemHash and the update dialog,
     * so it must be set before any of them runs.
     */
    private MediaFile archive;

    /**
     * Comes from the "is_temp_file" argument and defaults to false. When true, canModify returns
     * false whatever archive.isWritable() says, and the flag is also passed to
     * LocationManager.createOperator.
     */
    private boolean isTempFile;
    /**
     * Created lazily by getOperator and closed and cleared in onStop, so the next getOperator call
     * after a restart opens the archive again. needsUpdate treats null as nothing to write back.
     */
    private FileManagerHost operator;

    /**
     * Rebuilt for each extract action from the selected entries and all their descendants, then
     * handed to extractArchive.
     */
    private List<String> pathsToExtract;


    @Override
    public void onAttach(Activity activity) {
        String id = getArguments().getString("path");
        isTempFile = getArguments().getBoolean("is_temp_file", false);
        try {
            // The looked-up entry is cast to MediaFile, so the location for this path must return
            // one.
            archive = (MediaFile) LocationManager.forPath(id).getFile(id);
        } catch (StorageException e) {
            // A missing file keeps its path, and getOperator then reports it and leaves.
            archive = (MediaFile) FileEntry.fromFile(new File(id));
        }
        // Both fields are filled before calling up, so code reached from the superclass's attach
        // already sees the archive.
        super.onAttach(activity);
    }

    private View bottomBarView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bottomBarView = view.findViewById(com.velvatra.infinite.free.R.id.bottom_action_bar);
        listAdapter.setIsArchiveFile(true);
    }


    @Override
    public void onStop() {
        if(operator != null) {
            operator.close();
            operator = null;
        }

        super.onStop();
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.velvatra.infinite.free.R.menu.archive_options, menu);
        setupOptionsMenu(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if(getActivity() == null) {
            return;
        }

        MenuItem item = menu.findItem(com.velvatra.infinite.free.R.id.menu_new);
        if(item != null) {
            // Both branches set the state explicitly because the same menu item is prepared again
            // each time the menu is invalidated.
            if(isTempFile) {
                item.setEnabled(false);
            } else {
                item.setEnabled(true);
            }
        }
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case com.velvatra.infinite.free.R.id.menu_extract_all:
                AnalyticsTracker.getInstance().newEvent("menu_actionbar", "extract_all").put("loc", getViewerType().getTag()).send();
                // A null path list asks extractArchive for the whole archive rather than a subset.
                extractArchive(archive.getPath(), null);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;

    }

    @Override
    protected void onItemSelected(FileEntry e) {
        // The menu is cleared before inflating so the single-selection items do not pile up on top
        // of an earlier inflate.
        getBottomActionMenu().getMenu().clear();
        if (e == null) {
            return;
        }
        FileEntry item = e;
        // Rename is only offered here for a single entry; onItemsChanged hides it again for a
        // multiple selection.
        if (!canModify()) {
            hideActionIcons();
        } else {
            actionButtons.setButtonVisible(com.velvatra.infinite.free.R.id.action_rename, true);
        }
        getBottomActionMenu().inflate(com.velvatra.infinite.free.R.menu.archive_selection_single);
        // Share is hidden for directories and shown for files.
        if (item.isDirectory()) {
            getBottomActionMenu().getMenu().findItem(com.velvatra.infinite.free.R.id.menu_share).setVisible(false);
        } else {
            getBottomActionMenu().getMenu().findItem(com.velvatra.infinite.free.R.id.menu_share).setVisible(true);
        }

    }

    /**
     * Handles a multiple selection: rename is hidden even when the archive is writable, and the
     * multiple-selection bottom menu replaces whatever was there.
     */
    @Override
    protected void onItemsChanged(List<FileEntry> adapterItems) {
        if (!canModify()) {
            hideActionIcons();
        } else {
            actionButtons.setButtonVisible(com.velvatra.infinite.free.R.id.action_rename, false);
        }
        getBottomActionMenu().getMenu().clear();
        getBottomActionMenu().inflate(com.velvatra.infinite.free.R.menu.archive_selection_multiple);
    }

    boolean canModify() {
        if(isTempFile) {
            return false;
        } else {
            return archive.isWritable();
        }
    }

    private void hideActionIcons() {
        actionButtons.setButtonVisible(com.velvatra.infinite.free.R.id.action_move, false);
        actionButtons.setButtonVisible(com.velvatra.infinite.free.R.id.action_delete, false);
        actionButtons.setButtonVisible(com.velvatra.infinite.free.R.id.action_rename, false);
    }


    @Override
    protected boolean onMenuItemAction(int action, List<FileEntry> selection, boolean countable) {
        boolean handled = true;
        switch(action) {
            case com.velvatra.infinite.free.R.id.menu_extract:
                AnalyticsTracker.getInstance().newEvent("menu_bottom", "extract").put("loc", getViewerType().getTag()).send();
                pathsToExtract = new ArrayList<>();
                // Each selected entry is expanded recursively, so picking a folder also extracts
                // every file inside it.
                for(FileEntry entry: selection) {
                    collectPaths((ArchiveEntry) entry);
                }

                extractArchive(archive.getPath(), pathsToExtract);
                finishActionMode();
                break;
            default:
                handled = super.onMenuItemAction(action, selection, countable);
                break;
        }

        return handled;
    }

    /**
     * Walks depth-first and adds a parent's path before its children's. A folder D holding files
     * F1 and F2 gives [D, F1, F2]. A selected file that also sits inside a selected folder is
     * added twice, because nothing here removes duplicates.
     */
    private void collectPaths(ArchiveEntry item) {
        if(item == null) return;
        pathsToExtract.add(item.getPath());
        List<ArchiveEntry> children = item.getChildren();
        if(children != null) {
            for(FileEntry child: children) {
                collectPaths((ArchiveEntry) child);
            }
        }

    }

    /**
     * An archive view allows no selection, no navigation out of the archive and no search, and
     * cannot be collapsed.
     */
    @Override
    protected boolean isSelectionAllowed() {
        return false;
    }

    @Override
    public boolean isModifiable() {
        return canModify();
    }

    @Override
    public boolean allowsNavigation() {
        return false;
    }

    @Override
    protected boolean supportsSearch() {
        return false;
    }

    @Override
    public FileType getViewerType() {
        return FileType.ARCHIVE_VIEWER;
    }


    @Override
    public int getItemHash() {
        return hashItem(archive);
    }

    /**
     * The hash is the path's String.hashCode(), so any two entries with the same path get the same
     * value. The base class pairs it with the viewer type for getOperation and when asking the
     * host to finish this screen.
     */
    public static int hashItem(FileEntry file) {
        return file.getPath().hashCode();
    }


    @Override
    public FileManagerHost getOperator() {
        if(operator == null) {
            try {
                // getOperation() keys the request on the viewer type and getItemHash(), which is
                // why archive has to be resolved first.
                operator = LocationManager.createOperator(getOperation(), archive, isTempFile);
                operator.init();
            } catch (IOException e) {
                // Cleared so that a later call tries again instead of returning a half-initialised
                // host; this call returns null after the error.
                operator = null;
                e.printStackTrace();
                // The failure is classified by its message text. A prefix of "archive is not a ZIP
                // archive" shows the damaged-archive toast, and a message containing "ENOENT"
                // shows file-not-found. Any other failure is reported with the exception class,
                // message and full path before the generic loading toast.
                if(e.getMessage() != null && e.getMessage().startsWith("archive is not a ZIP archive")) {
                    Toast.makeText(getActivity(), com.velvatra.infinite.free.R.string.archive_is_damaged, Toast.LENGTH_LONG).show();
                } else if(e.getMessage() != null && e.getMessage().contains("ENOENT")) {
                    Toast.makeText(getActivity(), com.velvatra.infinite.free.R.string.error_file_not_found, Toast.LENGTH_LONG).show();
                } else {
                    Reporter.getInstance().report("ARCHIVE LOADING")
                            .message(e.getClass().getSimpleName() + ":" + e.getMessage() + ":" + archive.getFullPath())
                            .send();
                    Toast.makeText(getActivity(), com.velvatra.infinite.free.R.string.error_loading, Toast.LENGTH_LONG).show();
                }
                // The screen is finished after any load failure, and this call still returns null.
                finishWithAction("archive_get_operator");
            }
        }

        return operator;
    }

    @Override
    public boolean onBackPressed() {
        // Once the superclass no longer consumes back, the press ends the screen through
        // finishWithAction, so pending archive changes are written first.
        boolean handled = super.onBackPressed();
        if(!handled) {
            finishWithAction("hw_back");
            handled = true;
        }
        return handled;
    }

    /**
     * True only when an operator exists and its ArchiveHandler reports changes. The handler is
     * cast, so the operator's handler must be an ArchiveHandler.
     */
    boolean needsUpdate() {
        if(operator == null) {
            return false;
        }
        ArchiveHandler handler = (ArchiveHandler) operator.getHandler();

        return handler.isModified();
    }

    /**
     * NOT_STARTED until the write-back begins, UPDATING while ArchiveUpdateTask runs, and FINISHED
     * once it has ended, whether it succeeded or failed.
     */
    enum UpdateState {
        NOT_STARTED, UPDATING, FINISHED;
    }

    private UpdateState updateState = UpdateState.NOT_STARTED;

    /**
     * Writes the handler's changes back into the archive behind a non-cancelable progress dialog,
     * then finishes the screen whatever the outcome.
     */
    class ArchiveUpdateTask extends BaseAsyncTask<Long, Integer, Boolean> {
        Throwable error;
        ProgressDialog progressDialog;

        public ArchiveUpdateTask() {
            super(Priority.HIGHER);
        }

        @Override
        protected void onPreExecute() {
            // The state is set before the activity check, so finishWithAction ignores repeat calls
            // even when no dialog can be shown.
            updateState = UpdateState.UPDATING;
            if(getActivity() == null) {
                return;
            }

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(ArchiveFragment.this.getString(com.velvatra.infinite.free.R.string.dialog_title_zip_update, archive.getName()));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            boolean result = false;
            // needsUpdate is checked again off the UI thread. When it is false, or an exception is
            // caught, result stays false and onPostExecute shows the failure toast.
            if(needsUpdate()) {
                try {
                    ArchiveHandler handler = (ArchiveHandler) ArchiveFragment.this.operator.getHandler();
                    result = handler.update();

                } catch (NotEnoughSpaceException e) {
                    e.printStackTrace();
                    // The error is kept so onPostExecute can add the storage-full toast after the
                    // general failure toast.
                    error = e;
                } catch (StorageException e) {
                    e.printStackTrace();
                    Reporter.getInstance().report("UAERR:").exception(e).send();
                    error = e;
                }
            }
            return result;

        }

        @Override
        protected void onPostExecute(Boolean success) {
            if(!success) {
                // The application context is used because the activity may already be gone when
                // the task ends.
                Context context = getAppContext();
                if(error instanceof NotEnoughSpaceException) {
                    Toast.makeText(context, com.velvatra.infinite.free.R.string.failed_to_update_archive, Toast.LENGTH_LONG).show();
                    Toast.makeText(context, com.velvatra.infinite.free.R.string.error_not_enough_storage, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, com.velvatra.infinite.free.R.string.failed_to_update_archive, Toast.LENGTH_LONG).show();
                }
            }
            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached. The exception is reported instead of being allowed to crash the app.
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch(IllegalArgumentException e) {
                Reporter.getInstance().report("ILLEGAL STATUS ARCHIVE LIST").exception(e).send();

            }

            updateState = UpdateState.FINISHED;
            // finishInternal bypasses the updateState check in finishWithAction, which would
            // otherwise report this finish as unexpected.
            finishInternal("archive_update");
        }
    }

    /**
     * A small state gate. On the first call it either starts the write-back or finishes at once.
     * Calls made while UPDATING are dropped, and a call after FINISHED is reported as severe and
     * only finishes while the activity is alive and not already finishing.
     */
    @Override
    protected void finishWithAction(String action) {
        if(updateState == UpdateState.NOT_STARTED) {
            if(needsUpdate()) {
                new ArchiveUpdateTask().execute();
            } else {
                finishInternal(action);
            }
            return;
        }

        if(updateState == UpdateState.FINISHED) {
            if(getActivity() != null && !getActivity().isFinishing()) {
                Reporter.getInstance().report("!! ARCHIVE FINISH !!").severe().message("from : " + action).send();
                finishInternal(action);
            }
        }
    }

    /**
     * Goes straight to the base implementation, skipping the write-back check.
     */
    protected void finishInternal(String action) {
        super.finishWithAction(action);
    }


    @Override
    protected boolean isCollapsible() {
        return false;
    }

    @Override
    protected String getTitle() {
        return archive.getName();
    }
}
