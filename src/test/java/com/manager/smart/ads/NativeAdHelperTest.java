package com.manager.smart.ads;

import static com.manager.smart.TestSupport.idleUntil;
import static com.manager.smart.TestSupport.names;
import static com.manager.smart.TestSupport.startMain;
import static com.manager.smart.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.manager.smart.FileType;
import com.manager.smart.activity.MainActivity;
import com.velvatra.infinite.free.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The app's classes are instrumented so that their clock is the looper's, which the test moves on. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.manager.smart.activity", "com.manager.smart.fragment"})
public class NativeAdHelperTest {

    private static void wait(int minutes, int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(minutes * 60L + seconds));
    }

    private static boolean shown(ViewGroup ads) {
        return ads.getVisibility() == View.VISIBLE && ads.getChildCount() == 1;
    }

    /** Drags the ad sideways from its button, past half its width. */
    private static void swipe(ViewGroup ads) {
        View button = ads.findViewById(R.id.contentad_call_to_action);
        int[] at = new int[2];
        int[] origin = new int[2];
        button.getLocationInWindow(at);
        ads.getLocationInWindow(origin);
        float x = at[0] - origin[0] + 5;
        float y = at[1] - origin[1] + 5;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            ads.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], i == 0 ? x : x - 40 - 400 * (i / 2), y, 0));
        }
    }

    @Test
    public void desktopAdFollowsItsRulesAndRefreshTimes() throws Exception {
        write("notes.txt", "notes");
        wait(31, 0);
        MainActivity main = startMain();
        ViewGroup ads = main.findViewById(R.id.ad_container);
        ListView list = main.findViewById(R.id.list);
        assertTrue(idleUntil(() -> shown(ads) && names(list).contains("notes.txt")));
        assertEquals("House ad", ((TextView) ads.findViewById(R.id.contentad_headline)).getText().toString());

        // Hidden in action mode and while a paste is pending.
        list.setItemChecked(0, true);
        assertEquals(View.GONE, ads.getVisibility());
        main.findViewById(R.id.action_copy).performClick();
        assertEquals(View.GONE, ads.getVisibility());
        main.findViewById(R.id.bottom_menu_cancel).performClick();
        assertTrue(shown(ads));

        // A loaded ad is replaced after the refresh interval only.
        View first = ads.getChildAt(0);
        shadowOf(main).clickMenuItem(R.id.main_go_local);
        assertSame(first, ads.getChildAt(0));
        wait(1, 1);
        shadowOf(main).clickMenuItem(R.id.main_go_local);
        assertTrue(idleUntil(() -> ads.getChildAt(0) != first));

        // A swiped ad comes back after 30 minutes.
        swipe(ads);
        assertFalse(shown(ads));
        wait(29, 0);
        shadowOf(main).clickMenuItem(R.id.main_go_local);
        idleUntil(() -> false);
        assertFalse(shown(ads));
        wait(2, 0);
        shadowOf(main).clickMenuItem(R.id.main_go_local);
        assertTrue(idleUntil(() -> shown(ads)));

        // No ad on a short screen.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp");
        MainActivity wide = startMain();
        ListView wideList = wide.findViewById(R.id.list);
        idleUntil(() -> !names(wideList).isEmpty());
        assertFalse(shown(wide.findViewById(R.id.ad_container)));
        wide.onBackPressed();
        wait(0, 0);
        assertTrue(ShadowDialog.getLatestDialog().getWindow().getAttributes().height > 0);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void adCardsShowAndBackOnTheStartScreenShowsTheExitAd() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.main_go_analysis);
        ViewGroup cards = main.findViewById(R.id.card_container);
        assertTrue(idleUntil(() -> cards.findViewById(R.id.contentad_headline) != null));
        main.openLocation(FileType.RECYCLE_BIN_CARD, 0, null);
        ViewGroup bin = main.getCurrentFragment().getView().findViewById(R.id.card_container);
        assertTrue(idleUntil(() -> bin.findViewById(R.id.contentad_headline) != null));
        main.onBackPressed();
        wait(0, 0);

        main.onBackPressed();
        wait(0, 0);
        main.onBackPressed();
        wait(0, 0);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, exit.getWindow().getAttributes().height);
        assertTrue(((ViewGroup) exit.findViewById(R.id.ad_container)).getChildCount() == 1);
        exit.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
