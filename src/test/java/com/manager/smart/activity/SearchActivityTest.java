package com.manager.smart.activity;

import static com.manager.smart.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.manager.smart.FileType;
import com.velvatra.infinite.free.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private static boolean done(SearchActivity search) {
        return idleUntil(() -> search.findViewById(R.id.progress_spinner).getVisibility() == View.GONE);
    }

    private static List<String> found(SearchActivity search) {
        return names(search.findViewById(R.id.list)).stream().sorted().collect(Collectors.toList());
    }

    @Test
    public void searchFromTheListFindsNestedNamesAndOpensAFileOrItsFolder() throws Exception {
        write("Docs/Work/plan.txt", "plan");
        write("Docs/plans.md", "plans");
        write("Other/plan.txt", "other");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(storage(), "Docs/Work/Plan.png"));
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.list);
        idleUntil(() -> names(list).contains("Docs"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        idleUntil(() -> names(list).contains("Work"));
        main.invalidateOptionsMenu();
        idleUntil(() -> shadowOf(main).getOptionsMenu() != null);
        ((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("plan", true);

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(done(search));
        assertEquals(List.of("Plan.png", "plan.txt", "plans.md"), found(search));
        ListView results = search.findViewById(R.id.list);
        int png = names(results).indexOf("Plan.png");
        shadowOf(results).populateItems();
        View row = results.getChildAt(png);
        assertEquals(new File(storage(), "Docs/Work").getPath(), ((TextView) row.findViewById(R.id.size_info)).getText().toString());
        assertTrue(idleUntil(() -> ((ImageView) row.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable));

        int txt = names(results).indexOf("plan.txt");
        results.showContextMenuForChild(results.getChildAt(txt));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        main.onNewIntent(shadowOf(search).getNextStartedActivity());
        assertTrue(idleUntil(() -> names(main.findViewById(R.id.list)).equals(List.of("Plan.png", "plan.txt"))));

        results.performItemClick(results.getChildAt(txt), txt, txt);
        assertEquals(Intent.ACTION_VIEW, shadowOf(search).getNextStartedActivity().getAction());
        assertTrue(search.isFinishing());
    }

    @Test
    public void backCancelsThenLeavesNoMatchFailureAndNoLocation() throws Exception {
        write("Docs/a.txt", "a");
        Intent intent = new Intent().putExtra("LOCATION", FileType.LOCAL).putExtra("query", "a");
        SearchActivity running = Robolectric.buildActivity(SearchActivity.class, intent).create().start().resume().get();
        running.onBackPressed();
        assertFalse(running.isFinishing());
        running.onBackPressed();
        assertTrue(running.isFinishing());

        SearchActivity none = Robolectric.buildActivity(SearchActivity.class, new Intent(intent).putExtra("query", "zz")).setup().get();
        assertTrue(done(none));
        assertEquals(List.of(), found(none));

        SearchActivity failed = Robolectric.buildActivity(SearchActivity.class,
                new Intent(intent).putExtra("ROOT", new File(storage(), "gone").getPath())).setup().get();
        assertTrue(idleUntil(() -> failed.findViewById(R.id.snackbar_text) != null));
        assertEquals("The search failed", ((TextView) failed.findViewById(R.id.snackbar_text)).getText().toString());

        // The system starts no activity that finished in onCreate.
        assertTrue(Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("query", "a")).create().destroy().get().isFinishing());
    }
}
