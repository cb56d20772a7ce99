/*
 * Turns intent extras into a ResultDialog shown on start and finishes once that dialog is
 * dismissed. onCreate picks the title from the status extra and passes the title, message and
 * failed-path extras on. onDismiss ends the activity, so the activity does not stay open after its
 * dialog is gone.
 */
package com.manager.smart.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velvatra.infinite.free.R;
import com.manager.smart.dialog.ResultDialog;

/** Shows the result of an operation that ended in the background in a ResultDialog; closes with it. */
public class ResultActivity extends Activity implements DialogInterface.OnDismissListener {
    /** An enum; FAILURE gets the failure title. */
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_FAIL_PATHS = "fail_paths";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the dialog fragment is restored by the fragment manager.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Object status = intent.getSerializableExtra(EXTRA_STATUS);
            // A missing status counts as failure, and so does any value whose string form is
            // "FAILURE". Every other value gets the result title.
            int title = "FAILURE".equals(String.valueOf(status)) || status == null
                    ? R.string.dialog_title_failure : R.string.host_result_title;
            ResultDialog.newInstance(title, intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_MESSAGE),
                    intent.getStringArrayListExtra(EXTRA_FAIL_PATHS)).show(getFragmentManager(), "result");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}
