package com.manager.smart.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velvatra.infinite.free.R;
import com.manager.smart.FileType;
import com.manager.smart.common.IntentFactory;
import com.manager.smart.fragment.BaseFileFragment;
import com.manager.smart.fragment.CloudBrowseFragment;
import com.manager.smart.widget.BottomMenuBar;

/**
 * An activity that shows one file screen at a time in R.id.fragment_container, with the chrome the
 * screens share: the toolbar, the path bar and the bottom paste/pick bar. It also carries the pick
 * request (save-to or choose-folder) it was started with. The layout must hold R.id.toolbar,
 * R.id.main_path_bar, R.id.fragment_container and R.id.main_bottom_menu; call setupChrome() after
 * setContentView.
 */
public class FileManagerActivity extends BaseActivity {
    private android.supports.v7.widget.Toolbar toolbar;
    private TextView pathBar;
    private BottomMenuBar bottomMenu;
    private PickRequest pickRequest = new PickRequest(PickRequest.NONE);

    /**
     * What the activity was started to pick, if anything: a folder to save shared items to, or a
     * folder to hand back as the result.
     */
    public static class PickRequest {
        public static final int NONE = 0;
        public static final int SAVE_TO = 1;
        public static final int CHOOSE_FOLDER = 2;

        private final int mode;

        public PickRequest(int mode) {
            this.mode = mode;
        }

        /** The request of a start intent (IntentFactory.ACTION_SAVE_TO / ACTION_CHOOSE_FOLDER). */
        public static PickRequest fromIntent(Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if (IntentFactory.ACTION_SAVE_TO.equals(action)) {
                return new PickRequest(SAVE_TO);
            }
            if (IntentFactory.ACTION_CHOOSE_FOLDER.equals(action)) {
                return new PickRequest(CHOOSE_FOLDER);
            }
            return new PickRequest(NONE);
        }

        public boolean isActive() {
            return mode != NONE;
        }

        public int getMode() {
            return mode;
        }
    }

    protected void setupChrome() {
        toolbar = (android.supports.v7.widget.Toolbar) findViewById(R.id.toolbar);
        a(toolbar);
        pathBar = (TextView) findViewById(R.id.main_path_bar);
        bottomMenu = (BottomMenuBar) findViewById(R.id.main_bottom_menu);
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                onFragmentChanged();
            }
        });
    }

    /** The colour of the top bar (the screens pass R.color.topbar_color). */
    public void applyTopMargin(int color) {
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
    }

    public void setTitleText(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title != null ? title : getString(R.string.app_name));
        }
    }

    /** Shows the path bar with the text, or hides it for null. */
    public void setPathText(CharSequence path, View.OnClickListener listener) {
        if (pathBar == null) {
            return;
        }
        pathBar.setText(path);
        pathBar.setOnClickListener(listener);
        pathBar.setClickable(listener != null);
        pathBar.setVisibility(path == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Closes the screen of a location: back to the screen under it, or away to the start screen
     * when there is none.
     */
    public void finishFragment(FileType type, int itemHash, String action) {
        FragmentManager manager = getFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            navigate(type, itemHash, action);
        }
    }

    public BottomMenuBar getBottomMenu() {
        return bottomMenu;
    }

    public PickRequest getPickRequest() {
        return pickRequest;
    }

    public void setPickRequest(PickRequest request) {
        pickRequest = request;
    }

    /** The screen shown in the container. */
    public Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Shows a screen in the container, keeping the current one under it when asked. */
    public void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentManager manager = getFragmentManager();
        android.app.FragmentTransaction transaction = manager.beginTransaction()
                .replace(R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
        manager.executePendingTransactions();
        onFragmentChanged();
    }

    /**
     * Only browse screens use the path bar and set their own title; the others get no path bar and
     * their location type's name as title.
     */
    protected void onFragmentChanged() {
        Fragment current = getCurrentFragment();
        if (!(current instanceof CloudBrowseFragment)) {
            setPathText(null, null);
            if (current instanceof BaseFileFragment) {
                setTitleText(((BaseFileFragment) current).getViewerType().getLabel(this));
            }
        }
    }

    /** The toolbar gives way to a selection (action mode) bar. */
    public void hideNavigation() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    public void showNavigation() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    public void enterActionMode() {
        hideNavigation();
    }

    public void exitActionMode() {
        showNavigation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFileFragment && ((BaseFileFragment) fragment).onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The screen shown handles Back first (leaving a selection or a sub-folder). */
    @Override
    public void onBackPressed() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFileFragment && ((BaseFileFragment) fragment).onBackPressed()) {
            return;
        }
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            return;
        }
        super.onBackPressed();
    }
}
