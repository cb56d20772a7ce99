package com.manager.smart.bookmark;

import static com.manager.smart.TestSupport.idleUntil;
import static com.manager.smart.TestSupport.names;
import static com.manager.smart.TestSupport.startMain;
import static com.manager.smart.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.manager.smart.activity.MainActivity;
import com.velvatra.infinite.free.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {

    /** Main menu, Bookmarks, the bookmark at index, then the item of its menu. */
    private static void bookmarkMenu(MainActivity main, int index, int item) {
        shadowOf(main).clickMenuItem(R.id.main_bookmarks);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    private static void rename(MainActivity main, String name) {
        bookmarkMenu(main, 0, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void folderBookmarkIsAddedOpenedRenamedAndRemovedAcrossStarts() throws Exception {
        write("Documents/report.txt", "report");
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.list);
        idleUntil(() -> names(list).contains("Documents"));
        list.performItemClick(null, names(list).indexOf("Documents"), 0);
        idleUntil(() -> names(list).equals(List.of("report.txt")));
        shadowOf(main).clickMenuItem(R.id.menu_bookmark);
        assertEquals("Documents", BookmarkManager.getBookmarks(main).get(0).getName());

        main = startMain();
        rename(main, "Work");
        rename(main, "  ");
        assertEquals("Work", BookmarkManager.getBookmarks(main).get(0).getName());

        bookmarkMenu(main, 0, 0);
        ListView opened = main.findViewById(R.id.list);
        assertTrue(idleUntil(() -> names(opened).equals(List.of("report.txt"))));

        bookmarkMenu(main, 0, 2);
        assertTrue(BookmarkManager.getBookmarks(main).isEmpty());
    }
}
