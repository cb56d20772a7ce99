/*
 * Runs the local-file jobs through MainActivity as a user starts them: navigation, sorting,
 * opening files, new names, rename, delete, paste, compress and properties. start() writes each
 * file with its own path as content, so every size is known, and it must run first because the
 * other helpers use the activity and list it stores. The row helpers locate views by the name's
 * index, which holds while the whole listing is laid out from its first row. Dialogs are found by
 * their fragment tag and waited for, as most appear after background work.
 */
package com.manager.smart.fragment;

import static com.manager.smart.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.os.StrictMode;
import android.view.*;
import android.widget.*;

import com.manager.smart.activity.*;
import com.manager.smart.file.LocationManager;
import com.manager.smart.helper.BaseAsyncTask;
import com.velvatra.infinite.free.R;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The local-file jobs as a user starts them; each file holds its own path as text. */
@RunWith(RobolectricTestRunner.class)
public class CloudBrowseFragmentTest {
    private ActivityController<MainActivity> main;
    private MainActivity a;
    private ListView list;

    @After
    public void allowFileUris() {
        // Restores the VM policy after each test, so the fatal file-Uri check set in one test does
        // not carry over to the next.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }

    private void start(String... files) throws Exception {
        for (String f : files) {
            write(f, f);
        }
        bindCommandService();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        a = main.get();
        list = a.findViewById(R.id.list);
        // Waits for the first listing, which is loaded in the background.
        idleUntil(() -> !names(list).isEmpty());
    }

    private void tap(String name, String shown) {
        idleUntil(() -> names(list).contains(name));
        int p = names(list).indexOf(name);
        // Passes the row view so the click acts as a tap on it, then waits for a name from the new
        // listing.
        list.performItemClick(list.getChildAt(p), p, 0);
        idleUntil(() -> names(list).contains(shown));
    }

    private void select(String... names) {
        // Idles a second so the first long click is not taken as a repeat of the previous tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (String n : names) {
            // The child index equals the list position only while the list starts at its first
            // row.
            list.getChildAt(names(list).indexOf(n)).performLongClick();
        }
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private void menu(int id) {
        CloudBrowseFragment f = (CloudBrowseFragment) a.getCurrentFragment();
        // Action mode items are reached through the fragment's handler rather than through a view.
        f.onActionItemClicked(f.getActionMode(), f.getActionMode().getMenu().findItem(id));
    }

    private Dialog dialog(String tag) {
        idleUntil(() -> a.getFragmentManager().findFragmentByTag(tag) != null);
        // Returns the fragment's dialog, which stays the same object while its text changes.
        return ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
    }

    /** Waits for the text, which a background count reaches in steps. */
    private static void shows(Dialog d, int id, String expected) {
        idleUntil(() -> ((TextView) d.findViewById(id)).getText().toString().equals(expected));
        assertEquals(expected, ((TextView) d.findViewById(id)).getText().toString());
    }

    /** Types the name, taps OK and returns the error shown. */
    private static String ok(Dialog d, String name) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) d.findViewById(R.id.file_name)).setText(name);
        press(d, Dialog.BUTTON_POSITIVE);
        ViewGroup layout = d.findViewById(R.id.filename_layout);
        // The error view is the layout's second child; when there is none, "" is returned.
        return layout.getChildCount() > 1 ? ((TextView) layout.getChildAt(1)).getText().toString() : "";
    }

    @Test
    public void pathBarAndTitleFollowThePathAndSortOrders() throws Exception {
        start("Docs/Work/plan.txt", "a.txt", "b-longer.txt");
        TextView path = a.findViewById(R.id.main_path_bar);
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        tap("Docs", "Work");
        tap("Work", "plan.txt");
        // The bar shows the full path from the storage name, while the toolbar shows only the
        // current folder.
        assertEquals("Internal storage/Docs/Work", path.getText().toString());
        assertEquals("Work", toolbar.getTitle().toString());
        a.onBackPressed();
        // Two backs return to the storage root.
        a.onBackPressed();
        idleUntil(() -> names(list).contains("Docs"));

        shadowOf(a).clickMenuItem(R.id.menu_sort);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
        assertTrue(idleUntil(() -> names(list).equals(List.of("Docs", "b-longer.txt", "a.txt"))));
    }

    @Test
    public void aTapViewsTheFileByItsTypeOpenAsByTheChosenOne() throws Exception {
        // As on a device: a file:// Uri leaving the app is fatal.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeath().build());
        start("photo.png");
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The type comes from the .png extension.
        assertEquals("image/png", view.getType());
        assertEquals("content", view.getData().getScheme());
        Intent openAsChoice = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        assertEquals(OpenAsActivity.class.getName(), openAsChoice.getComponent().getClassName());
        // Handing back the flag that OpenAsActivity sets opens the dialog offering kinds to open
        // the file as.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("SHOW_OPEN_AS", true));
        ((AlertDialog) dialog("open_as")).getListView().performItemClick(null, 1, 0);
        view = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", view.getType());

        select("photo.png");
        menu(R.id.menu_open_as);
        Dialog kinds = dialog("open_as");
        ((AlertDialog) kinds).getListView().performItemClick(null, 0, 0);
        // Item 0 opens the file as text.
        assertEquals("text/*", shadowOf(a).getNextStartedActivity().getType());

        Activity openAs = Robolectric.buildActivity(OpenAsActivity.class).setup().get();
        // Started alone, OpenAsActivity returns OK at once with the flag that triggers the dialog
        // above.
        assertEquals(Activity.RESULT_OK, shadowOf(openAs).getResultCode());
        assertTrue(shadowOf(openAs).getResultIntent().getBooleanExtra("SHOW_OPEN_AS", false));
    }

    @Test
    public void newFolderAndFileRefuseEmptySpecialAndTakenNames() throws Exception {
        start("Docs/a.txt");
        String[] names = {"New", "note.txt"};
        for (int kind = 0; kind < 2; kind++) {
            click(R.id.browse_add);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, kind, 0);
            Dialog d = dialog("new_name");
            // A blank name counts as empty, and the message names the kind, folder or file.
            assertEquals(a.getString(kind == 0 ? R.string.folder_name_cannot_be_empty
                    : R.string.file_name_cannot_be_empty), ok(d, " "));
            assertEquals(a.getString(R.string.contains_special_characters), ok(d, "a:b"));
            // "DOCS" clashes with the folder Docs, so names are compared without case.
            assertEquals(a.getString(R.string.msg_file_exists), ok(d, "DOCS"));
            ok(d, names[kind]);
            // A valid name closes the dialog.
            assertFalse(d.isShowing());
            String name = names[kind];
            idleUntil(() -> names(list).contains(name));
        }
        assertTrue(new File(storage(), "New").isDirectory() && new File(storage(), "note.txt").isFile());
    }

    @Test
    public void renameKeepsTheExtensionApartAndRefusesATakenName() throws Exception {
        start("report.pdf", "taken.pdf", "README");
        select("report.pdf");
        click(R.id.action_rename);
        Dialog d = dialog("rename");
        // The name field holds the base name, while the extension is shown apart and kept.
        shows(d, R.id.file_name, "report");
        shows(d, R.id.file_extension, ".pdf");
        // "taken" plus the kept .pdf clashes with taken.pdf.
        assertEquals(a.getString(R.string.msg_file_exists), ok(d, "taken"));
        ok(d, "final");
        assertTrue(idleUntil(() -> names(list).equals(List.of("final.pdf", "README", "taken.pdf"))));

        select("README");
        click(R.id.action_rename);
        // A name without an extension is renamed whole.
        ok(dialog("rename"), "NOTES");
        assertTrue(idleUntil(() -> names(list).contains("NOTES")));
    }

    @Test
    public void deleteCountsThenRecyclesOrDeletesForGoodAsTheBoxSays() throws Exception {
        start("Old/a.txt", "Old/Sub/b.txt", "x.txt", "locked.txt");
        File locked = new File(storage(), "locked.txt");
        // The immutable attribute set by chattr keeps this file from being removed, which reaches
        // the failure path below.
        new ProcessBuilder("chattr", "+i", locked.getPath()).start().waitFor();
        select("x.txt");
        // The count waits behind other work while the screen is left and shown again.
        CountDownLatch busy = new CountDownLatch(1);
        // Occupies the serial executor until the latch is released, so the count is queued behind
        // it.
        new BaseAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                }
                return null;
            }
        }.executeSerial();
        click(R.id.action_delete);
        Dialog d = dialog("delete_confirm");
        main.pause().stop();
        busy.countDown();
        // The count, delayed past the stop, still reaches the dialog after the screen is shown
        // again.
        main.restart().resume();
        // x.txt holds its own 5-character path, so the size is 5 B.
        shows(d, R.id.delete_tv_count, "1 files, 0 folders (5 B)");
        press(d, Dialog.BUTTON_POSITIVE);
        idleUntil(() -> !names(list).contains("x.txt"));
        assertTrue(new File(LocationManager.getRecycleBinPath(), "x.txt").exists());

        select("Old");
        click(R.id.action_delete);
        d = dialog("delete_confirm");
        // Old/a.txt holds 9 bytes and Old/Sub/b.txt holds 13, so 22 B over two files and the one
        // Sub folder; Old itself is not counted.
        shows(d, R.id.delete_tv_count, "2 files, 1 folders (22 B)");
        // Ticking the box deletes without the recycle bin, so Old is gone from both the list and
        // the bin.
        d.findViewById(R.id.delete_cb_permanently).performClick();
        press(d, Dialog.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> names(list).equals(List.of("locked.txt"))));
        assertFalse(new File(LocationManager.getRecycleBinPath(), "Old").exists());

        // A file that can't be removed stays, and leaves no copy in the bin.
        try {
            select("locked.txt");
            click(R.id.action_delete);
            press(dialog("delete_confirm"), Dialog.BUTTON_POSITIVE);
            // The failure shows as a result dialog.
            dialog("result");
            assertTrue(locked.exists());
            assertFalse(new File(LocationManager.getRecycleBinPath(), "locked.txt").exists());
        } finally {
            // Lifts the attribute in every case so the file can be removed afterwards.
            new ProcessBuilder("chattr", "-i", locked.getPath()).start().waitFor();
        }
    }

    @Test
    public void pasteAsksOnAClashShowsProgressAndTaskListAndReportsFailures() throws Exception {
        start("A/one.txt", "A/two.txt", "B/one.txt", "B/two.txt");
        tap("A", "one.txt");
        select("one.txt", "two.txt");
        click(R.id.action_copy);
        // The bottom bar counts the copied items.
        assertEquals("Paste 2 items here", ((TextView) a.findViewById(R.id.bottom_menu_paste_here)).getText().toString());
        a.onBackPressed();
        tap("B", "one.txt");
        click(R.id.bottom_menu_paste);
        Dialog conflict = dialog("conflict_dialog");
        // The conflict question and the progress dialog are both up while the paste waits.
        assertTrue(dialog("progress_dialog").isShowing());
        shadowOf(a).clickMenuItem(R.id.main_tasks);
        Activity tasks = Robolectric.buildActivity(FileProgressActivity.class, shadowOf(a).getNextStartedActivity())
                .setup().get();
        ListView rows = tasks.findViewById(R.id.file_progress_lv_list);
        // The task list shows the paste as one running task.
        assertTrue(idleUntil(() -> rows.getCount() == 1));

        conflict.findViewById(R.id.overwrite_file_dialog_cb_apply_to_all).performClick();
        // With apply-to-all ticked, the neutral button keeps both files for each clash, numbering
        // the copies "(1)" before the extension.
        press(conflict, Dialog.BUTTON_NEUTRAL);
        assertTrue(idleUntil(() -> names(list).equals(List.of("one (1).txt", "one.txt", "two (1).txt", "two.txt"))));
        // The finished task leaves the task list, and the paste bar closes.
        assertEquals(0, rows.getCount());
        assertEquals(View.GONE, a.findViewById(R.id.main_bottom_menu).getVisibility());

        select("one.txt");
        click(R.id.action_move);
        // Deleting the source after it was chosen for the move makes the paste fail, and the
        // result names the missing path.
        new File(storage(), "B/one.txt").delete();
        a.onBackPressed();
        idleUntil(() -> names(list).contains("A"));
        click(R.id.bottom_menu_paste_here);
        assertTrue(((TextView) dialog("result").findViewById(R.id.error_message)).getText().toString()
                .contains("B/one.txt"));
    }

    @Test
    public void aFolderPastedOntoAFileSaysAFileIsInTheWay() throws Exception {
        start("A/photos/p.txt", "photos");
        // Waits for A's listing, where photos is a folder; at the root, photos is a file.
        tap("A", "photos");
        idleUntil(() -> !names(list).contains("A"));
        select("photos");
        click(R.id.action_copy);
        a.onBackPressed();
        idleUntil(() -> names(list).contains("A"));
        click(R.id.bottom_menu_paste_here);
        // Pasting the folder where a file has its name reports the type clash rather than the
        // overwrite choice.
        assertEquals(a.getString(R.string.msg_same_folder_name_differnt_type),
                ((TextView) dialog("conflict_dialog").findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void compressZipsTheSelectionUnderTheGivenName() throws Exception {
        start("Docs/a.txt", "b.txt");
        select("Docs", "b.txt");
        menu(R.id.menu_compress);
        Dialog d = dialog("compress");
        ((EditText) d.findViewById(R.id.compress_file_name_input)).setText("pack");
        press(d, Dialog.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> names(list).contains("pack.zip")));
        try (ZipFile zip = new ZipFile(new File(storage(), "pack.zip"))) {
            // The folder comes in with its own entry and the file under it, beside the top-level
            // file; the names are sorted because the zip order is not checked.
            assertEquals(List.of("Docs/", "Docs/a.txt", "b.txt"),
                    Collections.list(zip.entries()).stream().map(e -> e.getName()).sorted().toList());
        }
    }

    @Test
    public void propertiesOfAFileAFolderAndSeveral() throws Exception {
        start("Docs/a.txt", "Docs/Sub/b.txt", "c.txt");
        String[][] selections = {{"c.txt"}, {"Docs"}, {"Docs", "c.txt"}};
        // A single file shows no contents count; Docs counts its two files and the Sub folder, and
        // adding c.txt makes three files.
        String[] contents = {"", "2 files, 1 folders", "3 files, 1 folders"};
        // Every file holds its own path: c.txt is 5 bytes, Docs/a.txt 10 and Docs/Sub/b.txt 14. So
        // the folder is 24 B and both together 29 B, and only a single file adds the byte count.
        String[] sizes = {"5 B (5 bytes)", "24 B", "29 B"};
        for (int i = 0; i < 3; i++) {
            select(selections[i]);
            menu(R.id.action_properties);
            Dialog d = dialog("properties");
            shows(d, R.id.file_contents, contents[i]);
            shows(d, R.id.file_size, sizes[i]);
            if (i == 0) {
                shows(d, R.id.file_type, "File");
                // The expected text keeps a trailing space after each permission word.
                shows(d, R.id.file_permissions, "Read Write ");
                shows(d, R.id.file_hidden, "No");
                shows(d, R.id.file_path, new File(storage(), "c.txt").getPath());
            }
            // Closes this dialog before the next round selects again.
            d.dismiss();
        }
    }
}
