/*
 * Checks two dialogs under Robolectric: the result dialog that ResultActivity builds from the
 * extras of its starting Intent, and a ConfirmDialog reporting its buttons to the activity hosting
 * it. dialog() idles the main looper before reading the last shown dialog, so a dialog shown or
 * dismissed by posted work is seen.
 */
package com.manager.smart.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import com.manager.smart.activity.ResultActivity;
import com.manager.smart.listener.TaskStatus;
import com.velvatra.infinite.free.R;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ResultDialogTest {

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void backgroundResultShowsMessageSuggestionAndScrollsPastFiveNames() {
        // As a task that failed in the background starts it.
        Intent intent = new Intent().putExtra(ResultActivity.EXTRA_STATUS, TaskStatus.OperationStatus.FAILURE)
                .putExtra(ResultActivity.EXTRA_TITLE, "Backup failed").putExtra(ResultActivity.EXTRA_MESSAGE, "Free space")
                .putStringArrayListExtra(ResultActivity.EXTRA_FAIL_PATHS, new ArrayList<>(Collections.nCopies(6, "/a")));
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        AlertDialog dialog = dialog();
        // The title comes from the failure status, while EXTRA_TITLE becomes the message.
        assertEquals("Failed", shadowOf(dialog).getTitle().toString());
        assertEquals("Backup failed", shadowOf(dialog).getMessage().toString());
        assertEquals("Free space", ((TextView) dialog.findViewById(R.id.error_message)).getText().toString());
        // One row is made per failed path, duplicates included.
        assertEquals(6, ((ViewGroup) dialog.findViewById(R.id.filenames_container)).getChildCount());
        View scroll = dialog.findViewById(R.id.filenames_scroll);
        // With six names the list is capped at 100 dp; at a density of 2 that would be 200 pixels.
        assertEquals(Math.round(100 * scroll.getResources().getDisplayMetrics().density), scroll.getLayoutParams().height);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the dismissal runs before the activity's finishing state is read.
        dialog();
        assertTrue(activity.isFinishing());
    }

    /** No screen of the app hosts ConfirmDialog yet: this one does. */
    public static class Host extends Activity implements ConfirmDialog.Callback {
        /**
         * Each callback appends its sign, so the string records which buttons answered and in what
         * order.
         */
        String answers = "";

        public void onPositive(ConfirmDialog dialog) {
            answers += "+";
        }

        public void onNegative(ConfirmDialog dialog) {
            answers += "-";
        }
    }

    @Test
    public void confirmDialogAnswersItsHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            ConfirmDialog.newInstance(R.string.dialog_title_failure, R.string.error_file_load, android.R.string.ok,
                    android.R.string.cancel).show(host.getFragmentManager(), "confirm");
            // The dialog is shown fresh each round, so each button is pressed once on its own
            // dialog; the idle after the click lets the dismissal finish before the next show.
            dialog().getButton(button).performClick();
            dialog();
        }
        // "+-" proves that the positive button reached onPositive and the negative one reached
        // onNegative, once each.
        assertEquals("+-", host.answers);
    }
}
