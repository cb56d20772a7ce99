package com.manager.smart.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvatra.infinite.free.R;
import com.manager.smart.task.FileTask;
import com.manager.smart.task.TaskProgress;

public class ProgressDialogFragment extends DialogFragment {

  private LinearLayout filePathLayout;
  private TextView prepareText;
  private TextView fromText;
  private TextView toText;
  private ProgressBar totalProgressBar;
  private TextView percentText;
  private TextView countText;
  private TextView sizeText;

  private boolean pendingUpdate;
  private FileTask task;
  private long lastUpdateTime;
  private int operationType;
  private boolean taskReady;

  public static ProgressDialogFragment newInstance() {
    return new ProgressDialogFragment();
  }

  @Override public void onStop() {
    super.onStop();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /** The dialog handler of the fragment. */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    pendingUpdate = false;
    setCancelable(false);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View root = inflater.inflate(R.layout.dialog_file_progress, null, false);

    filePathLayout = (LinearLayout) root.findViewById(R.id.file_progress_ll_file_path);
    prepareText = (TextView) root.findViewById(R.id.file_progress_tv_prepare);
    fromText = (TextView) root.findViewById(R.id.file_progress_tv_from);
    toText = (TextView) root.findViewById(R.id.file_progress_tv_to);
    percentText = (TextView) root.findViewById(R.id.file_progress_tv_progress_percent);
    sizeText = (TextView) root.findViewById(R.id.file_progress_tv_progress_size);
    countText = (TextView) root.findViewById(R.id.file_progress_tv_progress_count);
    totalProgressBar = (ProgressBar) root.findViewById(R.id.file_progress_pb_total_progress);

    builder.setView(root);
    builder.setPositiveButton(R.string.dialog_button_hide,
          new DialogInterface.OnClickListener() {
            // Both buttons dereference task, so setTask must have run before the dialog is shown.
            @Override public void onClick(DialogInterface dialog, int which) {
              task.getTaskManager()
                  .hideProgressDialog(task, ProgressDialogFragment.this);
            }
          });
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        task.cancel();
      }
    });

    Dialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    return dialog;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // With no task yet nothing can be filled in, so pendingUpdate is set and the next onResume()
    // call runs dismiss().
    if (task == null) {
      pendingUpdate = true;
      return null;
    }
    getDialog().setTitle(task.getTitle());
    if (!taskReady) {
      showPreparingState();
    } else {
      showProgressState();
    }

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  private void showPreparingState() {
    filePathLayout.setVisibility(View.GONE);
    prepareText.setVisibility(View.VISIBLE);
    // Types 0 and 1 show the paste-specific preparing text, and every other type shows the generic
    // one.
    switch (operationType) {
      case 0:
      case 1:
        prepareText.setText(R.string.prepare_paste_information);
        break;
      default:
        prepareText.setText(R.string.preparing);
        break;
    }
  }

  private void showProgressState() {
    filePathLayout.setVisibility(View.VISIBLE);
    prepareText.setVisibility(View.GONE);
    // These types have no destination, so the "to" line is hidden. Nothing in this class makes it
    // visible again.
    switch (operationType) {
      case 3:
      case 4:
      case 5:
      case 7:
      case 9:
      case 10:
      case 11:
        toText.setVisibility(View.GONE);
        break;
       }
    totalProgressBar.setMax(task.getProgress()
        .getMaxProgress());
    updateProgressViews(task, true);
  }

  public void setPendingUpdate(boolean pendingUpdate) {
    this.pendingUpdate = pendingUpdate;
  }

  @Override public void onStart() {
    super.onStart();
  }

  @Override public void onResume() {
    super.onResume();
    if (pendingUpdate) {
      pendingUpdate = false;
      dismiss();
    }
  }

  /**
   * Non-forced updates within 100ms of the last applied one are dropped. At 1000ms then 1080ms the
   * second is skipped, and 1101ms goes through. lastUpdateTime advances only when getActivity() is
   * non-null. View writes are posted to the UI thread.
   */
  public void updateProgressViews(final FileTask task, boolean force) {
    final TaskProgress progress = task.getProgress();
    long time = System.currentTimeMillis();
    if (!force) {
      if ((time - lastUpdateTime) <= 100L)
        return;
    }
    if (getActivity() != null) {
      lastUpdateTime = time;
      getActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          if (isAdded()) {
            sizeText.setText(progress.getSizeText(getContext()));
            percentText.setText(progress.getPercentText());
            countText.setText(getString(R.string.progress_count, progress.getCountText()));
            totalProgressBar.setProgress(progress.getProgressValue());
            // Types 0, 1 and 12 show source and destination names, and type 2 shows full paths.
            // The single-target types show only the current file name.
            switch (operationType) {
              case 0:
              case 1:
              case 12:
                fromText.setText(getString(R.string.from, progress.getSourceName()));
                toText.setText(getString(R.string.to, progress.getDestinationName()));
                break;
              case 2:
                fromText.setText(getString(R.string.from, progress.getSourcePath()));
                toText.setText(getString(R.string.to, progress.getDestinationPath()));
                break;
              case 3:
              case 4:
              case 5:
              case 7:
              case 9:
              case 10:
              case 11:
                fromText.setText(progress.getCurrentFileName());
                break;
              default:
                break;
            }
          }
        }
      });
    }
  }

  /** Sets the task of the current fragment. */
  public void setTask(FileTask task) {
    // Readiness resets with each new task. The operation type is cached here, so task must not be
    // null.
    taskReady = false;
    this.task = task;
    operationType = this.task.getOperationType();
  }

  public void onTaskStarted(FileTask task) {
    taskReady = true;
    if (isAdded()) {
      showProgressState();
    }
  }

  /**
   * Forces a final refresh, then pins the bar and count to the maximum. If isResumed() is false,
   * this is deferred through pendingUpdate to the next onResume().
   */
  public void onTaskFinished(final FileTask task) {
    updateProgressViews(task, true);
    if (isResumed()) {
      getActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          if (isAdded()) {
            int count = totalProgressBar.getMax();
            countText.setText(getString(R.string.progress_count,
                String.valueOf(count)));
            totalProgressBar.setProgress(count);
            dismiss();
          }
        }
      });
    } else {
      pendingUpdate = true;
    }
  }
}
