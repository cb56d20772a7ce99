package com.manager.smart.dialog;

import static com.manager.smart.TestSupport.idleUntil;
import static com.manager.smart.TestSupport.names;
import static com.manager.smart.TestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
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
        ShadowDialog.reset();
        main.openStorage(cause, ConnectionRequest.create(type, 0), false);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void okRequestsTheTreeAndTheGrantedTreeOpensTheCard() {
        MainActivity main = startMain();
        new File(main.getExternalFilesDir(null), "sdcard/DCIM").mkdirs();
        open(main, FileType.SDCARD, 3).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        var request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/0000-0000%3A");
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertTrue(idleUntil(() -> names(main.findViewById(R.id.list)).equals(List.of("DCIM"))));
        assertEquals(tree, main.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        main.onBackPressed();
        assertEquals(null, open(main, FileType.SDCARD, 3));
        assertTrue(idleUntil(() -> names(main.findViewById(R.id.list)).equals(List.of("DCIM"))));
    }

    @Test
    public void errorTextsFollowLocationAndCauseAndSdCancelsAreRecorded() {
        MainActivity main = startMain();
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
        assertEquals(4, main.getSharedPreferences("user_info", 0).getInt("sdcard_guide_canceled", 0));
    }
}
