/*
 * Android service that runs each FileTask on its own worker thread and ties it to the UI that
 * started it: a progress dialog, a conflict dialog while the worker waits for an answer, and a
 * failure dialog at the end. runTask registers the task with its TaskUi, shows the progress dialog
 * and starts the thread. The worker calls onTaskPrepared, onTaskProgress and resolve from its own
 * thread, and onTaskFinished is posted back to the main thread for teardown. ProgressListeners get
 * throttled progress and list refreshes throughout. The static running reference lets isInUse ask
 * from anywhere whether an unfinished task still needs a connection, and the service stops itself
 * when its last task ends.
 */
package com.manager.smart.service;

import android.app.Activity;
import android.app.Fragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.velvatra.infinite.free.R;
import com.manager.smart.activity.ProgressListener;
import com.manager.smart.dialog.FileConflictDialog;
import com.manager.smart.dialog.ProgressDialogFragment;
import com.manager.smart.dialog.ResultDialog;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.fragment.BaseFileFragment;
import com.manager.smart.operation.SelectionManager;
import com.manager.smart.task.FileTask;
import com.manager.smart.util.ConnectionRequest;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Runs FileTasks on worker threads, with their progress, conflict and result dialogs. */
public class CommandService extends Service {
    private static final String PROGRESS_TAG = "progress_dialog";
    private static final String CONFLICT_TAG = "conflict_dialog";
    private static final String RESULT_TAG = "result";
    /**
     * Minimum gap between progress pushes to ProgressListeners for each task; the task's own
     * dialog is updated on every call.
     */
    private static final long LISTENER_UPDATE_INTERVAL_MS = 250L;

    /**
     * The live instance, set in onCreate and cleared in onDestroy; isInUse reads it without
     * binding.
     */
    private static volatile CommandService running;

    private final IBinder binder = new CommandBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Changed only on the UI thread. */
    private final List<FileTask> tasks = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let the worker thread iterate over listeners and tasks while the UI
     * thread adds or removes entries.
     */
    private final CopyOnWriteArrayList<ProgressListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Per-task UI state. It is removed in onTaskFinished, after which progress and conflict calls
     * for that task find nothing and return.
     */
    private final Map<FileTask, TaskUi> taskUis = new ConcurrentHashMap<>();

    public class CommandBinder extends Binder {
        public CommandService getService() {
            return CommandService.this;
        }
    }

    /**
     * The activity is held weakly so that a long task does not keep a closed screen alive. dialog
     * and conflictDialog are volatile because the worker thread reads what the UI thread writes.
     */
    private static class TaskUi {
        final WeakReference<Activity> activity;
        final Object listener;
        volatile ProgressDialogFragment dialog;
        volatile FileConflictDialog conflictDialog;
        volatile long lastListenerUpdate;

        TaskUi(Activity activity, Object listener) {
            this.activity = new WeakReference<>(activity);
            this.listener = listener;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if the field still points to this instance, so a newer instance that set
        // itself in onCreate is not lost.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart the service after killing it; work only arrives through
        // runTask.
        return START_NOT_STICKY;
    }

