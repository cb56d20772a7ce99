/*
 * Exercises the apps screen of MainActivity: its user, all-apps and backup tabs, the search and
 * sort of the all-apps list, and the bottom bar actions on selected rows. Apps are registered with
 * Robolectric's shadow package manager before each test. openApps() must run before tab(), tap()
 * or the assertions, since they read the activity it stores. Lists are checked through the AppInfo
 * items of each page's ListView, waiting for background loading to settle.
 */
package com.manager.smart.fragment;

import static com.manager.smart.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.manager.smart.activity.MainActivity;
import com.manager.smart.activity.ResultActivity;
import com.manager.smart.apps.AppInfo;
import com.manager.smart.operation.BackupManager;
import com.manager.smart.widget.AppTabsAdapter;
import com.velvatra.infinite.free.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppTabsFragmentTest {
    /**
     * This is the shadow manager on which install() registers packages and on which the removal
     * test unregisters one.
     */
    private final ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    private MainActivity activity;

    /** A user or system app whose APK holds the text (no APK for null). */
    private void install(String pkg, String label, boolean system, String apk) throws Exception {
        PackageInfo info = new PackageInfo();
        ApplicationInfo app = info.applicationInfo = new ApplicationInfo();
        info.packageName = pkg;
        app.nonLocalizedLabel = label;
        app.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        // An app without an APK points at a path the test never writes, so copying its APK fails.
        app.sourceDir = apk == null ? "/none" : write("apks/" + pkg, apk).getPath();
        pm.installPackage(info);
    }

    @Before
    public void installApps() throws Exception {
        install("com.example.notes", "Notes", false, "notes apk");
        // Clock is flagged as a system app, so it appears only among all apps.
        install("com.example.clock", "Clock", true, "c");
    }

    private ActivityController<MainActivity> openApps() {
        // The command service is bound before the activity starts.
        bindCommandService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.main_go_apps);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private ListView tab(int tab) {
        ((ViewGroup) activity.findViewById(R.id.tab_layout)).getChildAt(tab).performClick();
        ViewPager pager = activity.findViewById(R.id.app_tabs_vp_pager);
        return ((AppTabsAdapter) pager.getAdapter()).getPage(tab).findViewById(R.id.app_page_list);
    }

    private static void assertShows(ListView list, String... expected) {
        // The outcome of the wait is ignored so that the assertion after it reports the two lists
        // that differ.
        idleUntil(() -> names(list).equals(List.of(expected)));
        assertEquals(List.of(expected), names(list));
    }

    /**
     * Shadows the statically imported names(): this one reads the names of the AppInfo items, not
     * the row views.
     */
    private static List<String> names(ListView list) {
        return IntStream.range(0, list.getCount())
                .mapToObj(p -> ((AppInfo) list.getItemAtPosition(p)).getName().toString()).toList();
    }

    /** Selects the row and taps the bottom bar item, past the double-tap guard. */
    private Intent tap(ListView list, int row, int id) {
        list.setItemChecked(row, true);
        // Idles a second so the tap is not taken as a repeat of the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
        // Returns null when the action started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tabsListUserAndAllAppsFilteredAndSorted() throws Exception {
        openApps();
        // The list also holds "File Manager", which install() does not add.
        assertShows(tab(0), "File Manager", "Notes");
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.app_list_swipe_refresh_layout)).isRefreshing());
        ListView all = tab(1);
        assertShows(all, "Clock", "File Manager", "Notes");

        // the search filters "all" only, by name or package, in any case
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((EditText) activity.findViewById(R.id.edit)).setText("CL");
        // "CL" matches Clock by name and com.example.clock by package, but matches neither Notes
        // nor File Manager.
        assertShows(all, "Clock");
        assertShows(tab(0), "File Manager", "Notes");
        search.collapseActionView();
        assertShows(all, "Clock", "File Manager", "Notes");

        shadowOf(activity).clickMenuItem(R.id.menu_view_settings);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // The second item of the view settings reverses the name order.
        assertShows(all, "Notes", "File Manager", "Clock");
    }

    @Test
    public void backupCopiesTheSelectedApksAndReportsTheResult() throws Exception {
        install("com.example.gone", "Gone", false, null);
        ActivityController<MainActivity> controller = openApps();
        ListView downloaded = tab(0);
        // Gone sits at row 1 between File Manager and Notes, so row 2 is Notes.
        assertShows(downloaded, "File Manager", "Gone", "Notes");
        tap(downloaded, 2, R.id.action_app_backup);
        idleUntil(() -> activity.findViewById(R.id.snackbar_text) != null);
        File backup = new File(BackupManager.getBackupDir(), "com.example.notes.apk");
        assertEquals("notes apk", Files.readString(backup.toPath()));
        // The backup tab lists backups by package name.
        assertShows(tab(2), "com.example.notes");

        // failed: a dialog in front, ResultActivity in the background
        tap(tab(0), 1, R.id.action_app_backup);
        assertTrue(idleUntil(() -> activity.getFragmentManager().findFragmentByTag("result") != null));
        tap(downloaded, 1, R.id.action_app_backup);
        // Pausing before this backup ends makes the failure go to a started ResultActivity
        // instead, which carries the failed package.
        controller.pause();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(List.of("com.example.gone"), result.getStringArrayListExtra(ResultActivity.EXTRA_FAIL_PATHS));
    }

    @Test
    public void openPropertiesAndUninstallStartTheSystemScreens() throws Exception {
        openApps();
        ListView all = tab(1);
        assertShows(all, "Clock", "File Manager", "Notes");
        // Clicking the File Manager row starts MainActivity.
        all.performItemClick(null, 1, 1);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent()
                .getClassName());

        Uri notes = Uri.parse("package:com.example.notes");
        // filterEquals compares action, data, type, class and categories, not extras.
        assertTrue(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, notes)
                .filterEquals(tap(all, 2, R.id.action_properties)));
        assertTrue(new Intent(Intent.ACTION_DELETE, notes).filterEquals(tap(all, 2, R.id.action_app_uninstall)));

        // a system app in the selection: refused
        all.setItemChecked(0, true);
        assertNull(tap(all, 2, R.id.action_app_uninstall));
        assertEquals(activity.getString(R.string.include_system_apps),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());

        // removed by the system: the list follows
        pm.removePackage("com.example.notes");
        // The package is removed from the manager and then announced by broadcast before the list
        // is checked.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, notes));
        assertShows(all, "Clock", "File Manager");
    }
}
