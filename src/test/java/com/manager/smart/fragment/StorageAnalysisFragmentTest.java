/*
 * Robolectric tests that open the storage analysis screen from MainActivity's menu, fill shared
 * storage with files of known lengths, and check the numbers each card shows and where a tap on
 * each card leads. The helpers card and dialog wait through idleUntil until a view or fragment is
 * there, since cards, lists and dialogs may only appear after further idling. text reads a
 * TextView found inside a given view. Every check that follows a click waits again rather than
 * reading the screen at once.
 */
package com.manager.smart.fragment;

import static com.manager.smart.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.manager.smart.activity.MainActivity;
import com.manager.smart.util.SizeFormatter;
import com.velvatra.infinite.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** Storage analysis and the app caches list it leads to. */
@RunWith(RobolectricTestRunner.class)
public class StorageAnalysisFragmentTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for the card with this title. */
    private static View card(MainActivity activity, int title) {
        ArrayList<View> found = new ArrayList<>();
        idleUntil(() -> {
            // Flag 1 is View.FIND_VIEWS_WITH_TEXT, so this collects views in the fragment
            // container whose text matches the card's title string.
            activity.findViewById(R.id.fragment_container).findViewsWithText(found, activity.getString(title), 1);
            return !found.isEmpty();
        });
        // The card root is taken as the grandparent of the first matching title, so the card
        // layout must keep its title two levels below the root. If the list is still empty when
        // idleUntil returns, get(0) throws IndexOutOfBoundsException.
        return (View) found.get(0).getParent().getParent();
    }

    private static MainActivity startAnalysis() {
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.main_go_analysis);
        return activity;
    }

    @Test
    public void cardsShowSizesPerKindLargeFilesAndTheBinAndTapsNavigate() throws Exception {
        int mib = 1024 * 1024;
        String[] files = {"a.jpg", "b.mp3", "c.mp4", "d.pdf", "e.txt", "f.zip", "big.bin", "under.bin"};
        // big.bin is exactly 10 MiB and under.bin is one byte less; only big.bin reaches the large
        // files card, so the 10 MiB bound is inclusive.
        int[] lengths = {3000, 2000, 1000, 400, 100, 300, 10 * mib, 10 * mib - 1};
        for (int i = 0; i < files.length; i++) {
            write("Kinds/" + files[i], "x".repeat(lengths[i]));
        }
        // The bin's 3-byte file is left out of every kind: the others total below is exactly the
        // two .bin files.
        write(".recycle_bin/old.txt", "old");
        // 1000 blocks, with 743 free and 743 available; the size_info check below counts the free
        // space at 4096 bytes a block, 743 * 4096 bytes.
        ShadowStatFs.registerStats(storage(), 1000, 743, 743);
        MainActivity activity = startAnalysis();
        View type = card(activity, R.string.file_type_local);
        // Expected totals per kind: documents 400 + 100 for d.pdf and e.txt, and others 10 MiB +
        // (10 MiB - 1) for the two .bin files.
        long[] sizes = {3000, 2000, 1000, 500, 300, 20L * mib - 1};
        int[] ids = {R.id.size_image, R.id.size_music, R.id.size_video, R.id.size_document, R.id.size_archive,
                R.id.size_others};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(SizeFormatter.format(activity, sizes[i]), text(type, ids[i]));
        }
        // 1000 - 743 = 257 blocks used, and 25.7 percent is shown as 25%, so the percentage is cut
        // off, not rounded.
        assertEquals(257, ((ProgressBar) type.findViewById(R.id.used_progress)).getProgress());
        assertEquals("25%", text(type, R.id.used_percent));
        assertEquals(SizeFormatter.format(activity, 743 * 4096L, false), text(type, R.id.size_info));
        ViewGroup large = card(activity, R.string.large_files).findViewById(R.id.files_container);
        assertEquals(1, large.getChildCount());
        assertEquals("big.bin", text(large, R.id.name));
        assertEquals("old.txt", text(card(activity, R.string.recycle_bin), R.id.name));

        // Each tap is checked by what it opens, and onBackPressed returns to the analysis screen
        // before the next card is looked up again.
        card(activity, R.string.recycle_bin).performClick();
        assertTrue(activity.getCurrentFragment() instanceof RecycleBinListFragment);
        activity.onBackPressed();
        card(activity, R.string.large_files).performClick();
        ListView list = activity.findViewById(R.id.list);
        // The large files list fills later, so the test waits until its names are exactly big.bin.
        assertTrue(idleUntil(() -> names(list).equals(List.of("big.bin"))));
        // Clicking the first item must start an activity for result, which is how the file is
        // opened here.
        list.performItemClick(null, 0, 0);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.onBackPressed();
        card(activity, R.string.file_type_local).performClick();
        // Comparing classes rather than using instanceof requires exactly CloudBrowseFragment, not
        // a subclass of it.
        assertEquals(CloudBrowseFragment.class, activity.getCurrentFragment().getClass());
    }

    /**
     * Waits until a fragment with this tag is added, then returns the content view of its dialog;
     * the fragment must be a DialogFragment whose dialog already exists, or the cast or
     * getDialog() fails.
     */
    private static View dialog(MainActivity activity, String tag) {
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(android.R.id.content);
    }

    @Test
    public void appCachesListWithPropertiesAndClearAsksWithTheClearCacheTexts() throws Exception {
        // Only this app's package is installed, so not.installed must not be listed.
        // files/kept.txt lies outside the cache folder and must stay out of the 5-byte size.
        File cache = write("Android/data/com.velvatra.infinite.free/cache/c.tmp", "12345");
        write("Android/data/com.velvatra.infinite.free/files/kept.txt", "kept");
        write("Android/data/not.installed/cache/c.tmp", "12345");
        MainActivity activity = startAnalysis();
        card(activity, R.string.app_caches).performClick();
        ListView list = activity.findViewById(R.id.list);
        assertTrue(idleUntil(() -> names(list).equals(List.of("com.velvatra.infinite.free"))));
        // populateItems makes the ListView build its item views, so getChildAt(0) is not null.
        shadowOf(list).populateItems();
        // startsWith leaves room for more text after the size on the same line.
        assertTrue(text(list.getChildAt(0), R.id.size_info).startsWith("5 B"));
        // Checking the item selects it, which the properties action then acts on.
        list.setItemChecked(0, true);
        activity.findViewById(R.id.action_properties).performClick();
        assertEquals("5 B", text(dialog(activity, "properties"), R.id.file_size));

        activity.onBackPressed();
        // The card's own action button, not a tap on the card, starts clearing the caches.
        card(activity, R.string.app_caches).findViewById(R.id.card_action_button).performClick();
        String message = activity.getString(R.string.clear_cache_message);
        // The whole lookup sits inside idleUntil, because the confirm dialog and its text may only
        // appear after more idling.
        assertTrue(idleUntil(() -> message.equals(text(dialog(activity, "delete_confirm"), R.id.delete_tv_info))));
        confirmDelete(activity);
        // The wait allows the deletion to finish after confirmDelete has returned.
        assertTrue(idleUntil(() -> !cache.exists()));
    }
}
