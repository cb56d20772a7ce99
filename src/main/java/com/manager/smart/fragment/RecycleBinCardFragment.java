/*
 * Shows the recycle bin as one card in a card list. reloadData rebuilds the container each time
 * with the recycle-bin card, an optional ad card and a trailing padding view. RecycleBinLoader
 * checks emptiness in the background. When its result and the controller both say the bin is
 * empty, the card closes itself, and a toast appears only for the first empty result after each
 * attach. The card's action button empties the bin through OperationRunner, while the card and its
 * "more" view open the bookmark menu. The ad card is inflated once per view and stays hidden until
 * the ad helper delivers a view.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.velvatra.infinite.free.R;
import com.manager.smart.AnalyticsTracker;
import com.manager.smart.FileListController;
import com.manager.smart.FileType;
import com.manager.smart.LogFactory;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.ads.NativeAdHelper;
import com.manager.smart.bookmark.Bookmark;
import com.manager.smart.listener.SafeClickListener;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.operation.BackupOperation;
import com.manager.smart.operation.OperationRunner;
import com.manager.smart.user.AdPolicy;
import com.manager.smart.user.Membership;

import java.util.ArrayList;
import java.util.logging.Logger;

public class RecycleBinCardFragment extends CardListFragment {
    private static final Logger logger = LogFactory.getLogger(RecycleBinCardFragment.class);

    /**
     * Inflated by loadAdCard only for non-premium users when AdPolicy allows ads; otherwise it
     * stays null, which reloadData checks before adding it.
     */
    CardView adCard;
    /**
     * Set on every attach and cleared by the first load that reports true, so the empty-bin toast
     * shows at most once per attach.
     */
    boolean emptyCheckPending;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        emptyCheckPending = true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Each time the card becomes visible again, the controller is notified so it can
            // refresh.
            getController().onShown();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ad view is prepared once per view creation; reloadData only attaches the already
        // inflated card.
        loadAdCard();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected FileListController createController() {
        // This is the same controller that isRecycleBinEmpty inspects in onLoadFinished and that
        // reloadData renders.
        return FileListController.getInstance();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.velvatra.infinite.free.R.menu.category_options, menu);
    }

    @Override
    public FileType getViewerType() {
        return FileType.RECYCLE_BIN_CARD;
    }

    @Override
    protected android.content.AsyncTaskLoader<Boolean> createLoader() {
        return new RecycleBinLoader(getActivity(), getController());
    }

    @Override
    public void onLoadFinished(android.content.Loader<Boolean> loader, Boolean isEmpty) {
        // The base class is told only whether a result exists, which is false just for a null
        // result (loader had no context); emptiness itself is handled below.
        super.onLoadFinished(loader, isEmpty != null);
        if (isEmpty == null)
            return;
        if (isEmpty) {
            // A true result can also mean the controller is still loading, so the card closes only
            // when the items or size confirm emptiness.
            if (isRecycleBinEmpty(getController())) {
                // isAdded keeps the toast from being built with a detached fragment's context.
                if (emptyCheckPending && isAdded()) {
                    Toast.makeText(getContext(), R.string.recycle_bin_is_empty, Toast.LENGTH_LONG).show();
                }
                // The framework's LoaderManager allows no fragment transaction inside
                // onLoadFinished, so the card closes just after it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        finishWithAction("empty_recycle_bin");
                    }
                });
            }
            // Cleared after any true result, even when the card did not close, so later empty
            // results stay silent until the next attach.
            emptyCheckPending = false;
        }
    }

    @Override
    protected boolean isAdsAllowed() {
        // The base class's ads are off here; this fragment inserts its own ad card in reloadData.
        return false;
    }

    @Override
    protected void reloadData() {
        // Clearing first keeps cards from piling up across reloads; the padding filler is always
        // added last.
        container.removeAllViews();
        FileListController recycleBin = getController();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View card = buildCard(inflater, container, recycleBin);
        addCard(card);

        // Premium is checked again, so a user who became premium after loadAdCard loses the ad
        // card on the next reload.
        if (adCard != null && !Membership.isPremium()) {
            addCard(adCard);
        }

        View filler = inflater.inflate(R.layout.card_last_padding, container, false);
        addCard(filler);
    }

    public static boolean isRecycleBinEmpty(FileListController recycleBin) {
        // && binds tighter than ||, so the bin counts as empty when items are null, or when both
        // the total size is 0 and the list has no items. For example, size 0 with 3 items is not
        // empty, and null items are empty whatever the size.
        return recycleBin.getItems() == null || recycleBin.getTotalSize() == 0 && recycleBin.getItems().size() == 0;
    }

    View buildCard(LayoutInflater inflater, ViewGroup container, FileListController recycleBin) {
        View card;
        // The two branches differ only in the subtitle: the empty-bin message when empty, null
        // otherwise.
        if (isRecycleBinEmpty(recycleBin)) {
            card = createFileCard(inflater, container, recycleBin, R.string.recycle_bin,
                    getString(R.string.recycle_bin_is_empty),
                    recycleBin.getTotalSize(),
                    recycleBin.getItems(),
                    4, true);
        } else {
            card = createFileCard(inflater, container, recycleBin, R.string.recycle_bin,
                    null, recycleBin.getTotalSize(), recycleBin.getItems(),
                    4, true);
        }

        // When createFileCard yields null, no listeners are wired and null is returned to
        // reloadData.
        if (card != null) {
            Button emptyButton = (Button) card.findViewById(com.velvatra.infinite.free.R.id.card_action_button);
            emptyButton.setVisibility(View.VISIBLE);
            emptyButton.setText(R.string.menu_empty);
            emptyButton.setOnClickListener(new SafeClickListener(350L) {
                @Override
                public void onSafeClick(View v) {
                    // A nonzero item hash names a connection; if handleStorageClick consumes that
                    // request, emptying is skipped. Hash 0 empties directly.
                    if (getItemHash() != 0) {
                        ConnectionRequest request = FileListController.findRequest(getItemHash());
                        if (handleStorageClick(request)) {
                            return;
                        }
                    }
                    emptyRecycleBin();
                }
            });

            // One listener serves both the "more" view and the whole card, opening the bookmark
            // menu tagged "recyclebin_card".
            SafeClickListener onBookmarkActionListener = new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Bookmark bookmark = Bookmark.create(getActivity(), FileType.RECYCLE_BIN, getItemHash());
                    ((MainActivity) getActivity()).showBookmarkMenu(getViewerType(), getItemHash(), bookmark, "recyclebin_card");
                }
            };
            card.findViewById(R.id.more).setOnClickListener(onBookmarkActionListener);
            card.setOnClickListener(onBookmarkActionListener);
        }

        return card;
    }

    private void emptyRecycleBin() {
        // The analytics event is sent before the operation starts, keyed by this viewer type.
        AnalyticsTracker.getInstance().newEvent("menu_etc", "empty_recycle_bin")
                .put("loc", getViewerType().getKey()).send();
        OperationRunner.run(this,
                null, new BackupOperation.Callback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResult(BackupOperation.OperationStatus status, String errorCode, String message, ArrayList<String> paths) {
                        // Only a failure with NEED_STORAGE_PERMISSION goes to the local storage
                        // request; every other outcome, other failures included, leaves edit mode.
                        if (status == BackupOperation.OperationStatus.FAILURE && "NEED_STORAGE_PERMISSION".equals(errorCode)) {
                            handleStorageClick(ConnectionRequest.LOCAL);
                        } else {
                            setEditMode(false);
                        }
                    }
                });
    }

    private void loadAdCard() {
        if (!Membership.isPremium() && AdPolicy.shouldShowAds()) {
            // The container supplies layout parameters only; the card is not attached here and
            // stays GONE until an ad arrives.
            adCard = (CardView) LayoutInflater.from(getContext())
                    .inflate(R.layout.card_ads, container, false);
            adCard.setVisibility(View.GONE);

            NativeAdHelper.showRecycleBinAd(getActivity(), new NativeAdHelper.AdViewCallback() {
                @Override
                public void onViewReady(View view) {
                    showAdView(view);
                }
            });
        }
    }

    private void showAdView(View adView) {
        // Premium is rechecked when the ad arrives; adCard is non-null because this callback is
        // registered only after inflation.
        if (!Membership.isPremium()) {
            adCard.setVisibility(View.VISIBLE);
            adCard.addView(adView);
        }
    }

    /**
     * As a static nested class, the loader holds only a context and the controller, not the
     * fragment. onStartLoading forces a new load on every start instead of reusing a result.
     */
    public static class RecycleBinLoader extends android.content.AsyncTaskLoader<Boolean> {
        FileListController recycleBin;

        @Override
        public Boolean loadInBackground() {
            return computeIsEmpty();
        }

        public RecycleBinLoader(Context context, FileListController recycleBin) {
            super(context);
            this.recycleBin = recycleBin;
        }

        // Reports true while the recycle bin is still loading.
        public Boolean computeIsEmpty() {
            // A null result makes onLoadFinished return without acting.
            if (getContext() == null) {
                return null;
            } else if (recycleBin.isLoading()) {
                return true;
            } else {
                return recycleBin.isEmpty();
            }
        }

        @Override
        protected void onStartLoading() {
            forceLoad();
        }
    }
}