    /** For callers that do not bind themselves. */
    public static void start(Activity activity, Object listener, FileTask task, boolean removeOriginal) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, CommandService.class);
        // The service is started as well as bound, so unbinding right after the handover does not
        // destroy it while the task runs. stopSelf in onTaskFinished ends it instead.
        activity.startService(intent);
        activity.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ((CommandBinder) service).getService().runTask(activity, listener, task, removeOriginal);
                // The connection exists only to reach the service once, so it is released as soon
                // as the task is handed over.
                activity.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /** removeOriginal drops the pending paste (a move uses its items up). */
    public void runTask(Activity activity, Object listener, FileTask task, boolean removeOriginal) {
        if (task == null) {
            return;
        }
        // Makes this service the task's Context and the target of its progress and conflict calls;
        // this must happen before the worker thread starts.
        task.setTaskManager(this);
        TaskUi ui = new TaskUi(activity, listener);
        taskUis.put(task, ui);
        tasks.add(task);
        for (ProgressListener l : listeners) {
            l.refreshAdapter();
        }
        if (removeOriginal) {
            SelectionManager.getInstance().clear();
        }
        // With no live activity no dialog is shown; the task still runs and reports to listeners.
        if (activity != null && !activity.isFinishing()) {
            ProgressDialogFragment dialog = ProgressDialogFragment.newInstance();
            dialog.setTask(task);
            // If the fragment transaction fails, ui.dialog stays null and progress goes only to
            // listeners.
            ui.dialog = show(activity, dialog, PROGRESS_TAG) ? dialog : null;
        }
        // The callbacks' onStart runs on the calling thread, before the worker thread exists.
        task.notifyStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                task.run(CommandService.this);
                // Cleanup is posted to the main thread because it touches dialogs, fragments and
                // the task list.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTaskFinished(task);
                    }
                });
            }
        }, "FileTask").start();
    }

    private static boolean show(Activity activity, Fragment fragment, String tag) {
        try {
            // commitAllowingStateLoss lets a dialog be added even after the activity has saved its
            // state. An IllegalStateException from the fragment manager turns into false instead
            // of a crash.
            activity.getFragmentManager().beginTransaction().add(fragment, tag).commitAllowingStateLoss();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** Called on the worker thread, as are onTaskProgress and resolve. */
    public void onTaskPrepared(FileTask task) {
        // The dialog switch is posted to the UI thread, while the first progress update below runs
        // on the worker at once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                TaskUi ui = taskUis.get(task);
                if (ui != null && ui.dialog != null) {
                    ui.dialog.onTaskStarted(task);
                }
            }
        });
        onTaskProgress(task);
    }

    public void onTaskProgress(FileTask task) {
        TaskUi ui = taskUis.get(task);
        if (ui == null) {
            return;
        }
        // Read once into a local, because the UI thread can null ui.dialog at any moment through
        // hideProgressDialog.
        ProgressDialogFragment dialog = ui.dialog;
        if (dialog != null) {
            dialog.updateProgressViews(task, false);
        }
        long now = System.currentTimeMillis();
        // lastListenerUpdate starts at 0, so the first call always notifies. After an update at
        // time T, listener updates are skipped until T + 250 ms.
        if (now - ui.lastListenerUpdate >= LISTENER_UPDATE_INTERVAL_MS) {
            ui.lastListenerUpdate = now;
            // The position is looked up on every push, since tasks ahead of this one may have
            // finished and shifted the list.
            int position = tasks.indexOf(task);
            for (ProgressListener l : listeners) {
                l.updateProgress(task, position, false);
            }
        }
    }

    private void onTaskFinished(FileTask task) {
        TaskUi ui = taskUis.remove(task);
        // The progress dialog, if it is still attached to this task, learns of the end before the
        // task leaves the list.
        if (ui.dialog != null) {
            ui.dialog.onTaskFinished(task);
        }
        tasks.remove(task);
        for (ProgressListener l : listeners) {
            l.refreshAdapter();
        }
        Activity activity = ui.activity.get();
        // A failure dialog appears only when the task reports failures and its activity is still
        // alive; otherwise the result reaches only the callbacks.
        if (task.getStatus() == FileTask.OperationStatus.FAILURE && task.isReportFailure()
                && activity != null && !activity.isFinishing()) {
            show(activity, ResultDialog.newInstance(R.string.dialog_title_failure, task.getResultTitle(),
                    task.getResultMessage(), task.getFailedPaths()), RESULT_TAG);
        }
        task.notifyComplete();
        // The listener given to runTask is refreshed only when it is a BaseFileFragment; a
        // detached fragment gets requestRefresh instead.
        if (ui.listener instanceof BaseFileFragment) {
            BaseFileFragment fragment = (BaseFileFragment) ui.listener;
            if (fragment.isAdded()) {
                fragment.refresh();
            } else {
                fragment.requestRefresh();
            }
        }
        // The service stops once no task remains; a later start() creates it again.
        if (tasks.isEmpty()) {
            stopSelf();
        }
    }

    /** The dialog's Hide button: the task goes on without it. */
    public void hideProgressDialog(FileTask task, ProgressDialogFragment dialog) {
        TaskUi ui = taskUis.get(task);
        // The reference is cleared only when it is this same dialog, so a dialog that has been
        // replaced cannot clear the current one.
        if (ui != null && ui.dialog == dialog) {
            ui.dialog = null;
        }
        if (dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /** Asks a name clash: blocks until the user answers or the task is cancelled; skips without an activity. */
    public void resolve(FileTask task, FileTask.Conflict conflict) {
        TaskUi ui = taskUis.get(task);
        Activity activity = ui == null ? null : ui.activity.get();
        // Returning here leaves the Conflict at its default answer, skip. Waiting on the main
        // thread would never end, because the dialog needs that thread to be shown and answered.
        if (activity == null || Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }
        // Counted down exactly when the worker may go on: on an answer, when the activity is gone,
        // or when the dialog cannot be shown.
        CountDownLatch answered = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    answered.countDown();
                    return;
                }
                FileConflictDialog dialog = new FileConflictDialog();
                Bundle args = new Bundle();
                args.putString("progressTypeString", String.valueOf(task.getTitle()));
                args.putString("fileName", conflict.name);
                args.putBoolean("isDirectory", conflict.directory);
                args.putInt("errCode", conflict.code);
                args.putBoolean("applyToAll", conflict.offerApplyToAll);
                args.putBoolean("directoryRename", true);
                dialog.setArguments(args);
                dialog.setListener(new FileConflictDialog.ConflictListener() {
                    @Override
                    public void onConflictResolved(int action, boolean forAll) {
                        conflict.answer(action, forAll);
                        answered.countDown();
                    }
                });
                if (show(activity, dialog, CONFLICT_TAG)) {
                    ui.conflictDialog = dialog;
                } else {
                    answered.countDown();
                }
            }
        });
        try {
            // Waits in 200 ms steps so that a cancel is noticed within about that time even when
            // nobody answers. An interrupt also ends the wait, with the thread's interrupt flag
            // set again.
            while (!answered.await(200, TimeUnit.MILLISECONDS) && !task.isCancelled()) {
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // If the wait ended through a cancel, the dialog may still be open. It is dismissed on the
        // UI thread, and an answer given after this point is no longer read.
        FileConflictDialog shown = ui.conflictDialog;
        ui.conflictDialog = null;
        if (task.isCancelled() && shown != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (shown.isAdded()) {
                        shown.dismissAllowingStateLoss();
                    }
                }
            });
        }
    }

    public void addListener(ProgressListener listener) {
        if (listener != null) {
            // addIfAbsent keeps a single registration for a listener that is added twice.
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(ProgressListener listener) {
        listeners.remove(listener);
    }

    /** The live list, not a copy. */
    public List<FileTask> getTasks() {
        return tasks;
    }

    /**
     * Pushes a full redraw of every task to every listener and ignores the 250 ms throttle.
     */
    public void refresh() {
        for (ProgressListener l : listeners) {
            l.refreshAdapter();
            for (int i = 0; i < tasks.size(); i++) {
                l.updateProgress(tasks.get(i), i, false);
            }
        }
    }

    /**
     * Reports whether an unfinished task reads from or writes to the location of request; false
     * when no service is running.
     */
    public static boolean isInUse(ConnectionRequest request) {
        CommandService service = running;
        if (service == null || request == null) {
            return false;
        }
        for (FileTask task : service.tasks) {
            if (!task.isFinished() && (uses(task.getSourceHost(), request) || uses(task.getDestinationHost(), request))) {
                return true;
            }
        }
        return false;
    }

    private static boolean uses(FileManagerHost host, ConnectionRequest request) {
        // Compared through request.equals, so a host whose request is null never matches.
        return host != null && request.equals(host.getRequest());
    }
}
