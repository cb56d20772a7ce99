/*
 * Common base for the file screens hosted by FileManagerActivity. It applies the status bar and
 * top bar colours, and it drives the host's shared bottom menu: a select/cancel bar while a pick
 * request is active, paste actions while SelectionManager holds items, hidden otherwise. It tracks
 * the current ActionMode. When a BackupOperation is ready, it starts CommandService, binds to it
 * and hands over the operation's task. It also manages a swipe-dismissable native ad inside
 * MainActivity's ad container, whose state lives on the activity, and refreshes it when the view
 * is created or the fragment is shown again. Subclasses supply the viewer type, item hash, back
 * handling and paste behaviour, and the host finishes a screen by its viewer type and item hash.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.SwipeDismissBehavior;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.manager.smart.AnalyticsTracker;
import com.manager.smart.FileType;
import com.manager.smart.activity.FileManagerActivity;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.ads.NativeAdHelper;
import com.manager.smart.ads.NativeAdHelper.AdState;
import com.manager.smart.compat.CookieUtils;
import com.manager.smart.compat.DeviceVersion;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.helper.BaseAsyncTask;
import com.manager.smart.helper.CommonUtils;
import com.manager.smart.helper.ViewUtils;
import com.manager.smart.listener.SafeClickListener;
import com.manager.smart.operation.BackupOperation;
import com.manager.smart.task.FileTask;
import com.manager.smart.operation.SelectionManager;
import com.manager.smart.service.CommandService;
import com.manager.smart.user.AdConfig;
import com.manager.smart.user.PremiumManager;
import com.manager.smart.user.UserManager;
import com.manager.smart.widget.BottomMenuBar;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.logging.Logger;

public abstract class BaseFileFragment
        extends android.app.Fragment implements FileActionListener {

    /**
     * The application context, captured on attach so that code finishing after the activity is
     * gone, such as a background task, can still show toasts and read colours.
     */
    private Context appContext;

    /**
     * Created on first use from getViewerType() and getItemHash(), so a subclass's hash must be
     * ready by the first getOperation call.
     */
    private ConnectionRequest operation;

    private static final Logger logger = Logger.getLogger("FileManager.BaseFileFragment");

    /**
     * Set in onActionModeCreated and cleared only by clearActionMode. finishActionMode does not
     * clear it, so isActionModeActive stays true until clearActionMode runs.
     */
    private ActionMode actionMode;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are wired before the visibility update, and the ad check comes last so it sees
        // the final bottom-bar state.
        setupBottomMenu();
        updateBottomMenu();
        checkAdRefresh();
    }

    public abstract void setEditMode(boolean editMode);

    @Override
    public void onAttach(Context context) {
        // Each attach starts with no pending refresh request.
        refreshRequested = false;
        appContext = context.getApplicationContext();

        super.onAttach(context);

        // onHiddenChanged(false) applies the styling again when the fragment is shown.
        if(!isHidden()) {
            applyStatusBarColors();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.getInstance().trackScreen(getViewerType().getTag());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The bottom menu and bars belong to the host and are shared by all its fragments, so a
        // fragment being shown again takes them over from whichever fragment set them last.
        if(!hidden) {
            setupBottomMenu();
            updateBottomMenu();
            applyStatusBarColors();
            checkAdRefresh();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen height in dp changes with rotation, and that height is one of the conditions for
        // showing the ad.
        updateAdVisibility();
    }

    public boolean isActive() {
        // True only while state is not yet saved and both the activity and view exist, which is
        // when fragment transactions are allowed.
        return !isStateSaved() && getActivity() != null && getView() != null;
    }

    void applyStatusBarColors() {
        setStatusBarColor(getStatusBarColor());
        setTopBarColor(getTopBarColor());
    }

    FileManagerActivity getActivityHost() {
        return (FileManagerActivity) getActivity();
    }

    Context getAppContext() {
        return appContext;
    }

    /**
     * Returns false without switching when the fragment is not active, so the caller knows the
     * dialog was not shown.
     */
    @Override
    public boolean onPathAction(android.app.DialogFragment dialog, String tag, boolean addToStack) {
        if(!isActive()) {
            return false;
        }
        CommonUtils.switchFragment(getFragmentManager(), dialog, tag, addToStack);
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected int getStatusBarColor() {
        // Devices below API 23 get a separate status bar colour resource.
        if(Build.VERSION.SDK_INT < 23) {
            return getAppContext().getColor(com.velvatra.infinite.free.R.color.statusbar_color_before_23);
        } else {
            return getAppContext().getColor(com.velvatra.infinite.free.R.color.statusbar_color);
        }
    }

    protected int getTopBarColor() {
        return getAppContext().getColor(com.velvatra.infinite.free.R.color.topbar_color);
    }

    protected void setStatusBarColor(int statusBarColor) {
        if(getActivity() == null) {
            return;
        }
        if(!DeviceVersion.supportsColoredStatusBar()) {
            return;
        }
        CookieUtils.setStatusBarColor(getActivity().getWindow(), statusBarColor);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getActivity().getWindow().getDecorView();
            int oldOptions = decor.getSystemUiVisibility();
            // The light-status-bar flag asks the system for dark icons on a bright bar. White
            // (luminance 1.0) sets the flag, black (0.0) clears it, and the other visibility bits
            // are kept by masking only that flag.
            if(ViewUtils.relativeLuminance(statusBarColor) > 0.4f) {
                decor.setSystemUiVisibility(oldOptions | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                decor.setSystemUiVisibility(oldOptions & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
            }
        }
    }


    protected void setTopBarColor(int color) {
        if(getActivity() == null) {
            return;
        }
        getActivityHost().applyTopBarColor(color);
    }

    protected void setTitle(String title) {
        if(getActivity() == null) {
            return;
        }
        getActivityHost().setTitleText(title);
    }

    /**
     * Title of this screen for the host's toolbar. Null leaves the host's title as it is.
     */
    protected String getTitle() {
        return null;
    }

    /**
     * True while the host activity is resumed, so a snackbar or dialog can be shown. Otherwise a
     * caller falls back to a toast or the application context.
     */
    protected boolean isInForeground() {
        return getActivity() != null && isResumed();
    }

    /**
     * Shows the dialog under the tag. With setTarget this fragment becomes the dialog's target, so
     * the dialog can call back into it.
     */
    protected void showDialog(android.app.DialogFragment dialog, String tag, boolean setTarget) {
        if (getFragmentManager() == null) {
            return;
        }
        if (setTarget) {
            dialog.setTargetFragment(this, 0);
        }
        dialog.show(getFragmentManager(), tag);
    }

    /**
     * Asks the host to close the screen identified by viewer type and item hash; subclasses can
     * override this to run work before finishing.
     */
    protected void finishWithAction(String action) {
        // With getActivity() null there is nothing to finish. The three state flags are reported so
        // the caller's timing can be traced.
        if(getActivity() == null) {
            Reporter.getInstance().createReport()
                    .title("FINISH SELF NULL ACTIVITY")
                    .severe()
                    .message("Detached:" + this.isDetached() + ",Added:" + this.isAdded() + ",Removing:" + this.isRemoving())
                    .send();
            return;
        }
        getActivityHost().finishFragment(getViewerType(), getItemHash(), action);
    }


    /**
     * A menuId of 0 leaves the action-mode menu empty. Ads are re-evaluated because an active
     * action mode hides them.
     */
    protected void onActionModeCreated(ActionMode mode, Menu menu, int menuId) {
        actionMode = mode;
        menu.clear();
        if (menuId != 0) {
            getActivity().getMenuInflater().inflate(menuId, menu);
        }
        updateAdVisibility();
    }

    public boolean isActionModeActive() {
        return actionMode != null;
    }

    protected ActionMode getActionMode() {
        return actionMode;
    }

    public void finishActionMode() {
        if(actionMode != null) {
            actionMode.finish();
            updateAdVisibility();
        }
    }

    public void invalidateActionMode() {
        if(actionMode != null) {
            actionMode.invalidate();
        }
    }

    public void clearActionMode() {
        actionMode = null;
    }

    /**
     * A BackupOperation that is not FILLED is reported as severe but still run. The task reference
     * is read before operation.clear() is called, and only that reference reaches the service.
     */
    @Override
    public void onOperationChanged(BackupOperation operation, final boolean removeOriginal) {

        final Activity activity = getActivity();
        if(activity == null) {
            return;
        }

        if(operation.getState() != BackupOperation.State.FILLED ) {
            Reporter.getInstance()
                    .report("INFO NOT FILLED!!!")
                    .severe()
                    .message(operation.getClass().getName() + " : " + operation.getState().name())
                    .send();
        }

        final FileTask task = operation.getTask();
        operation.clear();

        // The service is started as well as bound, so it keeps running after the unbind that
        // follows the hand-off.
        Intent intent = new Intent(activity, CommandService.class);
        activity.startService(intent);

        activity.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                CommandService.CommandBinder binder = (CommandService.CommandBinder) service;
                CommandService commandService = binder.getService();
                // getActivity() is read when the connection arrives, not the activity captured
                // above. The connection unbinds itself right after passing the task.
                commandService.runTask(getActivity(), BaseFileFragment.this, task, removeOriginal);
                activity.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, Context.BIND_AUTO_CREATE);

    }
    /**
     * Set by requestRefresh and reset on each attach; subclasses poll it through
     * isRefreshRequested.
     */
    private boolean refreshRequested;

    public void requestRefresh() {
        refreshRequested = true;
    }

    public boolean isRefreshRequested() {
        return refreshRequested;
    }

    public ConnectionRequest getOperation() {
        if(operation == null) {
            operation = ConnectionRequest.create(getViewerType(), getItemHash());
        }
        return operation;
    }

    public abstract boolean onBackPressed();
    public abstract int getItemHash();
    public abstract void refresh();
    public abstract boolean isModifiable();
    public abstract FileType getViewerType();
    public String getPath() { return null; }
    public abstract void setPath(String path);

    public abstract void onPaste();

    /**
     * Used outside pick mode: cancel clears the shared selection, and both paste buttons go
     * through onPasteClick.
     */
    View.OnClickListener pasteClickListener = new SafeClickListener() {
        @Override
        public void onSafeClick(View v) {
            switch (v.getId()) {
                case com.velvatra.infinite.free.R.id.bottom_menu_cancel:
                    cancelPaste(true);
                    break;
                case com.velvatra.infinite.free.R.id.bottom_menu_paste_here:
                case com.velvatra.infinite.free.R.id.bottom_menu_paste:
                    onPasteClick();
                    break;
            }
        }
    };

    /**
     * Used while a pick request is active: cancel ends the pick, and select is passed to
     * onSecondaryClick, which subclasses override.
     */
    View.OnClickListener cancelClickListener = new SafeClickListener() {
        @Override
        public void onSafeClick(View v) {
            switch (v.getId()) {
                case com.velvatra.infinite.free.R.id.bottom_menu_cancel:
                    onCancelSelect();
                    break;
                case com.velvatra.infinite.free.R.id.bottom_menu_select:
                    onSecondaryClick();
                    break;
            }
        }
    };

    public void setupBottomMenu() {

        if(getActivity() == null) {
            return;
        }

        BottomMenuBar bottomMenu = getActivityHost().getBottomMenu();
        // The same cancel button id gets a different listener depending on whether a pick request
        // is active.
        if(getActivityHost().getPickRequest().isActive()) {
            bottomMenu.setOnClickListener(com.velvatra.infinite.free.R.id.bottom_menu_cancel, cancelClickListener);
            bottomMenu.setOnClickListener(com.velvatra.infinite.free.R.id.bottom_menu_select, cancelClickListener);
        } else {
            bottomMenu.setOnClickListener(com.velvatra.infinite.free.R.id.bottom_menu_cancel, pasteClickListener);
            bottomMenu.setOnClickListener(com.velvatra.infinite.free.R.id.bottom_menu_paste, pasteClickListener);
            bottomMenu.setOnClickListener(com.velvatra.infinite.free.R.id.bottom_menu_paste_here, pasteClickListener);
        }
    }

    public void updateBottomMenu() {
        if(getActivity() == null) {
            return;
        }

        FileManagerActivity activity = getActivityHost();
        BottomMenuBar bottomMenu = activity.getBottomMenu();
        // Only the host's current fragment may change the shared bar, so a hidden fragment cannot
        // hide or repopulate it.
        if(activity.getCurrentFragment() != BaseFileFragment.this) {
            return;
        }

        // A pick request takes priority over the clipboard; with neither, the bar is hidden. Ad
        // visibility is re-evaluated afterwards because a visible paste selection hides the ad.
        if(getActivityHost().getPickRequest().isActive()) {
            bottomMenu.setVisibility(View.VISIBLE);
            bottomMenu.reset();
            bottomMenu.showSelectActions(false);
        } else if(SelectionManager.getInstance().hasItems()) {
            bottomMenu.setVisibility(View.VISIBLE);
            bottomMenu.reset();
            bottomMenu.showPasteActions(SelectionManager.getInstance().getItems(), isModifiable());
        } else {
            bottomMenu.setVisibility(View.GONE);
        }
        updateAdVisibility();
    }

    public void onSecondaryClick() {
    }

    /**
     * Ends a pick request by returning RESULT_CANCELED to the caller and closing the activity.
     */
    public void onCancelSelect() {
        final Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        AnalyticsTracker.getInstance().newEvent("menu_bottom", "cancel_select").put("loc", getViewerType().getTag()).send();
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    /**
     * Times of the last paste and last cancel, used by onPasteClick to tell a late double tap
     * apart from an unexpected empty selection.
     */
    private long lastPasteTime;
    private long lastCancelTime;
    public void cancelPaste(boolean click) {
        // The selection is cleared and timed even without an activity; only the menu refresh and
        // tracking need one.
        SelectionManager.getInstance().clear();
        lastCancelTime = System.currentTimeMillis();

        if(getActivity() == null) {
            return;
        }

        getActivity().invalidateOptionsMenu();
        updateBottomMenu();

        String info = click ? "manual" : "byapp";
        AnalyticsTracker.getInstance().newEvent("menu_bottom", "cancel_paste").put("loc", getViewerType().getTag()).put("info", info).send();

    }

    public void onPasteClick() {
        // A paste with nothing selected is reported only when neither a cancel nor a paste
        // happened in the last 1000 ms. A cancel at t followed by a paste at t+400 ms is not
        // reported, but the bar is still refreshed so the stale buttons go away.
        if(!SelectionManager.getInstance().hasItems()) {
            if(System.currentTimeMillis() - lastCancelTime > 1000 &&
                    System.currentTimeMillis() - lastPasteTime > 1000 ) {
                Reporter.getInstance()
                        .report("PASTE")
                        .message(System.currentTimeMillis() - lastCancelTime + "," + (System.currentTimeMillis() - lastPasteTime))
                        .send();
            }
            updateBottomMenu();
            return;
        }

        lastPasteTime = System.currentTimeMillis();
        onPaste();
        AnalyticsTracker.getInstance().newEvent("menu_bottom", "paste").put("loc", getViewerType().getTag()).send();
    }



    /********** Desktop Ads ***********/

    protected boolean isAdsAllowed() {
        return AdConfig.isAdsEnabled();
    }

    /**
     * Runs loadAds off the UI thread and reapplies the app theme to the activity when it finishes.
     */
    private class DesktopAdsTask extends BaseAsyncTask<Void, Void, Object> {

        DesktopAdsTask() {
            super(Priority.HIGHER);
        }

        @Override
        protected Object doInBackground(Void... params) {
            BaseFileFragment.this.loadAds();
            return null;
        }
        @Override
        protected void onPostExecute(Object result) {
            ViewUtils.applyAppTheme(getActivity());
        }
    }

    /**
     * Empties and hides the container and sets the state back to NOT_LOADED, so checkAdRefresh
     * will not request a new ad.
     */
    protected void hideDesktopAds() {
        CoordinatorLayout layout = getCoordinatorLayout();
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
            setAdState(AdState.NOT_LOADED);
        }
    }

    /**
     * A request is skipped when the screen is shorter than the configured minimum height, when the
     * user is premium, or when desktop ads are disabled in the config.
     */
    protected void showDesktopAds() {
        if(CommonUtils.screenHeightDp(getActivity()) < UserManager.getInstance().getMinAdScreenHeight()) {
            return;
        }

        if(PremiumManager.isPremium()) {
            return;
        }

        if(!AdConfig.isDesktopAdsEnabled()) {
            logger.severe("DESKTOP ADS SKIPPED");
            return;
        }
        AnalyticsTracker.getInstance().newEvent("ads", "desktop_ads_request").send();
        new DesktopAdsTask().execute();
    }

    /**
     * Only MainActivity holds an ad container, so in any other host every ad method does nothing,
     * getLastAdTime returns 0 and getAdState returns NOT_LOADED.
     */
    private CoordinatorLayout getCoordinatorLayout() {
        if(getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getAdContainer();
        }
        return null;
    }

    private long getLastAdTime() {
        if(getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getLastAdTime();
        }
        return 0;
    }

    private AdState getAdState() {
        if(getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getAdState();
        }
        return AdState.NOT_LOADED;
    }

    private void setAdState(AdState state) {
        if(getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setAdState(state);
        }
    }

    /**
     * Runs when the user swipes the ad away; the SWIPED state makes checkAdRefresh wait 30 minutes
     * before requesting another.
     */
    private void onAdSwiped() {
        CoordinatorLayout layout  = getCoordinatorLayout();
        if(layout != null) {
            layout.setVisibility(View.GONE);
            layout.removeAllViews();
            setAdState(AdState.SWIPED);
        }

    }

    /**
     * The ad becomes swipe-dismissable only when its layout params are CoordinatorLayout.LayoutParams. A
     * swipe sets SWIPED, which delays the next request by 30 minutes (see checkAdRefresh).
     */
    private void attachSwipeBehavior(View ad) {
        ViewGroup.LayoutParams lp = ad.getLayoutParams();
        if(lp instanceof CoordinatorLayout.LayoutParams) {
            SwipeDismissBehavior<ViewGroup> behavior = new SwipeDismissBehavior<ViewGroup>() {
                @Override
                public boolean canSwipeDismissView(View child) {
                    return true;
                }
            };


            // The ad starts fading after being dragged 10% of its width and is fully transparent
            // at 60%.
            behavior.setStartAlphaSwipeDistance(0.1f);
            behavior.setEndAlphaSwipeDistance(0.6f);
            behavior.setSwipeDirection(2);
            behavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
                @Override
                public void onDismiss(View view) {
                    onAdSwiped();
                }

                @Override
                public void onDragStateChanged(int state) {
                }
            });
            ((CoordinatorLayout.LayoutParams) lp).setBehavior(behavior);
        }
    }

    /**
     * The ad is added and marked LOADED even while this fragment is hidden; only the container
     * stays invisible until the fragment is shown again.
     */
    private void showAdView(View ad) {

        if(getActivity() == null) {
            return;
        }

        if(PremiumManager.isPremium()) {
            return;
        }


        CoordinatorLayout layout = getCoordinatorLayout();
        if(layout != null) {
            layout.removeAllViews();
            layout.addView(ad);
            attachSwipeBehavior(ad);
            setAdState(AdState.LOADED);
            if(!isHidden()) {
                layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The container is hidden first and shown again only when ads are allowed, an ad is loaded, no
     * action mode or paste selection is active, and the screen is tall enough.
     */
    private void updateAdVisibility() {
        CoordinatorLayout layout = getCoordinatorLayout();
        if(layout != null) {
            layout.setVisibility(View.GONE);
            if(isAdsAllowed() && getAdState() == AdState.LOADED && !isActionModeActive() && !SelectionManager.getInstance().hasItems()
                    && CommonUtils.screenHeightDp(getActivity()) >= UserManager.getInstance().getMinAdScreenHeight()) {
                layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the LOADED and SWIPED states lead to a new request, each after its own interval. An ad
     * swiped away 20 minutes ago is left alone, while one swiped 31 minutes ago triggers a
     * request.
     */
    private void checkAdRefresh() {
        if (isAdsAllowed()) {
            AdState state = getAdState();
            switch (state) {
                case LOADED:
                    if(System.currentTimeMillis() - getLastAdTime() > AdConfig.getRefreshInterval()) {
                        showDesktopAds();
                    }
                    break;
                case SWIPED:
                    if (System.currentTimeMillis() - getLastAdTime() > 30L * 60L * 1000L) { // 30min
                        showDesktopAds();
                    }
                    break;
            }
        }
    }

    /**
     * Does nothing once the fragment is detached. The helper's callback places the ready view
     * through showAdView, which checks the activity again.
     */
    private void loadAds() {
        if(!isAdded()) {
            return;
        }
        NativeAdHelper.showDesktopAd(getActivity(), new NativeAdHelper.AdViewCallback() {
            @Override
            public void onViewReady(View view) {
                showAdView(view);
            }
        });
    }


}
