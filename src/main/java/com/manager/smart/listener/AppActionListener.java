/*
 * Callbacks from an app list to its host: a tap, a request for an app's details, the start and end
 * of an action mode with its menu, and each change of the selected apps.
 */
package com.manager.smart.listener;

import android.view.ActionMode;
import android.view.Menu;

import com.manager.smart.apps.AppInfo;

import java.util.List;

/** What the app-list pages report to the screen that holds them. */
public interface AppActionListener {
    void onAppClicked(AppInfo app);

    void onAppInfoRequested(AppInfo app);

    void onActionModeStarted(ActionMode mode, Menu menu);

    void onActionModeStopped();

    void onSelectionChanged(List<AppInfo> items);
}
