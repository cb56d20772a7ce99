package com.manager.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.supports.v7.app.e_2;

public class OpenAsActivity extends e_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns RESULT_OK with SHOW_OPEN_AS set and closes at once, with no UI.
        Intent intent = new Intent();
        intent.putExtra("SHOW_OPEN_AS", true);
        setResult(RESULT_OK, intent);
        finish();
    }
}
