/*
 * Tests browsing inside a zip archive opened from a local folder. It covers opening an entry,
 * extracting a selection in place, to a folder named after the archive or to a chosen one, copying
 * entries out, writing changes back on leaving, and closing on a damaged or missing archive. zip()
 * builds the same four-entry archive for each test, and the list helpers find rows by name once
 * background loading has listed them. hold() and extract() start the action mode by long click,
 * choose() answers the extract dialog, and exists() waits for both the file and all tasks to
 * finish.
 */
package com.manager.smart.fragment;

import static com.manager.smart.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Bundle;
import android.view.*;
import android.widget.*;

import com.manager.smart.FileType;
import com.manager.smart.activity.MainActivity;
import com.velvatra.infinite.free.R;

import java.io.*;
import java.util.List;
import java.util.zip.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ArchiveFragmentTest {
    private MainActivity a;

    /**
     * All entries are empty; "dir/" is a folder entry, and the others are files beneath it or at
     * the top.
     */
    private static File zip(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : new String[]{"dir/", "dir/x.txt", "dir/sub/y.txt", "top.txt"}) {
                out.putNextEntry(new ZipEntry(name));
            }
        }
        return file;
    }

    private ListView list() {
        return a.findViewById(R.id.list);
    }

    private int row(String name) {
        idleUntil(() -> names(list()).contains(name));
        // Gives -1 if the name never appears within the wait.
        return names(list()).indexOf(name);
    }

    private void tap(String... names) {
        for (String name : names) {
            list().performItemClick(null, row(name), 0);
        }
    }

    private void hold(String name) {
        int row = row(name);
        // Calls the listener directly, passing the row as the id as well.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, row, row);
    }

    private boolean shows(List<String> names) {
        return idleUntil(() -> names(list()).equals(names));
    }

    /** Extract: 0 here, 1 to a folder named after the archive, 2 to a chosen one. */
    private static void choose(int row) {
        idleUntil(() -> destinations() != null);
        destinations().performItemClick(null, row, 0);
    }

    /** The extract dialog's list, once it is the dialog on top (a progress dialog may still be). */
    private static ListView destinations() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Any other latest dialog, or one no longer showing, gives null so that callers keep
        // waiting.
        return dialog instanceof AlertDialog && dialog.isShowing() ? ((AlertDialog) dialog).getListView() : null;
    }

    private static boolean exists(String path) {
        // Waiting for the tasks too keeps the next step from starting while an extraction is still
        // running.
        return idleUntil(() -> new File(storage(), path).exists() && tasksDone());
    }

    @Test
    public void browseOpenAFileExtractASelectionHereAndCopyOut() throws Exception {
        zip(new File(storage(), "Docs/a.zip"));
        a = startMain();
        tap("Docs", "a.zip");
        // The archive lists only its top level: the folder and the top file.
        assertTrue(shows(List.of("dir", "top.txt")));
        tap("top.txt");
        assertTrue(idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
        // Opening an entry goes through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

        // A file in the way: the folder is asked about once and skipped with all it holds.
        File inTheWay = write("Docs/dir", "file");
        extractHere("dir");
        idleUntil(() -> destinations() != null);
        // The title counts the selection, one folder, not the entries under it.
        assertEquals("1 item", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        choose(0);
        assertTrue(idleUntil(() -> a.getFragmentManager().findFragmentByTag("conflict_dialog") != null));
        AlertDialog conflict = (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("conflict_dialog")).getDialog();
        assertEquals(a.getString(R.string.msg_same_folder_name_differnt_type),
                ((TextView) conflict.findViewById(android.R.id.message)).getText().toString());
        // The negative button skips the folder; no result dialog follows, so a skip is not
        // reported as a failure.
        conflict.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(idleUntil(() -> tasksDone()));
        assertNull(a.getFragmentManager().findFragmentByTag("conflict_dialog"));
        assertNull(a.getFragmentManager().findFragmentByTag("result"));

        inTheWay.delete();
        extractHere("dir");
        choose(0);
        // Paths go parent first: the entries keep their folders.
        assertTrue(exists("Docs/dir/sub/y.txt"));
        // Only "dir" was selected, so top.txt stays in the archive.
        assertFalse(new File(storage(), "Docs/top.txt").exists());

        // A copy from the archive is pasted after the archive has closed.
        hold("top.txt");
        a.findViewById(R.id.action_copy).performClick();
        a.onBackPressed();
        // Back leaves the archive for its folder, where the extracted dir now sits.
        assertTrue(shows(List.of("dir", "a.zip")));
        a.findViewById(R.id.bottom_menu_paste).performClick();
        // The copied entry arrives even though the archive it came from is closed.
        assertTrue(exists("Docs/top.txt"));
    }

    private void extractHere(String name) {
        hold(name);
        a.findViewById(R.id.bottom_action_more).performClick();
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the extract item.
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.menu_extract));
    }

    private void extract(String name, int row) {
        hold(name);
        // The action mode menu is reachable only through the fragment, so its handler is called
        // directly.
        CloudBrowseFragment browse = (CloudBrowseFragment) a.getCurrentFragment();
        browse.onActionItemClicked(null, browse.getActionMode().getMenu().findItem(R.id.menu_extract));
        choose(row);
    }

    @Test
    public void extractFromTheListToAFolderNamedAfterItOrAChosenOne() throws Exception {
        zip(new File(storage(), "Docs/my.v2.zip"));
        new File(storage(), "Docs/Out").mkdirs();
        MainActivity main = a = startMain();
        tap("Docs");
        // Row 1 extracts into a folder named after the archive; only the last extension is
        // dropped, giving my.v2.
        extract("my.v2.zip", 1);
        assertTrue(exists("Docs/my.v2/dir/sub/y.txt"));
        extract("my.v2.zip", 2);

        // Row 2 starts a picker. The same intent starts a second MainActivity, and that activity's
        // selection result is handed back to the first.
        Intent pick = shadowOf(main).getNextStartedActivity();
        a = Robolectric.buildActivity(MainActivity.class, pick).setup().get();
        tap("Out");
        a.findViewById(R.id.bottom_menu_select).performClick();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        assertTrue(exists("Docs/Out/dir/sub/y.txt"));
    }

    private void newFolder(String name) {
        // Waits for the archive's own listing before using its menu.
        shows(List.of("dir", "top.txt"));
        shadowOf(a).clickMenuItem(R.id.menu_new);
        // Item 0 of the new-item dialog is a folder.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.file_name) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.file_name)).setText(name);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Returns once the new folder is listed.
        row(name);
    }

    @Test
    public void changesAreWrittenBackOnceWhenLeaving() throws Exception {
        File archive = zip(new File(storage(), "Docs/a.zip"));
        a = startMain();
        tap("Docs", "a.zip");
        newFolder("made");
        // A folder already at the temp path blocks the write-back, so leaving reports that the
        // archive could not be updated, and the archive closes anyway.
        new File(storage(), "Docs/a.zip.tmp").mkdir();
        a.onBackPressed();
        assertTrue(idleUntil(() -> "Could not update the archive".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(shows(List.of("a.zip")));

        tap("a.zip");
        newFolder("made");
        // Held, the archive is still being written at the second back, which is then ignored.
        synchronized (((ArchiveFragment) a.getCurrentFragment()).getOperator()) {
            a.onBackPressed();
            a.onBackPressed();
        }
        // There is one progress dialog per write-back in this test, the failed one and this one,
        // so the second back started none.
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
        assertTrue(shows(List.of("a.zip")));
        // The ignored back neither reached the folder below nor left the app.
        assertFalse(a.isFinishing());
        try (ZipFile zip = new ZipFile(archive)) {
            assertNotNull(zip.getEntry("made/"));
        }
    }

    @Test
    public void aDamagedArchiveClosesItselfOnlyATempArchiveIsReadOnly() throws Exception {
        bindCommandService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        a = main.get();
        File sd = new File(a.getExternalFilesDir(null), "sdcard");
        sd.mkdirs();
        // Creates an empty file under the zip name.
        new FileOutputStream(new File(sd, "bad.zip")).close();
        a.openLocation(FileType.SDCARD, 0, null);
        tap("bad.zip");
        assertTrue(idleUntil(() -> "The archive is damaged".equals(ShadowToast.getTextOfLatestToast())));
        // The damaged archive closes, and its folder's listing returns.
        assertTrue(idleUntil(() -> ((BaseFileFragment) a.getCurrentFragment()).getViewerType() == FileType.SDCARD));

        ArchiveFragment temp = new ArchiveFragment();
        Bundle args = CloudBrowseFragment.createArguments(FileType.ARCHIVE_VIEWER, 1, zip(new File(sd, "t.zip")).getPath());
        // Marks the archive as temporary, which makes it read only.
        args.putBoolean("is_temp_file", true);
        temp.setArguments(args);
        a.showFragment(temp, "archive", true);
        assertTrue(shows(List.of("dir", "top.txt")));
        // The add button is hidden in a read-only archive.
        assertEquals(View.GONE, a.findViewById(R.id.browse_add).getVisibility());

        // Gone when its screen is restored, the archive is reported missing and closes.
        new File(sd, "t.zip").delete();
        // Recreating restores the archive screen, which now finds its file gone.
        a = main.recreate().get();
        assertTrue(idleUntil(() -> "File not found".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(idleUntil(() -> ((BaseFileFragment) a.getCurrentFragment()).getViewerType() == FileType.SDCARD));
    }
}
