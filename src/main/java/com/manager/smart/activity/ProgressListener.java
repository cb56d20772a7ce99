package com.manager.smart.activity;

import android.supports.v4.a.j;

public interface ProgressListener {

    public boolean isBackHandled();

    j getFragment();
}
