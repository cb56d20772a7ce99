package com.manager.smart.fragment;

import static com.manager.smart.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.manager.smart.FileType;
import com.manager.smart.activity.MainActivity;
import com.velvatra.infinite.free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArchiveFragmentTest {

    private static File zip(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : new String[]{"dir/", "dir/x.txt", "dir/sub/y.txt", "top.txt"}) {
                out.putNextEntry(new ZipEntry(name));
            }
        }
        return file;
    }

    private static ListView listIn(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return view instanceof ListView ? (ListView) view : null;
    }

    /** Taps a row of the extract dialog. */
    private static void choose(int row) {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ListView list = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /** Taps each name in turn (long: long-presses the last), returns the list then shown. */
    private static ListView open(MainActivity activity, boolean longPress, String... names) {
        for (String name : names) {
            ListView list = activity.findViewById(R.id.list);
            idleUntil(() -> names(list).contains(name));
            int row = names(list).indexOf(name);
            if (longPress && name.equals(names[names.length - 1])) {
                list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
            } else {
                list.performItemClick(list.getChildAt(row), row, row);
            }
        }
        return activity.findViewById(R.id.list);
    }

    private static boolean exists(String path) {
        return idleUntil(() -> new File(storage(), path).exists());
    }

    @Test
    public void browseOpenAFileAndExtractASelectionHere() throws Exception {
        zip(new File(storage(), "Docs/a.zip"));
        MainActivity activity = startMain();
        ListView list = open(activity, false, "Docs", "a.zip");
        assertTrue(idleUntil(() -> names(list).equals(List.of("dir", "top.txt"))));
        open(activity, false, "top.txt");
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        open(activity, true, "dir");
        activity.findViewById(R.id.bottom_action_more).performClick();
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.menu_extract));
        choose(0);
        // The paths go parent first, so the entries keep their folders.
        assertTrue(exists("Docs/dir/sub/y.txt"));
        assertTrue(new File(storage(), "Docs/dir/x.txt").exists());
        assertFalse(new File(storage(), "Docs/top.txt").exists());
    }

    @Test
    public void extractFromTheListToAFolderNamedAfterItOrAChosenOne() throws Exception {
        zip(new File(storage(), "Docs/my.v2.zip"));
        new File(storage(), "Docs/Out").mkdirs();
        MainActivity activity = startMain();
        open(activity, true, "Docs", "my.v2.zip");
        CloudBrowseFragment browse = (CloudBrowseFragment) activity.getCurrentFragment();
        browse.onActionItemClicked(null, browse.getActionMode().getMenu().findItem(R.id.menu_extract));
        choose(1);
        assertTrue(exists("Docs/my.v2/dir/sub/y.txt"));

        open(activity, true, "my.v2.zip");
        browse.onActionItemClicked(null, browse.getActionMode().getMenu().findItem(R.id.menu_extract));
        choose(2);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        MainActivity chooser = Robolectric.buildActivity(MainActivity.class, pick).setup().get();
        open(chooser, false, "Out");
        idleUntil(() -> names(chooser.findViewById(R.id.list)).isEmpty());
        chooser.findViewById(R.id.bottom_menu_select).performClick();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertTrue(exists("Docs/Out/dir/sub/y.txt"));
    }

    private static void newFolder(MainActivity activity, String name) {
        idleUntil(() -> names(activity.findViewById(R.id.list)).contains("dir"));
        shadowOf(activity).clickMenuItem(R.id.menu_new);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.file_name) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.file_name)).setText(name);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> names(activity.findViewById(R.id.list)).contains(name));
    }

    @Test
    public void changesAreWrittenBackOnceWhenLeaving() throws Exception {
        File archive = zip(new File(storage(), "Docs/a.zip"));
        MainActivity activity = startMain();
        open(activity, false, "Docs", "a.zip");
        newFolder(activity, "made");
        // A second back while the archive is written is ignored: one update, only the archive closes.
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
        assertTrue(idleUntil(() -> names(activity.findViewById(R.id.list)).equals(List.of("a.zip"))));
        assertFalse(activity.isFinishing());
        try (ZipFile zip = new ZipFile(archive)) {
            assertNotNull(zip.getEntry("made/"));
            assertNotNull(zip.getEntry("dir/sub/y.txt"));
        }

        open(activity, false, "a.zip");
        newFolder(activity, "other");
        new File(storage(), "Docs/a.zip.tmp").mkdir();
        activity.onBackPressed();
        assertTrue(idleUntil(() -> "Could not update the archive".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(idleUntil(() -> names(activity.findViewById(R.id.list)).equals(List.of("a.zip"))));
    }

    @Test
    public void aDamagedArchiveClosesItselfOnlyATempArchiveIsReadOnly() throws Exception {
        MainActivity activity = startMain();
        File sd = new File(activity.getExternalFilesDir(null), "sdcard");
        sd.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(sd, "bad.zip"))) {
            out.write(1);
        }
        activity.openLocation(FileType.SDCARD, 0, null);
        open(activity, false, "bad.zip");
        assertTrue(idleUntil(() -> "The archive is damaged".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(idleUntil(() -> activity.getCurrentFragment() instanceof CloudBrowseFragment
                && ((CloudBrowseFragment) activity.getCurrentFragment()).getViewerType() == FileType.SDCARD));

        ArchiveFragment temp = new ArchiveFragment();
        Bundle args = CloudBrowseFragment.createArguments(FileType.ARCHIVE_VIEWER, 1, zip(new File(sd, "t.zip")).getPath());
        args.putBoolean("is_temp_file", true);
        temp.setArguments(args);
        activity.showFragment(temp, "archive", true);
        assertTrue(idleUntil(() -> names(activity.findViewById(R.id.list)).contains("dir")));
        activity.invalidateOptionsMenu();
        idleUntil(() -> shadowOf(activity).getOptionsMenu() != null);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_new).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.browse_add).getVisibility());
    }
}
