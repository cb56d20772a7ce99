/*
 * Builds a storage analysis screen as a vertical stack of cards for one location: a type and size
 * summary, an optional native ad, large files, the recycle bin, app caches and closing padding.
 * AnalysisLoader scans the location through its FileListController on a background thread when it
 * is not yet loaded. reloadData then clears the container and rebuilds every card from that
 * controller's data. The location is resolved lazily from the item hash and cached, then shared by
 * the controller, the loader, the click handlers and receiver unregistration. The empty and clear
 * buttons pass through handleStorageClick and then a confirmation dialog, whose completion
 * refreshes the screen.
 */
package com.manager.smart.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.manager.smart.AnalyticsTracker;
import com.manager.smart.FileListController;
import com.manager.smart.FileType;
import com.manager.smart.LogFactory;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.ads.NativeAdHelper;
import com.manager.smart.apps.AppInfo;
import com.manager.smart.apps.AppRepository;
import com.manager.smart.command.DeleteCommand;
import com.manager.smart.bookmark.Bookmark;
import com.manager.smart.exception.StorageException;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.file.FileCategory;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.file.LocationManager;
import com.manager.smart.util.SizeFormatter;
import com.manager.smart.file.SpaceInfo;
import com.manager.smart.helper.CommonUtils;
import com.manager.smart.listener.SafeClickListener;
import com.manager.smart.receiver.StorageCheckReceiver;
import com.manager.smart.task.DialogHelper;
import com.manager.smart.task.FileTask;
import com.manager.smart.user.AdConfig;
import com.manager.smart.user.UserState;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class StorageAnalysisFragment extends CardListFragment {
    private static final Logger LOG = LogFactory.createLogger(StorageAnalysisFragment.class);
    /**
     * Ad card container, inflated hidden by loadAdCard; it stays null when the user is premium or
     * ads are disabled, and reloadData then skips it.
     */
    CardView adCard;
    /**
     * Cached location; null until getLocation first resolves it from the item hash.
     */
    ConnectionRequest location;

    public static class AnalysisLoader extends android.content.AsyncTaskLoader {
        /**
         * Location to scan; it is fixed when createLoader builds the loader.
         */
        ConnectionRequest location;

        public AnalysisLoader(Context context, ConnectionRequest location) {
            super(context);
            this.location = location;
        }

        // Scans the location once; later loads reuse the scanned result.
        public Boolean computeResult() {
            // When getContext() is null the result is null rather than true or false.
            if (getContext() == null) {
                return null;
            }
            // Both the loaded check and the scan look up the controller by location through
            // controllerFor.
            if (!FileListController.controllerFor(this.location).isLoaded()) {
                try {
                    // A StorageException from the scan yields false instead of propagating, so the
                    // loader still delivers a result.
                    FileListController.controllerFor(this.location).scan();
                    return Boolean.valueOf(true);
                } catch (StorageException e) {
                    return Boolean.valueOf(false);
                }
            }
            return Boolean.valueOf(true);
        }

        @Override
        protected void onStartLoading() {
            // Every start forces a new background load, even when a result was already delivered;
            // computeResult keeps the repeated load cheap once the controller is loaded.
            forceLoad();
        }

        @Override
        public Object loadInBackground() {
            return computeResult();
        }
    }

    @Override
    protected FileListController createController() {
        // Uses the same lazily cached location as the loader, so both work on the controller for
        // that location.
        return FileListController.controllerFor(getLocation());
    }

    private ConnectionRequest getLocation() {
        // Resolves once per fragment instance; later calls return the cached request.
        if (this.location == null) {
            this.location = FileListController.resolveLocation(getItemHash());
        }
        return this.location;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; getLocation resolves the location here if nothing resolved it
        // earlier.
        StorageCheckReceiver.unregister(getContext(), getLocation());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each view creation inflates a new ad card and issues a new ad request after the base
        // view setup.
        loadAdCard();
    }

    @Override
    protected boolean isAdsAllowed() {
        // Disables the base ad mechanism; the only ad on this screen is the card built by
        // loadAdCard.
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces the base menu with category_options, because super is not called.
        inflater.inflate(com.velvatra.infinite.free.R.menu.category_options, menu);
    }

    View createLargeFilesCard(LayoutInflater inflater, ViewGroup parent, FileListController controller) {
        // The hint shows the large-file threshold formatted from
        // FileListController.LARGE_FILE_SIZE; when createFileCard returns null, no listeners are
        // attached and null goes back to reloadData.
        View view = createFileCard(inflater, parent, controller, com.velvatra.infinite.free.R.string.large_files, getString(com.velvatra.infinite.free.R.string.large_files_desc, formatSize(FileListController.LARGE_FILE_SIZE)), controller.getLargeFilesSize(), controller.getLargeFiles(), 2, false);
        if (view != null) {
            // The more link and the whole card open the large-files bookmark for the same item
            // hash, tagged "analysis".
            SafeClickListener clickListener = new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    ((MainActivity) StorageAnalysisFragment.this.getActivity()).navigate(StorageAnalysisFragment.this.getCategory(), StorageAnalysisFragment.this.getItemHash(), Bookmark.create(StorageAnalysisFragment.this.getActivity(), FileType.LARGE_FILES, StorageAnalysisFragment.this.getItemHash()), "analysis");
                }
            };
            view.findViewById(com.velvatra.infinite.free.R.id.more).setOnClickListener(clickListener);
            view.setOnClickListener(clickListener);
        }
        return view;
    }

    View createRecycleBinCard(LayoutInflater inflater, ViewGroup parent, FileListController controller) {
        View view = createFileCard(inflater, parent, controller, com.velvatra.infinite.free.R.string.recycle_bin, null, controller.getRecycleBinSize(), controller.getRecycleBinFiles(), 2, false);
        if (view != null) {
            // Shows the shared layout's action button and relabels it as the empty action for this
            // card.
            Button btnClear = (Button) view.findViewById(com.velvatra.infinite.free.R.id.card_action_button);
            btnClear.setVisibility(View.VISIBLE);
            btnClear.setText(com.velvatra.infinite.free.R.string.menu_empty);
            btnClear.setOnClickListener(new SafeClickListener(350L) {
                @Override
                public void onSafeClick(View v) {
                    // Emptying proceeds only when handleStorageClick returns false; a true result
                    // stops it.
                    if (!StorageAnalysisFragment.this.handleStorageClick(StorageAnalysisFragment.this.getLocation())) {
                        StorageAnalysisFragment.this.emptyRecycleBin();
                    }
                }
            });
            // The more link and the card body both open the recycle-bin bookmark.
            SafeClickListener clickListener = new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    ((MainActivity) StorageAnalysisFragment.this.getActivity()).navigate(StorageAnalysisFragment.this.getCategory(), StorageAnalysisFragment.this.getItemHash(), Bookmark.create(StorageAnalysisFragment.this.getActivity(), FileType.RECYCLE_BIN, StorageAnalysisFragment.this.getItemHash()), "analysis");
                }
            };
            view.findViewById(com.velvatra.infinite.free.R.id.more).setOnClickListener(clickListener);
            view.setOnClickListener(clickListener);
        }
        return view;
    }

    View createCacheCard(LayoutInflater inflater, ViewGroup parent, final FileListController controller) {
        // Both values are read before the check; a total of zero returns null, so reloadData adds
        // no cache card.
        long totalSize = controller.getCacheSize();
        List<FileListController.FileItem> files = controller.getCacheEntries();
        if (totalSize == 0) {
            return null;
        }
        View view = inflater.inflate(com.velvatra.infinite.free.R.layout.card_files, parent, false);
        ((TextView) view.findViewById(com.velvatra.infinite.free.R.id.title)).setText(com.velvatra.infinite.free.R.string.app_caches);
        ((TextView) view.findViewById(com.velvatra.infinite.free.R.id.size_info)).setText(formatSizeShort(totalSize));
        ((TextView) view.findViewById(com.velvatra.infinite.free.R.id.card_hint)).setText(com.velvatra.infinite.free.R.string.app_caches_desc);
        LinearLayout container = (LinearLayout) view.findViewById(com.velvatra.infinite.free.R.id.files_container);
        // At most two apps are previewed. The first entry is shown whenever present, even with
        // size zero. The second is shown only if its size is above zero, so sizes 0 and 0 give one
        // row.
        if (files.size() > 0) {
            FileListController.FileItem item = files.get(0);
            // The entry's path is passed as the package name; createAppItemCard normalizes it
            // before the lookup.
            container.addView(createAppItemCard(inflater, container, controller, item.getPath(), item.getSize()));
        }
        if (files.size() > 1) {
            FileListController.FileItem item = files.get(1);
            if (item.getSize() > 0) {
                container.addView(createAppItemCard(inflater, container, controller, item.getPath(), item.getSize()));
            }
        }
        Button btnClear = (Button) view.findViewById(com.velvatra.infinite.free.R.id.card_action_button);
        btnClear.setVisibility(View.VISIBLE);
        btnClear.setText(com.velvatra.infinite.free.R.string.menu_clear);
        // Clearing runs only when handleStorageClick returns false, the same as on the recycle-bin
        // button.
        btnClear.setOnClickListener(new SafeClickListener(350L) {
            @Override
            public void onSafeClick(View v) {
                if (!StorageAnalysisFragment.this.handleStorageClick(StorageAnalysisFragment.this.getLocation())) {
                    StorageAnalysisFragment.this.deleteAllCaches(controller);
                }
            }
        });
        if (view != null) {
            // The more link and the card body both open the app-caches bookmark, which
            // AppCacheFragment lists.
            SafeClickListener clickListener = new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    ((MainActivity) StorageAnalysisFragment.this.getActivity()).navigate(StorageAnalysisFragment.this.getCategory(), StorageAnalysisFragment.this.getItemHash(), Bookmark.create(StorageAnalysisFragment.this.getActivity(), FileType.APP_CACHES, StorageAnalysisFragment.this.getItemHash()), "analysis");
                }
            };
            view.findViewById(com.velvatra.infinite.free.R.id.more).setOnClickListener(clickListener);
            view.setOnClickListener(clickListener);
        }
        return view;
    }

    private void emptyRecycleBin() {
        // The event's loc parameter is this fragment's category key, not the volume's.
        AnalyticsTracker.getInstance().newEvent("menu_etc", "empty_recycle_bin").param("loc", getCategory().getKey()).send();
        // The dialog runs the confirmation and the emptying; onComplete refreshes without
        // reloading whatever status it receives.
        DialogHelper.showEmptyRecycleBin(this, getLocation(), new FileTask.Callback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(FileTask.OperationStatus result, String title, String message, ArrayList<String> list) {
                StorageAnalysisFragment.this.onRefresh(false);
            }
        });
    }

    private void deleteAllCaches(FileListController controller) {
        AnalyticsTracker.getInstance().newEvent("menu_etc", "delete_all_cache").param("loc", getCategory().getKey()).send();
        // Collects only entries with a positive size. An entry whose getFile or prepare throws is
        // skipped silently. The dialog is still shown if the list ends up empty.
        List<FileEntry> deleteList = new ArrayList<>();
        List<FileListController.FileItem> cacheList = controller.getCacheEntries();
        // The host comes from the APP_CACHES category with this fragment's item hash, so prepared
        // entries belong to the cache view, not to this screen.
        FileManagerHost host = LocationManager.getHost(FileType.APP_CACHES, getItemHash());
        for (FileListController.FileItem item : cacheList) {
            if (item.getSize() > 0) {
                try {
                    deleteList.add(host.prepare(controller.getFile(item.getPath())));
                } catch (Exception e) {
                }
            }
        }
        // Passes the clear-caches purpose and the clear-cache strings; on completion the screen
        // refreshes as it does after emptying the bin.
        DialogHelper.showDeleteConfirm(this, host, deleteList, DeleteCommand.PURPOSE_CLEAR_CACHES, true, com.velvatra.infinite.free.R.string.clear_cache_title, com.velvatra.infinite.free.R.string.clear_cache_message, new FileTask.Callback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(FileTask.OperationStatus result, String title, String message, ArrayList<String> list) {
                StorageAnalysisFragment.this.onRefresh(false);
            }
        });
    }

    View createAppItemCard(LayoutInflater inflater, ViewGroup parent, FileListController controller, String packageName, long size) {
        // Normalizes first, so the app lookup and the fallback label both use the normalized
        // string.
        packageName = AppRepository.normalize(packageName);
        View view = inflater.inflate(com.velvatra.infinite.free.R.layout.card_component_app_item, parent, false);
        AppInfo appInfo = AppRepository.getInstance(getContext()).findApp(packageName);
        // A known app shows its icon and name; otherwise a folder icon and the normalized string
        // stand in.
        if (appInfo != null) {
            ((ImageView) view.findViewById(com.velvatra.infinite.free.R.id.icon)).setImageDrawable(appInfo.getIcon());
            ((TextView) view.findViewById(com.velvatra.infinite.free.R.id.name)).setText(appInfo.getName());
        } else {
            ((ImageView) view.findViewById(com.velvatra.infinite.free.R.id.icon)).setImageResource(com.velvatra.infinite.free.R.drawable.icon_folder_full_s);
            ((TextView) view.findViewById(com.velvatra.infinite.free.R.id.name)).setText(packageName);
        }
        ((TextView) view.findViewById(com.velvatra.infinite.free.R.id.size)).setText(formatSize(size));
        return view;
    }

    View createTypeSizeCard(LayoutInflater inflater, ViewGroup parent, FileListController controller) {
        // Final so the click listener below can bookmark this same location.
        final ConnectionRequest location = controller.getLocation();
        View view = inflater.inflate(com.velvatra.infinite.free.R.layout.card_analysis_type_size, parent, false);
        ((TextView) view.findViewById(com.velvatra.infinite.free.R.id.title)).setText(location.getVolume().getLabel());
        SpaceInfo spaceInfo = controller.getSpaceInfo();
        // A null SpaceInfo makes total, used and free all zero, and the used ratio falls back to
        // 0.
        long total = spaceInfo == null ? 0 : spaceInfo.total;
        long free = total - (spaceInfo == null ? 0 : spaceInfo.used);
        // Used space in tenths of a percent.
        int used = total == 0 ? 0 : (int) (((total * 1000) - (1000 * free)) / total);
        // Integer division drops the tenths for the label, so 257 is shown as 25 while the bar
        // keeps 257.
        String usedPercent = CommonUtils.formatPercent(used / 10);
        String freeSize = SizeFormatter.format(getAppContext(), free, false);
        ((TextView) view.findViewById(com.velvatra.infinite.free.R.id.size_info)).setText(freeSize);
        ((ProgressBar) view.findViewById(com.velvatra.infinite.free.R.id.used_progress)).setMax(1000);
        ((ProgressBar) view.findViewById(com.velvatra.infinite.free.R.id.used_progress)).setProgress(used);
        ((TextView) view.findViewById(com.velvatra.infinite.free.R.id.used_percent)).setText(usedPercent);
        ((TextView) view.findViewById(com.velvatra.infinite.free.R.id.size_image)).setText(formatSize(controller.sizeOf(FileCategory.IMAGE)));
        ((TextView) view.findViewById(com.velvatra.infinite.free.R.id.size_music)).setText(formatSize(controller.sizeOf(FileCategory.AUDIO)));
        ((TextView) view.findViewById(com.velvatra.infinite.free.R.id.size_video)).setText(formatSize(controller.sizeOf(FileCategory.VIDEO)));
        ((TextView) view.findViewById(com.velvatra.infinite.free.R.id.size_document)).setText(formatSize(controller.sizeOf(FileCategory.GROUP_DOCUMENT)));
        ((TextView) view.findViewById(com.velvatra.infinite.free.R.id.size_archive)).setText(formatSize(controller.sizeOf(FileCategory.ARCHIVE)));
        ((TextView) view.findViewById(com.velvatra.infinite.free.R.id.size_others)).setText(formatSize(controller.sizeOf(FileCategory.OTHERS)));
        SafeClickListener clickListener = new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                ((MainActivity) StorageAnalysisFragment.this.getActivity()).navigate(StorageAnalysisFragment.this.getCategory(), StorageAnalysisFragment.this.getItemHash(), Bookmark.create(StorageAnalysisFragment.this.getActivity(), location), "analysis");
            }
        };
        view.findViewById(com.velvatra.infinite.free.R.id.more).setOnClickListener(clickListener);
        view.setOnClickListener(clickListener);
        return view;
    }

    @Override
    protected void reloadData() {
        LayoutInflater inflater;
        // Each reload clears every card and rebuilds them in a fixed order from the current
        // controller data.
        this.container.removeAllViews();
        FileListController controller = getController();
        inflater = LayoutInflater.from(getActivity());
        View view = createTypeSizeCard(inflater, this.container, controller);
        addCard(view);
        // The ad card is added only when it was inflated and the user is not premium now; it stays
        // hidden until showAdView runs.
        if (!(this.adCard == null || UserState.isPremium())) {
            view = this.adCard;
            addCard(view);
        }
        view = createLargeFilesCard(inflater, this.container, controller);
        addCard(view);
        view = createRecycleBinCard(inflater, this.container, controller);
        addCard(view);
        // createCacheCard returns null when caches total zero, and that null is passed to addCard
        // as is.
        view = createCacheCard(inflater, this.container, controller);
        addCard(view);
        // A padding card is always added last, after the data cards.
        view = inflater.inflate(com.velvatra.infinite.free.R.layout.card_last_padding, this.container, false);
        addCard(view);
    }

    private void loadAdCard() {
        // Both checks must pass; otherwise adCard stays null and no ad is requested.
        if (!UserState.isPremium() && AdConfig.isAdEnabled()) {
            // Inflated against the container for layout parameters but not attached; reloadData
            // attaches it.
            this.adCard = (CardView) LayoutInflater.from(getContext()).inflate(com.velvatra.infinite.free.R.layout.card_ads, this.container, false);
            this.adCard.setVisibility(View.GONE);
            // The ad view arrives later through the callback, which fills the already inserted
            // card.
            NativeAdHelper.showAnalysisAd(getActivity(), new NativeAdHelper.AdViewCallback() {
                @Override
                public void onViewReady(View adView) {
                    StorageAnalysisFragment.this.showAdView(adView);
                }
            });
        }
    }

    private void showAdView(View adView) {
        // Premium is checked again because it may change before the ad callback arrives. adCard
        // is set whenever this callback was requested.
        if (!UserState.isPremium()) {
            this.adCard.setVisibility(View.VISIBLE);
            // Each callback adds its ad view to the card, and the card becomes visible.
            this.adCard.addView(adView);
        }
    }

    public FileType getCategory() {
        return FileType.STORAGE_ANALYSIS;
    }

    @Override
    public FileType getViewerType() {
        // The viewer type is the same as this screen's category.
        return getCategory();
    }

    @Override
    protected android.content.AsyncTaskLoader<Boolean> createLoader() {
        // The loader gets the activity context and the cached location shared with
        // createController.
        return new AnalysisLoader(getActivity(), getLocation());
    }
}
