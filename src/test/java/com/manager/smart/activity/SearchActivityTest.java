/*
 * Runs SearchActivity both as started from MainActivity's search view and directly with LOCATION,
 * query and ROOT extras, waiting each time until the progress spinner is GONE. The first test
 * follows results into a thumbnail, a folder opened back in MainActivity through onNewIntent, a
 * file opened with ACTION_VIEW and a folder opened in MainActivity. The second covers back-press
 * cancelling, an empty result, a failing root and a start with no extras.
 */
package com.manager.smart.activity;

import static com.manager.smart.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.*;

import com.manager.smart.FileType;
import com.manager.smart.common.IntentFactory;
import com.velvatra.infinite.free.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private static SearchActivity search(Intent intent) {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // A GONE spinner marks the end of the search; the result of the wait is dropped.
        idleUntil(() -> search.findViewById(R.id.progress_spinner).getVisibility() == View.GONE);
        return search;
    }

    @Test
    public void searchFromTheListFindsNestedNamesAndOpensAFileOrItsFolder() throws Exception {
        write("Docs/Work/plan.txt", "plan");
        write("Other/plan.txt", "other");
        // A real 90x60 PNG, so a decoded thumbnail can become a BitmapDrawable.
        ImageIO.write(new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB), "png", new File(storage(), "Docs/Plan.png"));
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.list);
        idleUntil(() -> names(list).contains("Docs"));
        // Opens Docs, so the search starts there: Other/plan.txt is left out while Plan.png
        // matches "plan", as the expected results show.
        list.performItemClick(null, 0, 0);
        idleUntil(() -> names(list).contains("Work"));
        // Rebuilding the menu gives the shadow a created options menu to take the search view
        // from.
        main.invalidateOptionsMenu();
        idleUntil(() -> shadowOf(main).getOptionsMenu() != null);
        ((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("plan", true);

        // setQuery with submit true started SearchActivity; its recorded intent is built into a
        // real activity.
        SearchActivity search = search(shadowOf(main).getNextStartedActivity());
        ListView results = search.findViewById(R.id.list);
        assertEquals(List.of("Plan.png", "plan.txt"), names(results));
        // Lays out the list's rows so that getChildAt returns views.
        shadowOf(results).populateItems();
        ImageView icon = results.getChildAt(0).findViewById(R.id.icon);
        assertTrue(idleUntil(() -> icon.getDrawable() instanceof BitmapDrawable));

        // Item 1 of the row's context menu opens the containing folder; the intent it starts is
        // passed to main, which then lists Docs/Work.
        results.showContextMenuForChild(results.getChildAt(1));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        main.onNewIntent(shadowOf(search).getNextStartedActivity());
        assertTrue(idleUntil(() -> names(main.findViewById(R.id.list)).equals(List.of("plan.txt"))));

        // Tapping a file starts an ACTION_VIEW intent and finishes the search screen.
        results.performItemClick(null, 1, 1);
        assertEquals(Intent.ACTION_VIEW, shadowOf(search).getNextStartedActivity().getAction());
        assertTrue(search.isFinishing());

        // A folder opens in the app.
        SearchActivity folders = search(new Intent().putExtra("LOCATION", FileType.LOCAL).putExtra("query", "Work"));
        ((ListView) folders.findViewById(R.id.list)).performItemClick(null, 0, 0);
        Intent browse = shadowOf(folders).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), browse.getComponent().getClassName());
        // EXTRA_PATH carries the folder's full path.
        assertEquals(new File(storage(), "Docs/Work").getPath(), browse.getStringExtra(IntentFactory.EXTRA_PATH));
    }

    @Test
    public void backCancelsThenLeavesNoMatchFailureAndNoLocation() throws Exception {
        Intent intent = new Intent().putExtra("LOCATION", FileType.LOCAL).putExtra("query", "a");
        // Not setup: the search is still running, so the first back press cancels it and only the
        // second one finishes.
        SearchActivity running = Robolectric.buildActivity(SearchActivity.class, intent).create().start().resume().get();
        running.onBackPressed();
        assertFalse(running.isFinishing());
        running.onBackPressed();
        assertTrue(running.isFinishing());

        write("Docs/a.txt", "a");
        // The intent is copied and query is replaced, so LOCATION stays LOCAL.
        SearchActivity none = search(new Intent(intent).putExtra("query", "zz"));
        assertEquals(List.of(), names(none.findViewById(R.id.list)));
        none.onBackPressed();
        assertTrue(none.isFinishing());

        // A ROOT that does not exist makes the search fail, which is reported in a snackbar.
        SearchActivity failed = search(new Intent(intent).putExtra("ROOT", new File(storage(), "gone").getPath()));
        assertTrue(idleUntil(() -> failed.findViewById(R.id.snackbar_text) != null));
        assertEquals("The search failed", ((TextView) failed.findViewById(R.id.snackbar_text)).getText().toString());

        // The system starts no activity that finished in onCreate.
        assertTrue(Robolectric.buildActivity(SearchActivity.class, new Intent()).create().destroy().get().isFinishing());
    }
}
