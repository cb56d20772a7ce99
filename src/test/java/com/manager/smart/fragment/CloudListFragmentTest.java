/*
 * Robolectric tests that drive MainActivity through the cloud account list, using TestSupport to
 * write local files, start the activity, read row names and wait for conditions. The first test
 * adds an account from the type dialog and pastes a copied local file into it. It then goes back
 * to the account list and reopens the account to see the file again. The second test adds two
 * accounts, renames the first and toggles select-all. It then deletes the second account and
 * checks which key is left in the account preferences. Every navigation is followed by a wait,
 * because R.id.list refers to whichever fragment is current.
 */
package com.manager.smart.fragment;

import static com.manager.smart.TestSupport.idleUntil;
import static com.manager.smart.TestSupport.names;
import static com.manager.smart.TestSupport.startMain;
import static com.manager.smart.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.manager.smart.activity.MainActivity;
import com.velvatra.infinite.free.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CloudListFragmentTest {

    /** The type list of AddLocationDialog, which has no id. */
    private static ListView listIn(View v) {
        // Depth-first search. The loop never runs when v is already a ListView or is not a
        // ViewGroup, and it returns the first ListView found in child order.
        for (int i = 0; !(v instanceof ListView) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) v).getChildAt(i));
            if (list != null) return list;
        }
        // Reached when v itself is a ListView or when no child holds one, so an empty container
        // gives null.
        return v instanceof ListView ? (ListView) v : null;
    }

    /**
     * Collects each row's toString except the last row. Two accounts plus the footer give a count
     * of 3 and two titles, and a count of 0 gives an empty list because the bound is -1.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount() - 1; i++) { // the last row is the "add" footer
            titles.add(list.getItemAtPosition(i).toString());
        }
        return titles;
    }

    @Test
    public void addsAnAccountListsItAndTakesACopiedFile() throws Exception {
        write("notes.txt", "notes");
        MainActivity activity = startMain();
        ListView local = activity.findViewById(R.id.list);
        // The long-press below targets child 0, so the list must first show exactly notes.txt.
        idleUntil(() -> names(local).equals(List.of("notes.txt")));
        // The long-press starts selection, and the copy action then holds notes.txt for a later
        // paste.
        local.getOnItemLongClickListener().onItemLongClick(local, local.getChildAt(0), 0, 0);
        activity.findViewById(R.id.action_copy).performClick();

        shadowOf(activity).clickMenuItem(R.id.main_go_cloud);
        idleUntil(() -> activity.getCurrentFragment() instanceof CloudListFragment);
        activity.findViewById(R.id.network_footer_bt_add).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The type list is found by walking the dialog's decor view, and its first row is the type
        // later titled "Drive".
        ListView types = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        types.performItemClick(types.getChildAt(0), 0, 0);
        // signed in, the new account opens
        idleUntil(() -> "cloud_fragment".equals(activity.getCurrentFragment().getTag()));
        activity.findViewById(R.id.bottom_menu_paste).performClick();
        idleUntil(() -> names(activity.findViewById(R.id.list)).equals(List.of("notes.txt")));
        // Assumes the files/cloud folder holds exactly one entry, the new account's folder.
        File account = new File(activity.getFilesDir(), "cloud").listFiles()[0];
        assertEquals("notes", Files.readString(new File(account, "notes.txt").toPath()));

        activity.onBackPressed();
        idleUntil(() -> activity.getCurrentFragment() instanceof CloudListFragment);
        ListView accounts = activity.findViewById(R.id.list);
        // A new account is titled with its type name, and titles drops the footer row.
        assertEquals(List.of("Drive"), titles(accounts));
        accounts.performItemClick(accounts.getChildAt(0), 0, 0);
        assertTrue(idleUntil(() -> names(activity.findViewById(R.id.list)).equals(List.of("notes.txt"))));
    }

    @Test
    public void renameResetsToTheTypeNameSelectAllTogglesAndDeleteRefreshes() throws Exception {
        MainActivity activity = startMain();
        // Adds two accounts through the network chooser, and each one opens with an item hash of 1
        // and then 2.
        for (int n = 1; n <= 2; n++) {
            shadowOf(activity).clickMenuItem(R.id.main_add_network);
            idleUntil(() -> ShadowDialog.getLatestDialog() != null);
            ListView cloudTab = ShadowDialog.getLatestDialog().findViewById(R.id.list1);
            cloudTab.performItemClick(cloudTab.getChildAt(0), 0, 0);
            // n changes on each pass, so the lambda needs this effectively final copy.
            int key = n; // the new account opens
            idleUntil(() -> ((BaseFileFragment) activity.getCurrentFragment()).getItemHash() == key);
        }
        shadowOf(activity).clickMenuItem(R.id.main_go_cloud);
        idleUntil(() -> activity.getCurrentFragment() instanceof CloudListFragment);
        CloudListFragment fragment = (CloudListFragment) activity.getCurrentFragment();
        ListView list = activity.findViewById(R.id.list);
        // Renames the first row to "Work" and then to a blank " ", which is expected to reset the
        // title to the type name.
        for (String name : new String[] {"Work", " "}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps closer together count once
            list.getChildAt(0).findViewById(R.id.location_entry_check).performClick();
            activity.findViewById(R.id.action_rename).performClick();
            idleUntil(() -> ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.file_name)).setText(name);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idleUntil(() -> !dialog.isShowing());
            // After "Work" the titles are [Work, Drive], and after " " they are [Drive, Drive].
            assertEquals(List.of(name.equals("Work") ? "Work" : "Drive", "Drive"), titles(list));
        }

        // Checking a row starts the action mode that getActionMode returns below.
        list.getChildAt(0).findViewById(R.id.location_entry_check).performClick();
        // Select-all toggles: the first call checks both rows and the second clears them.
        fragment.getActionMode().getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        assertEquals(2, list.getCheckedItemCount());
        fragment.getActionMode().getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        assertEquals(0, list.getCheckedItemCount());

        list.getChildAt(1).findViewById(R.id.location_entry_check).performClick();
        activity.findViewById(R.id.action_delete).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> titles(list).equals(List.of("Drive"))));
        // Deleting the second row leaves only key "1", the first account added, in the
        // locations_DRIVE preferences.
        assertEquals(Set.of("1"), activity.getSharedPreferences("locations_DRIVE", 0).getAll().keySet());
    }
}
