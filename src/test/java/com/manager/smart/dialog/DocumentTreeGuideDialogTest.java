/*
 * Drives the guide dialog that asks for a storage tree, through MainActivity under Robolectric.
 * open() and okAsks() read the last dialog the shadow registry saw. pick() answers the tree
 * request that okAsks() captured, using a tree Uri built from a document id, so each pick must
 * follow the okAsks() whose request it answers. The first test walks an SD card recycle-bin empty
 * through refused and accepted trees. The second checks the error text for every cause and
 * location, and the count of SD card cancels kept in preferences.
 */
package com.manager.smart.dialog;

import static com.manager.smart.TestSupport.confirmDelete;
import static com.manager.smart.TestSupport.idleUntil;
import static com.manager.smart.TestSupport.names;
import static com.manager.smart.TestSupport.startMain;
import static com.manager.smart.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import com.manager.smart.FileType;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.util.ConnectionRequest;
import com.velvatra.infinite.free.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DocumentTreeGuideDialogTest {

    /** Opens the location as the storage cards do; returns the guide if one is shown. */
    private static AlertDialog open(MainActivity main, FileType type, int cause) {
        // Clearing the registry first means a null return shows that this call opened no dialog,
        // rather than returning a leftover from an earlier one.
        ShadowDialog.reset();
        main.openStorage(cause, ConnectionRequest.create(type, 0), false);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The error text of the guide now shown, after its OK asked for the tree; returns that request. */
    private static Intent okAsks(MainActivity main, int error) {
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        // Error 0 stands for no error, so the expected text is then empty.
        assertEquals(error == 0 ? "" : main.getString(error),
                ((TextView) guide.findViewById(R.id.document_tree_error_msg)).getText().toString());
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        return request;
    }

    private static void pick(MainActivity main, Intent request, String documentId) {
        // The id has the form "volume:path" under the external storage provider; the test varies
        // both halves to reach each refusal.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree));
        // Idling lets the activity check the tree and either show the next guide or go on before
        // the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sdCardBinEmptyWaitsForTheSdCardRootsTreeThenEmpties() throws Exception {
        File binned = write(".recycle_bin/old.txt", "old");
        MainActivity main = startMain();
        new File(main.getExternalFilesDir(null), "sdcard/DCIM").mkdirs();
        shadowOf(main).clickMenuItem(R.id.main_go_sdcard);
        assertTrue(idleUntil(() -> names(main.findViewById(R.id.list)).equals(List.of("DCIM"))));
        shadowOf(main).clickMenuItem(R.id.main_go_analysis);
        assertTrue(idleUntil(() -> main.findViewById(R.id.card_action_button) != null));

        main.findViewById(R.id.card_action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The primary volume is refused as not the SD card, and that is the error the next guide
        // is expected to show.
        pick(main, okAsks(main, R.string.document_tree_for_operation_sdcard), "primary:Download");
        // A folder on the SD card is refused as not being its root.
        pick(main, okAsks(main, R.string.document_tree_failed_not_sdcard), "0000-0000:DCIM");
        // The SD card root is accepted: no further guide appears and the listing comes back.
        pick(main, okAsks(main, R.string.document_tree_failed_not_root_sdcard), "0000-0000:");
        assertTrue(idleUntil(() -> names(main.findViewById(R.id.list)).equals(List.of("DCIM"))));
        // Only the accepted tree is kept as a persisted permission; the two refused picks added
        // none.
        assertEquals(1, main.getContentResolver().getPersistedUriPermissions().size());

        main.onBackPressed();
        assertTrue(idleUntil(() -> main.findViewById(R.id.card_action_button) != null));
        // Moves the clock on by a second before the same button is tapped again.
        SystemClock.sleep(1000);
        main.findViewById(R.id.card_action_button).performClick();
        confirmDelete(main);
        // The earlier tap on the card only obtained the tree; this time the bin is emptied, which
        // the removal of the binned file shows.
        assertTrue(idleUntil(() -> !binned.exists()));
    }

    @Test
    public void errorTextsFollowLocationAndCauseAndSdCancelsAreRecorded() {
        MainActivity main = startMain();
        // Read at index cause * 2 + usb; for example, cause 2 on a USB stick gives index 5,
        // document_tree_failed_not_usb. Slots 0 and 1 are never read, as cause 0 expects no text.
        int[] errors = {0, 0, R.string.document_tree_failed_not_root_sdcard, R.string.document_tree_failed_not_root_usb,
                R.string.document_tree_failed_not_sdcard, R.string.document_tree_failed_not_usb,
                R.string.document_tree_for_operation_sdcard, R.string.document_tree_for_operation_usb};
        for (int cause = 0; cause < 4; cause++) {
            for (int usb = 0; usb < 2; usb++) {
                AlertDialog guide = open(main, usb == 1 ? FileType.USBSTORAGE : FileType.SDCARD, cause);
                TextView error = guide.findViewById(R.id.document_tree_error_msg);
                assertEquals(cause == 0 ? "" : main.getString(errors[cause * 2 + usb]),
                        error.getVisibility() == View.VISIBLE ? error.getText().toString() : "");
                guide.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
        }
        // Eight guides are canceled, but only the four shown for the SD card are counted under
        // this key.
        assertEquals(4, main.getSharedPreferences("user_info", 0).getInt("sdcard_guide_canceled", 0));
    }
}
