/*
 * Shows the progress of a FileTask in a dialog that back and outside touches cannot close, with
 * Hide and Cancel buttons. setTask must run before the view is built; onCreateView then shows
 * either the preparing state or the progress state. onTaskStarted switches to the progress state,
 * updateProgressViews posts throttled updates to the UI thread, and onTaskFinished makes a final
 * update and dismisses. pendingDismiss defers dismissal to onResume whenever it cannot happen at
 * once or there is no task.
 */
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

  /**
   * When true, the next onResume dismisses the dialog.
   */
  private boolean pendingDismiss;
  private FileTask task;
  /**
   * Time in milliseconds of the last update actually posted; it is used for throttling.
   */
  private long lastUpdateTime;
  private int operationType;
  /**
   * False between setTask and onTaskStarted, and it selects which state onCreateView shows.
   */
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
    // The flag is cleared each time the dialog is rebuilt, so onCreateView, which the fragment
    // runs after this, decides afresh whether to dismiss.
    pendingDismiss = false;
    // Back and outside touches cannot close the dialog, so only the two buttons or the task's own
    // finish can end it.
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
            @Override public void onClick(DialogInterface dialog, int which) {
              // Hiding is delegated to the task's manager, which receives this fragment.
              task.getTaskManager()
                  .hideProgressDialog(task, ProgressDialogFragment.this);
            }
          });
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        // Cancelling stops the task, and the AlertDialog button closes the dialog by default.
        task.cancel();
      }
    });

    Dialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    // The screen stays on while the dialog is shown.
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    return dialog;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // With no task yet nothing can be filled in, so pendingDismiss is set and the next onResume()
    // call runs dismiss().
    if (task == null) {
      pendingDismiss = true;
      return null;
    }
    getDialog().setTitle(task.getTitle());
    if (!taskReady) {
      showPreparingState();
    } else {
      showProgressState();
    }

    // The base Fragment returns null here, so the dialog keeps the view set through the builder.
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  private void showPreparingState() {
    filePathLayout.setVisibility(View.GONE);
    prepareText.setVisibility(View.VISIBLE);
    // Copy and move show a paste-specific message, and every other type shows a generic one.
    switch (operationType) {
      case FileTask.TYPE_COPY:
      case FileTask.TYPE_MOVE:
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
    // These types have no destination, so only the from line is used. The switch has no default,
    // so every other type keeps toText visible.
    switch (operationType) {
      case FileTask.TYPE_DELETE:
      case FileTask.TYPE_RECYCLE:
      case FileTask.TYPE_COMPRESS:
      case FileTask.TYPE_EMPTY_RECYCLE_BIN:
      case FileTask.TYPE_CLEAR_CACHE:
      case FileTask.TYPE_RESTORE:
      case FileTask.TYPE_BACKUP_APPS:
        toText.setVisibility(View.GONE);
        break;
       }
    // The maximum is set before the forced update, so the first progress value is scaled against
    // it.
    totalProgressBar.setMax(task.getProgress()
        .getMaxProgress());
    updateProgressViews(task, true);
  }

  public void setPendingDismiss(boolean pendingDismiss) {
    this.pendingDismiss = pendingDismiss;
  }

  @Override public void onStart() {
    super.onStart();
  }

  @Override public void onResume() {
    super.onResume();
    if (pendingDismiss) {
      pendingDismiss = false;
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
          // The runnable runs later on the UI thread, so it checks again that the fragment is
          // still attached before touching views.
          if (isAdded()) {
            sizeText.setText(progress.getSizeText(getContext()));
            percentText.setText(progress.getPercentText());
            countText.setText(getString(R.string.progress_count, progress.getCountText()));
            totalProgressBar.setProgress(progress.getProgressValue());
            // Copy, move and save-shared show source and destination names, while extract shows
            // full paths. Delete-like types show only the current file name, in fromText.
            switch (operationType) {
              case FileTask.TYPE_COPY:
              case FileTask.TYPE_MOVE:
              case FileTask.TYPE_SAVE_SHARED:
                fromText.setText(getString(R.string.from, progress.getSourceName()));
                toText.setText(getString(R.string.to, progress.getDestinationName()));
                break;
              case FileTask.TYPE_EXTRACT:
                fromText.setText(getString(R.string.from, progress.getSourcePath()));
                toText.setText(getString(R.string.to, progress.getDestinationPath()));
                break;
              case FileTask.TYPE_DELETE:
              case FileTask.TYPE_RECYCLE:
              case FileTask.TYPE_COMPRESS:
              case FileTask.TYPE_EMPTY_RECYCLE_BIN:
              case FileTask.TYPE_CLEAR_CACHE:
              case FileTask.TYPE_RESTORE:
              case FileTask.TYPE_BACKUP_APPS:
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
    taskReady = false;
    this.task = task;
    // The task must be non-null, because its operation type is read at once.
    operationType = this.task.getOperationType();
  }

  public void onTaskStarted(FileTask task) {
    taskReady = true;
    // If the fragment is not attached yet, onCreateView applies the progress state later through
    // taskReady.
    if (isAdded()) {
      showProgressState();
    }
  }

  /**
   * Forces a final refresh, then pins the bar and count to the maximum. If isResumed() is false,
   * the dismiss is deferred through pendingDismiss to the next onResume().
   */
  public void onTaskFinished(final FileTask task) {
    updateProgressViews(task, true);
    if (isResumed()) {
      // getActivity() is non-null whenever isResumed() is true.
      getActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          if (isAdded()) {
            // The bar and count are pinned to the maximum, so the dialog ends at 100% even if the
            // last throttled update fell short.
            int count = totalProgressBar.getMax();
            countText.setText(getString(R.string.progress_count,
                String.valueOf(count)));
            totalProgressBar.setProgress(count);
            dismiss();
          }
        }
      });
    } else {
      pendingDismiss = true;
    }
  }
}
