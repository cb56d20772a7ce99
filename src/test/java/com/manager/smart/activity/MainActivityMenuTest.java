/*
 * Drives MainActivity's options menu under Robolectric: bookmarks through their chain of dialogs,
 * the settings and dev settings screens the menu starts, and the promo code dialog. The helpers
 * act on the latest shown dialog, so each step depends on the dialog opened just before it. The
 * bookmark test starts the app twice, so the bookmark must outlive the first activity.
 */
package com.manager.smart.activity;

import static com.manager.smart.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.*;

import com.manager.smart.bookmark.BookmarkManager;
import com.velvatra.infinite.free.R;

import java.time.Duration;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Bookmarks, settings and the promo code, as the main menu reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest {

    private static AlertDialog dialog() {
        // Idling first lets a dialog shown by posted work exist before the latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Bookmarks, the first one, then the item of its menu. */
    private static void bookmarkMenu(MainActivity main, int item) {
        // Opens the bookmark list, picks its first entry, then picks an item of that entry's menu;
        // the tests use 0 to open it, 1 to rename it and 2 to remove it.
        shadowOf(main).clickMenuItem(R.id.main_bookmarks);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void rename(MainActivity main, String name) {
        bookmarkMenu(main, 1);
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.text)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The screen the main menu item starts. */
    private static Activity open(MainActivity main, int item) throws Exception {
        // Robolectric only records a started activity, so the recorded intent is built into a real
        // activity here.
        shadowOf(main).clickMenuItem(item);
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next)
                .setup().get();
    }

    @Test
    public void folderBookmarkIsAddedOpenedRenamedAndRemovedAcrossStarts() throws Exception {
        write("Documents/report.txt", "report");
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.list);
        idleUntil(() -> names(list).contains("Documents"));
        list.performItemClick(null, names(list).indexOf("Documents"), 0);
        idleUntil(() -> names(list).equals(List.of("report.txt")));
        // Bookmarks the folder now shown, which is Documents.
        shadowOf(main).clickMenuItem(R.id.menu_bookmark);

        // A fresh activity, so the bookmark must come from where BookmarkManager keeps it.
        main = startMain();
        rename(main, "Work");
        // A name of blanks leaves the earlier name in place, as the next assertion shows.
        rename(main, "  ");
        assertEquals("Work", BookmarkManager.getBookmarks(main).get(0).getName());
        bookmarkMenu(main, 0);
        ListView opened = main.findViewById(R.id.list);
        assertTrue(idleUntil(() -> names(opened).equals(List.of("report.txt"))));
        bookmarkMenu(main, 2);
        assertTrue(BookmarkManager.getBookmarks(main).isEmpty());
    }

    @Test
    public void hiddenFilesSettingReachesTheListAndDevSettingsShowPremiumOff() throws Exception {
        write(".secret", "s");
        write("notes.txt", "n");
        bindCommandService();
        // The controller is kept so that the activity can be paused and resumed after the setting
        // changes.
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = started.get();
        ListView list = main.findViewById(R.id.list);
        assertTrue(idleUntil(() -> names(list).equals(List.of("notes.txt"))));
        open(main, R.id.main_settings).findViewById(R.id.settings_show_hidden_files).performClick();
        // Pausing and resuming main lets it pick up the changed setting, and the list then
        // includes the hidden file.
        started.pause().resume();
        assertTrue(idleUntil(() -> names(list).equals(List.of(".secret", "notes.txt"))));
        // "No" is the dev settings value for premium.
        assertEquals("No", ((TextView) open(main, R.id.main_dev_settings).findViewById(R.id.dev_setting_value)).getText());
    }

    @Test
    public void promoCodeIsFormattedCheckedAndRefused() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.main_promo_code);
        AlertDialog dialog = dialog();
        EditText input = dialog.findViewById(R.id.promo_text);
        // Typing one char at a time lets the field reformat after each append. "ab1-cd2e!fgh3ijk"
        // is upper-cased with '-' and '!' dropped, giving AB1CD2EFGH3IJK, then grouped by four as
        // AB1C-D2EF-GH3I-JK.
        for (char c : "ab1-cd2e!fgh3ijk".toCharArray()) {
            input.getText().append(c);
        }
        assertEquals("AB1C-D2EF-GH3I-JK", input.getText().toString());
        // With 14 characters the code is refused inside the dialog: the error text is the layout's
        // second child and the dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ViewGroup layout = dialog.findViewById(R.id.promo_layout);
        assertEquals("Invalid promo code", ((TextView) layout.getChildAt(1)).getText());
        assertTrue(dialog.isShowing());

        input.getText().append("LM");
        // Appending LM makes 16 characters; idling a second lets delayed work from the dialog run
        // before the second tap, which closes the dialog and reports the refusal in a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Invalid promo code", ShadowToast.getTextOfLatestToast());
    }
}
