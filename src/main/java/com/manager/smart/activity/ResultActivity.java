package com.manager.smart.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velvatra.infinite.free.R;
import com.manager.smart.dialog.ResultDialog;

import java.util.ArrayList;

/**
 * Shows the result of an operation that ended while the app was in the background, in a
 * ResultDialog, and closes when the dialog does. Started from the application context with the
 * four extras below.
 */
public class ResultActivity extends android.supports.v7.app.e_2 implements DialogInterface.OnDismissListener {
    /** The operation status (an enum; FAILURE gets the failure title). */
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    /** ArrayList of the paths that failed, or absent. */
    public static final String EXTRA_FAIL_PATHS = "fail_paths";

    private static final String TAG_RESULT = "result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the dialog fragment is restored by the fragment manager.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Object status = intent.getSerializableExtra(EXTRA_STATUS);
            int title = "FAILURE".equals(String.valueOf(status)) || status == null
                    ? R.string.dialog_title_failure : R.string.host_result_title;
            ArrayList<String> failPaths = intent.getStringArrayListExtra(EXTRA_FAIL_PATHS);
            ResultDialog dialog = ResultDialog.newInstance(title, intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_MESSAGE), failPaths);
            dialog.show(getFragmentManager(), TAG_RESULT);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}
