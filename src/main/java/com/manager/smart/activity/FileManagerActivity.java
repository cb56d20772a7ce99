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
 * Shows one file screen at a time in R.id.fragment_container, with the chrome the screens share.
 * The layout must hold R.id.toolbar, R.id.main_path_bar, R.id.fragment_container and
 * R.id.main_bottom_menu; call setupChrome() after setContentView.
 */
public class FileManagerActivity extends BaseActivity {
    private android.widget.Toolbar toolbar;
    private TextView pathBar;
    private BottomMenuBar bottomMenu;
    private PickRequest pickRequest = new PickRequest(PickRequest.NONE);

    /** What the activity was started to pick: a folder to save shared items to, or one to hand back. */
    public static class PickRequest {
        public static final int NONE = 0;
        public static final int SAVE_TO = 1;
        public static final int CHOOSE_FOLDER = 2;

        private final int mode;

        public PickRequest(int mode) {
            this.mode = mode;
        }

        public static PickRequest fromIntent(Intent intent) {
            String action = intent.getAction();
            return new PickRequest(IntentFactory.ACTION_SAVE_TO.equals(action) ? SAVE_TO
                    : IntentFactory.ACTION_CHOOSE_FOLDER.equals(action) ? CHOOSE_FOLDER : NONE);
        }

        public boolean isActive() {
            return mode != NONE;
        }

        public int getMode() {
            return mode;
        }
    }

    protected void setupChrome() {
        toolbar = (android.widget.Toolbar) findViewById(R.id.toolbar);
        setActionBar(toolbar);
        pathBar = (TextView) findViewById(R.id.main_path_bar);
        bottomMenu = (BottomMenuBar) findViewById(R.id.main_bottom_menu);
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                onFragmentChanged();
            }
        });
    }

    public void applyTopBarColor(int color) {
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
    }

    public void setTitleText(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title != null ? title : getString(R.string.app_name));
        }
    }

    public void setPathText(CharSequence path, View.OnClickListener listener) {
        if (pathBar == null) {
            return;
        }
        pathBar.setText(path);
        pathBar.setOnClickListener(listener);
        pathBar.setClickable(listener != null);
        pathBar.setVisibility(path == null ? View.GONE : View.VISIBLE);
    }

    public void finishFragment(FileType type, int itemHash, String action) {
        FragmentManager manager = getFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // By id, so that a screen asking again before the pop runs closes only itself.
            manager.popBackStack(manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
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

    public Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentById(R.id.fragment_container);
    }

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

    /** Only browse screens use the path bar and set their own title. */
    protected void onFragmentChanged() {
        Fragment current = getCurrentFragment();
        if (!(current instanceof CloudBrowseFragment)) {
            setPathText(null, null);
            if (current instanceof BaseFileFragment) {
                setTitleText(((BaseFileFragment) current).getViewerType().getLabel(this));
            }
        }
    }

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
        onLeave();
    }

    /** Back on the first screen. */
    protected void onLeave() {
        super.onBackPressed();
    }
}
