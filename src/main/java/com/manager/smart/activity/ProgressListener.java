package com.manager.smart.activity;

import android.supports.v4.a.j;
import com.manager.smart.task.FileTask;

public interface ProgressListener {

    public boolean isNightMode();

    j getSupportActivity();

    void updateProgress(FileTask fileTask, int position, boolean showFeedbackView);

    void refreshAdapter();
}
