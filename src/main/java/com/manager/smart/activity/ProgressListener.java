/*
 * Declares the callbacks a long-running file task uses to report progress, pop navigation, reach
 * its activity and refresh a list.
 */
package com.manager.smart.activity;

import android.app.Activity;
import com.manager.smart.task.FileTask;

public interface ProgressListener {

    public boolean popBackStack();

    Activity getActivity();

    void updateProgress(FileTask fileTask, int position, boolean showFeedbackView);

    void refreshAdapter();
}
