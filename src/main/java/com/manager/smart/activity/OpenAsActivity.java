/*
 * Returns at once, with no UI, a RESULT_OK intent carrying SHOW_OPEN_AS set to true to the
 * activity that started it.
 */
package com.manager.smart.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class OpenAsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent();
        intent.putExtra("SHOW_OPEN_AS", true);
        setResult(RESULT_OK, intent);
        finish();
    }
}
