/*
 * Robolectric tests for the recycle bin, which is the .recycle_bin folder under storage. The first
 * test deletes two local files and expects the bin list to show them newest first. It then
 * restores one file to its place and deletes the other permanently. The other tests open the
 * recycle bin card through an intent extra and count its rows in files_container. They also check
 * the size total and confirm that emptying the bin switches fragments with a single toast.
 */
package com.manager.smart.fragment;

import static com.manager.smart.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.manager.smart.FileType;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.common.IntentFactory;
import com.velvatra.infinite.free.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The recycle bin list and the recycle bin card. */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinListFragmentTest {

    @Test
    public void deletedFilesListNewestFirstThenRestoreAndDeleteForGood() throws Exception {
        File old = write("old.txt", "old");
        // Gives old.txt a much earlier modification time than new.txt, and the bin is expected to
        // list it second.
        old.setLastModified(1_000_000_000_000L);
        File recent = write("new.txt", "new");
        MainActivity activity = startMain();
        ListView list = activity.findViewById(R.id.list);
        idleUntil(() -> names(list).size() == 2);
        // Checks both rows so that one delete, accepted by confirmDelete, moves both files into
        // the bin.
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        activity.findViewById(R.id.action_delete).performClick();
        confirmDelete(activity);
        idleUntil(() -> !old.exists() && !recent.exists());

        shadowOf(activity).clickMenuItem(R.id.main_go_recycle_bin);
        ListView bin = activity.findViewById(R.id.list);
        assertTrue(idleUntil(() -> names(bin).equals(List.of("new.txt", "old.txt"))));
        // Row 1 is old.txt, and restoring it removes it from the bin and recreates the original
        // file.
        bin.setItemChecked(1, true);
        activity.findViewById(R.id.action_restore).performClick();
        assertTrue(idleUntil(() -> names(bin).equals(List.of("new.txt")) && old.exists()));

        SystemClock.sleep(1000);
        bin.setItemChecked(0, true);
        activity.findViewById(R.id.action_delete_permanently).performClick();
        confirmDelete(activity);
        assertTrue(idleUntil(() -> names(bin).isEmpty()));
        // The bin folder itself remains, only its contents go, and new.txt is not restored.
        assertEquals(0, new File(storage(), ".recycle_bin").list().length);
        assertFalse(recent.exists());
    }

    /** Opens the card as an intent naming it does; waits for its rows. */
    private static MainActivity startCard() {
        bindCommandService();
        // The EXTRA_LOCATION extra set to RECYCLE_BIN_CARD makes MainActivity show the card, and
        // setup() carries the activity through to resumed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra(IntentFactory.EXTRA_LOCATION, FileType.RECYCLE_BIN_CARD)).setup().get();
        idleUntil(() -> activity.findViewById(R.id.files_container) != null);
        return activity;
    }

    private static int rows(MainActivity activity) {
        // Each child of files_container is one card row.
        return ((ViewGroup) activity.findViewById(R.id.files_container)).getChildCount();
    }

    @Test
    public void cardShowsFourItemsAndTheTotalAndEmptyEmptiesTheBinAndClosesOnce() throws Exception {
        // Five files of 5 bytes each: the card shows at most four rows, but its total counts all
        // five, 5 × 5 = 25 B.
        for (int i = 0; i < 5; i++) {
            write(".recycle_bin/f" + i, "12345");
        }
        MainActivity activity = startCard();
        assertEquals(4, rows(activity));
        assertEquals("25 B", ((TextView) activity.findViewById(R.id.size_info)).getText().toString());
        activity.findViewById(R.id.card_action_button).performClick();
        confirmDelete(activity);
        // After emptying, the card is replaced by CloudBrowseFragment, and exactly one "empty"
        // toast shows.
        assertTrue(idleUntil(() -> activity.getCurrentFragment().getClass() == CloudBrowseFragment.class));
        assertEquals(0, new File(storage(), ".recycle_bin").list().length);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.recycle_bin_is_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anItemOfNoSizeStillMakesTheBinNotEmpty() throws Exception {
        // A 0-byte file still produces one row, so emptiness is not judged by total size.
        write(".recycle_bin/zero", "");
        assertEquals(1, rows(startCard()));
    }
}
