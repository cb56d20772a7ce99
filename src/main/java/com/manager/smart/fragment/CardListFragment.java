/*
 * Shows a page of cards stacked in a LinearLayout and fills it through a background loader, whose
 * result leads either to the subclass's reloadData() or to an error card. Subclasses supply the
 * controller, the loader and reloadData(), and the helpers here build file cards, file rows and
 * message cards for them. The controller is created and initialised in onAttach(). The card
 * container and refresh indicator only exist after onViewCreated(), which also arms pendingReload
 * so that onResume() runs setPath(). setPath() either calls reloadData() directly or goes through
 * setEditMode(), which resets the controller, empties the container and restarts loader 0;
 * onLoadFinished() then hides the indicator.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatra.infinite.free.R;
import com.manager.smart.FileListController;
import com.manager.smart.FileType;
import com.manager.smart.activity.ActivityCallback;
import com.manager.smart.icon.IconResolver;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.storage.FileOperations;
import com.manager.smart.util.IconUtils;
import com.manager.smart.util.PathUtils;
import com.manager.smart.util.SizeFormatter;

import java.util.List;

public abstract class CardListFragment extends BaseFileFragment
        implements
        android.app.LoaderManager.LoaderCallbacks<Boolean> {
    /**
     * Pull-to-refresh indicator, shown or hidden by setLoading(). A swipe calls setEditMode(true).
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds the card views. It is set in onViewCreated(), so setEditMode(), showLoadError() and
     * addCard() need the view to exist.
     */
    LinearLayout container;
    /**
     * Its isReloadNeeded() and isLoading() flags decide, in setPath() and onHiddenChanged(),
     * whether reloadData() runs without a new load.
     */
    private FileListController controller;
    /**
     * Cached "location_key" argument. The value -1 means it has not been read yet.
     */
    private int locationKey = -1;
    /**
     * Set when setPath() is called while isAdded() returns false. onResume() clears it and replays
     * setPath() later.
     */
    boolean pendingReload = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The controller is created and initialised on attach, so later callbacks can use it.
        // onDetach() releases it.
        controller = createController();
        controller.init();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Acts only when the fragment becomes visible: if the controller reports a pending reload,
        // reloadData() runs directly and the loader is not started.
        if (!hidden && controller != null) {
            if (controller.isReloadNeeded()) {
                reloadData();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingReload) {
            // Cleared before the replay, because setPath() sets it again if isAdded() is still
            // false.
            pendingReload = false;
            setPath("");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (controller != null) {
            controller.release();
        }
    }

    @Override
    public void setPath(String path) {
        // Before the fragment is added, the request is only recorded, and onResume() replays it.
        if (!isAdded()) {
            pendingReload = true;
            return;
        }
        // The path argument is not read, so the outcome rests on the controller alone. Example:
        // with a reload needed and no load running, reloadData() is called; with a load already
        // running or nothing pending, setEditMode(false) restarts the loader.
        if (controller.isReloadNeeded() && !controller.isLoading()) {
            reloadData();
        }
        else {
            setEditMode(false);
        }
    }

    @Override
    public void setEditMode(boolean reload) {
        // getContext() is null once detached, so the whole reset is skipped then.
        if (getContext() != null) {
            // The reset comes before the views are cleared and the new load starts, so the loader
            // starts from a reset controller.
            controller.reset();
            // reload only decides whether the controller receives the current context; the views
            // are cleared and the loader is restarted either way.
            if (reload) {
                controller.setContext(getContext());
            }
            // Existing cards are removed at once, so the page shows only the indicator until the
            // load finishes.
            container.removeAllViews();
            loadData(true);
        }
    }

    /**
     * Reloads the cards, as after an empty-bin or clear-cache task. forced is passed on to
     * setEditMode.
     */
    public void onRefresh(boolean forced) {
        setEditMode(forced);
    }

    /**
     * Called on each attach from onAttach(). The result is init()-ed there and release()-d in
     * onDetach().
     */
    protected abstract FileListController createController();

    /**
     * Called through onCreateLoader() whenever loader 0 is created or restarted. The Boolean it
     * delivers is handled by onLoadFinished().
     */
    protected abstract android.content.AsyncTaskLoader<Boolean> createLoader();

    /**
     * Called after a load finishes with true. It is also called directly from setPath() and
     * onHiddenChanged() when the controller reports that a reload is needed.
     */
    protected abstract void reloadData();

    /**
     * loading is passed to setLoading(), and the only caller, setEditMode(), passes true. Nothing
     * happens when the fragment is not added.
     */
    private void loadData(boolean loading) {
        if (isAdded()) {
            setLoading(loading);
            // Loader id 0 is the only loader this fragment uses. Which call runs depends on
            // whether getLoader(0) returns null.
            if (getLoaderManager().getLoader(0) == null) {
                getLoaderManager().initLoader(0, null, this);
            }
            else {
                // restartLoader runs a new load each time. initLoader on an existing loader would
                // hand back the loader already there instead of loading again.
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_card, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        container = (LinearLayout) view.findViewById(com.velvatra.infinite.free.R.id.card_container);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe rebuilds with reload set to true, so the controller also gets the
                // current context.
                setEditMode(true);
            }
        });
        setHasOptionsMenu(true);
        // A new view is empty: the cards are loaded once the fragment resumes.
        pendingReload = true;
    }

    @Override
    public android.content.Loader<Boolean> onCreateLoader(int id, Bundle args) {
        // Each create or restart of loader 0 asks the subclass for a new loader.
        return createLoader();
    }

    @Override
    public void onLoaderReset(android.content.Loader<Boolean> loader) {}

    @Override
    public void onLoadFinished(android.content.Loader<Boolean> loader, Boolean data) {
        // The indicator is cleared even when isAdded() is false and the result is dropped.
        setLoading(false);
        if (!isAdded()) {
            return;
        }

        // Only Boolean.TRUE counts as success; false and a null result both show the error card.
        // Example: data == null leads to showLoadError().
        if (data != null && data) {
            reloadData();
            return;
        }

        showLoadError();
    }

    /**
     * Package-level access to the controller made in onAttach(). It is null before the first
     * attach.
     */
    FileListController getController() {
        return controller;
    }

    protected void setLoading(final boolean loading)
    {
        if (isAdded()) {
            // Posted to refreshLayout so the change runs on its queue. setRefreshing is skipped
            // when refreshLayout.isRefreshing() already equals loading.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (refreshLayout.isRefreshing() != loading) {
                        refreshLayout.setRefreshing(loading);
                    }
                }
            });
        }
    }

    /**
     * Full-form size, used for each file row in createFileItemView(). formatSizeShort() below
     * formats the card total.
     */
    String formatSize(long size) {
        return SizeFormatter.format(getAppContext(), size);
    }

    String formatSizeShort(long size) {
        return SizeFormatter.formatShort(getAppContext(), size);
    }

    protected View createFileItemView(LayoutInflater inflater,
                                   ViewGroup parent,
                                   final FileListController controller,
                                   final FileListController.FileItem file)
    {
        View view = inflater.inflate(R.layout.card_component_file_item, parent, false);

        String path = file.getPath();
        Drawable icon;

        // Directories all get an icon resolved with no path given, while files get an icon chosen
        // from their path.
        if (file.isDirectory()) {
            icon = IconResolver.resolve(getContext(), null, true, false);
        }
        else {
            icon = IconUtils.getIcon(getContext(), path, false);
        }
        ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(icon);

        // The root path gets a literal "/" as its name instead of going through
        // PathUtils.getName().
        if ("/".equals(path)) {
            ((TextView) view.findViewById(R.id.name)).setText("/");
        } else {
            ((TextView) view.findViewById(R.id.name)).setText(PathUtils.getName(path));
        }

        ((TextView) view.findViewById(R.id.path)).setText(PathUtils.getParent(path));
        // The row shows the file's own size in the full format, while the card header uses the
        // short format.
        String size = formatSize(file.getSize());
        ((TextView) view.findViewById(R.id.size)).setText(size);

        return view;
    }

    protected View createFileCard(LayoutInflater inflater,
                                  ViewGroup parent,
                                  FileListController controller,
                                  int titleRes,
                                  String hint,
                                  long totalSize,
                                  List<FileListController.FileItem> files,
                                  int maxFiles,
                                  boolean ignoreEmptyFileList) {
        // A card with total size 0 is dropped and null is returned unless ignoreEmptyFileList is
        // set. addCard() ignores null.
        if (totalSize == 0 && !ignoreEmptyFileList) {
            return null;
        }

        View fileCard = inflater.inflate(R.layout.card_files, parent, false);

        ((TextView) fileCard.findViewById(R.id.title)).setText(titleRes);
        String size = formatSizeShort(totalSize);
        ((TextView) fileCard.findViewById(R.id.size_info)).setText(size);

        // A null hint hides the hint view entirely instead of leaving it blank.
        if (hint != null) {
            ((TextView) fileCard.
                    findViewById(com.velvatra.infinite.free.R.id.card_hint)).setText(hint);
        } else {
            fileCard.findViewById(com.velvatra.infinite.free.R.id.card_hint).
                    setVisibility(View.GONE);
        }
        LinearLayout filesContainer = (LinearLayout) fileCard.findViewById(R.id.files_container);
        // Shows at most maxFiles rows. Example: maxFiles 3 with 5 files shows 3 rows; with 2 files
        // the loop breaks at i = 2 and shows 2. A maxFiles of 0 or less shows none.
        for (int i = 0; i < maxFiles; i++) {
            if (files.size() <= i) {
                break;
            }
            FileListController.FileItem file = files.get(i);

            if (file != null) {
                filesContainer.addView(createFileItemView(inflater, filesContainer, controller, file));
            }
            else {
                // A null entry is skipped and reported with the list size and index, so the card
                // can show fewer rows than the loop counted.
                com.socialnmobile.commons.reporter.Reporter.getInstance().newEvent()
                        .setMessage("!!!! CARD FRAGMENT LIST ITEM NULL !!!!").addDetail(
                        "files : " + files.size() + ", i : " + i).send();
            }
        }
        // Inflated with attachToRoot false, so the card is not yet in parent; the caller adds it,
        // for example through addCard().
        return fileCard;
    }

    View createMessageCard(LayoutInflater inflater, ViewGroup parent, int messageRes, int hintRes)
    {
        View view = inflater.inflate(R.layout.card_message, parent, false);

        ((TextView) view.findViewById(R.id.main_message)).setText(messageRes);

        TextView secondaryMessage = (TextView) view.findViewById(R.id.sub_message);
        // Visibility is set in both branches, so the sub message state does not depend on the
        // layout's default. A hintRes of 0 means no hint.
        if (hintRes != 0) {
            secondaryMessage.setVisibility(View.VISIBLE);
            secondaryMessage.setText(hintRes);
        }
        else {
            secondaryMessage.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public boolean isModifiable() {
        return false;
    }

    @Override
    public void onPaste() {

    }

    @Override
    public int getItemHash() {
        // The key is read once from the arguments and then cached. Example: a stored key of 7 is
        // read on the first call and returned from the field after that, while a negative stored
        // key would be read again on every call.
        if (locationKey < 0) {
            locationKey = getArguments().getInt("location_key");
        }
        return locationKey;
    }

    @Override
    public void refresh() {
    }

    /**
     * false leaves the back press to the host.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public String getTitle() {
        return null;
    }


    protected void showLoadError()
    {
        // All cards are replaced by one error message card with no hint (0), followed by the
        // bottom padding card.
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        container.addView(
                createMessageCard(inflater, container, R.string.error_loading, 0));
        container.addView(inflater.inflate(R.layout.card_last_padding, container, false));
    }

    protected boolean handleStorageClick(ConnectionRequest connection) {
        // An SD card whose document tree is not granted yet shows the guide instead. true tells the
        // caller the click was handled.
        if (connection.getType() == FileType.SDCARD && FileOperations.isAccessible(getContext(), connection)) {
            ((ActivityCallback) getActivity()).openStorage(3, connection, false);
            return true;
        }
        // Any other connection type, or an SD card for which FileOperations.isAccessible() returns
        // false, is left to the caller.
        return false;
    }

    protected void addCard(View card) {
        // Null is skipped, so the null that createFileCard() returns for an empty card can be
        // passed straight in.
        if (card != null) {
            container.addView(card);
        }
    }

};
