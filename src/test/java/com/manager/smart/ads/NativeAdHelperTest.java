/*
 * Checks when MainActivity shows native ads: the desktop ad in ad_container, the ad cards on the
 * analysis and recycle bin screens, and the exit ad dialog on back. The wait helper moves the
 * looper clock by whole minutes, so timed rules such as refreshing only after a minute and
 * returning 30 minutes after a swipe can be checked. An ad counts as shown when its container is
 * visible and holds exactly one child.
 */
package com.manager.smart.ads;

import static com.manager.smart.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.*;
import android.widget.ListView;

import com.manager.smart.FileType;
import com.manager.smart.activity.MainActivity;
import com.velvatra.infinite.free.R;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The app's screens are instrumented so that their clock is the looper's, which the test moves on. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.manager.smart.activity", "com.manager.smart.fragment"})
public class NativeAdHelperTest {

    private static void wait(int minutes) {
        // The extra second passes the boundary: wait(1) moves the clock 61 s, and wait(0) moves it
        // 1 s, enough to run posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(minutes * 60L + 1));
    }

    private static boolean shown(View ads) {
        return ads.getVisibility() == View.VISIBLE && ((ViewGroup) ads).getChildCount() == 1;
    }

    @Test
    public void desktopAdFollowsItsRulesAndRefreshTimes() throws Exception {
        write("notes.txt", "notes");
        wait(31);
        MainActivity main = startMain();
        ViewGroup ads = main.findViewById(R.id.ad_container);
        ListView list = main.findViewById(R.id.list);
        assertTrue(idleUntil(() -> shown(ads) && names(list).contains("notes.txt")));

        // Hidden in action mode and while a paste is pending.
        list.setItemChecked(0, true);
        // Checking an item starts action mode.
        assertFalse(shown(ads));
        // Copy leaves a paste pending until cancel ends it.
        main.findViewById(R.id.action_copy).performClick();
        assertFalse(shown(ads));
        main.findViewById(R.id.bottom_menu_cancel).performClick();
        assertTrue(shown(ads));

        // A loaded ad is replaced after the refresh interval only.
        View first = ads.getChildAt(0);
        // Reopening local storage before a minute has passed keeps the same ad view.
        shadowOf(main).clickMenuItem(R.id.main_go_local);
        assertSame(first, ads.getChildAt(0));
        wait(1);
        shadowOf(main).clickMenuItem(R.id.main_go_local);
        assertTrue(idleUntil(() -> ads.getChildAt(0) != first));

        // Swiped sideways from its button it goes, and comes back after 30 minutes.
        int[] at = new int[2];
        // The gesture starts 5 px inside the call-to-action button, with y relative to the
        // container's top.
        ads.findViewById(R.id.contentad_call_to_action).getLocationInWindow(at);
        int y = at[1] - ads.getTop() + 5;
        for (int i = 0; i < 4; i++) {
            // Actions 0, 2 and 1 are DOWN, MOVE and UP. Each step moves 220 px left: from x+5
            // through x-215 and x-435 to an UP at x-655.
            ads.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? 0 : i == 3 ? 1 : 2, at[0] + 5 - 220 * i, y, 0));
        }
        assertFalse(shown(ads));
        // 29 minutes after the swipe the ad stays hidden; one more minute reaches 30 and it
        // returns.
        wait(29);
        shadowOf(main).clickMenuItem(R.id.main_go_local);
        assertTrue(idleUntil(() -> names((ListView) main.findViewById(R.id.list)).contains("notes.txt")));
        assertFalse(shown(ads));
        wait(1);
        shadowOf(main).clickMenuItem(R.id.main_go_local);
        assertTrue(idleUntil(() -> shown(ads)));

        // No ad on a short screen; the exit ad is a sized dialog on a wide one.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp");
        MainActivity wide = startMain();
        ListView wideList = wide.findViewById(R.id.list);
        idleUntil(() -> !names(wideList).isEmpty());
        assertFalse(shown(wide.findViewById(R.id.ad_container)));
        wide.onBackPressed();
        // One second of looper time lets the exit dialog appear.
        wait(0);
        assertTrue(ShadowDialog.getLatestDialog().getWindow().getAttributes().height > 0);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void adCardsShowAndBackOnTheStartScreenShowsTheExitAd() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.main_go_analysis);
        View cards = main.findViewById(R.id.card_container);
        assertTrue(idleUntil(() -> cards.findViewById(R.id.contentad_headline) != null));
        main.openLocation(FileType.RECYCLE_BIN_CARD, 0, null);
        View bin = main.getCurrentFragment().getView();
        assertTrue(idleUntil(() -> bin.findViewById(R.id.contentad_headline) != null));

        // The first back leaves the recycle bin, the second leaves analysis, and the third, on the
        // start screen, shows the exit ad.
        for (int i = 0; i < 3; i++) {
            main.onBackPressed();
            wait(0);
        }
        Dialog exit = ShadowDialog.getLatestDialog();
        // -1 is MATCH_PARENT, so on this tall portrait screen the exit dialog fills the height.
        assertEquals(-1, exit.getWindow().getAttributes().height);
        assertEquals(1, ((ViewGroup) exit.findViewById(R.id.ad_container)).getChildCount());
        // Back in the exit dialog finishes the main activity.
        exit.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
