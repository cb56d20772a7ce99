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

/**
 * Runs FileTasks on worker threads. For each task it shows a ProgressDialogFragment on the
 * activity that started it, asks name clashes through FileConflictDialog, shows a ResultDialog
 * when the task fails, and afterwards refreshes the screen that asked for it. Screens that list
 * the tasks (FileProgressActivity) bind to it and register as ProgressListener.
 */
public class CommandService extends Service implements FileTask.ConflictResolver {
    private static final String PROGRESS_TAG = "progress_dialog";
    private static final String CONFLICT_TAG = "conflict_dialog";
    private static final String RESULT_TAG = "result";
    private static final long LISTENER_UPDATE_INTERVAL_MS = 250L;

    private static volatile CommandService running;

    private final IBinder binder = new CommandBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The tasks still running, in start order; changed only on the UI thread. */
    private final List<FileTask> tasks = new CopyOnWriteArrayList<>();
    private final List<ProgressListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<FileTask, TaskUi> taskUis = new ConcurrentHashMap<>();

    /** The local binder: bound clients take the service from it. */
    public class CommandBinder extends Binder {
        public CommandService getService() {
            return CommandService.this;
        }
    }

    /** Who started a task and what shows its progress. */
    private static class TaskUi {
        final WeakReference<Activity> activity;
        final Object listener;
        final boolean removeOriginal;
        volatile ProgressDialogFragment dialog;
        volatile FileConflictDialog conflictDialog;
        volatile long lastListenerUpdate;

        TaskUi(Activity activity, Object listener, boolean removeOriginal) {
            this.activity = new WeakReference<>(activity);
            this.listener = listener;
            this.removeOriginal = removeOriginal;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if(running == this) {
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
        return START_NOT_STICKY;
    }

    /**
     * Starts the service and hands it the task (what BaseFileFragment does for a filled
     * operation), for callers that do not bind themselves.
     */
    public static void start(final Activity activity, final Object listener, final FileTask task, final boolean removeOriginal) {
        if(activity == null) {
            return;
        }
        Intent intent = new Intent(activity, CommandService.class);
        activity.startService(intent);
        activity.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ((CommandBinder) service).getService().runTask(activity, listener, task, removeOriginal);
                activity.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs the task on a worker thread with a progress dialog on activity. removeOriginal drops
     * the pending paste selection, whose items the task uses up. When the task ends, listener is
     * refreshed if it is a BaseFileFragment.
     */
    public void runTask(Activity activity, Object listener, final FileTask task, boolean removeOriginal) {
        if(task == null) {
            return;
        }
        task.setTaskManager(this);
        final TaskUi ui = new TaskUi(activity, listener, removeOriginal);
        taskUis.put(task, ui);
        tasks.add(task);
        for(ProgressListener l : listeners) {
            l.refreshAdapter();
        }
        if(removeOriginal) {
            // The task uses up the items of the pending paste (a move), so that selection ends.
            SelectionManager.getInstance().clear();
        }
        ui.dialog = showProgressDialog(activity, task);
        task.notifyStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                task.run(CommandService.this);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTaskFinished(task);
                    }
                });
            }
        }, "FileTask").start();
    }

    private ProgressDialogFragment showProgressDialog(Activity activity, FileTask task) {
        if(activity == null || activity.isFinishing()) {
            return null;
        }
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance();
        dialog.setTask(task);
        return show(activity, dialog, PROGRESS_TAG) ? dialog : null;
    }

    private static boolean show(Activity activity, Fragment fragment, String tag) {
        try {
            activity.getFragmentManager().beginTransaction().add(fragment, tag).commitAllowingStateLoss();
            return true;
        } catch(IllegalStateException e) {
            return false;
        }
    }

    /** Called on the worker thread when the task has counted its work. */
    public void onTaskPrepared(final FileTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                TaskUi ui = taskUis.get(task);
                ProgressDialogFragment dialog = ui == null ? null : ui.dialog;
                if(dialog != null) {
                    dialog.onTaskStarted(task);
                }
            }
        });
        onTaskProgress(task);
    }

    /** Called on the worker thread as the task moves on. */
    public void onTaskProgress(FileTask task) {
        TaskUi ui = taskUis.get(task);
        if(ui == null) {
            return;
        }
        ProgressDialogFragment dialog = ui.dialog;
        if(dialog != null) {
            dialog.updateProgressViews(task, false);
        }
        long now = System.currentTimeMillis();
        if(now - ui.lastListenerUpdate >= LISTENER_UPDATE_INTERVAL_MS) {
            ui.lastListenerUpdate = now;
            int position = tasks.indexOf(task);
            for(ProgressListener l : listeners) {
                l.updateProgress(task, position, false);
            }
        }
    }

    private void onTaskFinished(FileTask task) {
        TaskUi ui = taskUis.remove(task);
        if(ui != null && ui.dialog != null) {
            ui.dialog.onTaskFinished(task);
        }
        tasks.remove(task);
        for(ProgressListener l : listeners) {
            l.refreshAdapter();
        }
        Activity activity = ui == null ? null : ui.activity.get();
        if(task.getStatus() == FileTask.OperationStatus.FAILURE && task.isReportFailure()
                && activity != null && !activity.isFinishing()) {
            show(activity, ResultDialog.newInstance(R.string.dialog_title_failure, task.getResultTitle(),
                    task.getResultMessage(), task.getFailedPaths()), RESULT_TAG);
        }
        task.notifyComplete();
        if(ui != null && ui.listener instanceof BaseFileFragment) {
            BaseFileFragment fragment = (BaseFileFragment) ui.listener;
            if(fragment.isAdded()) {
                fragment.refresh();
            } else {
                fragment.requestRefresh();
            }
        }
        if(tasks.isEmpty()) {
            stopSelf();
        }
    }

    /** The dialog's Hide button: the task goes on in the background without it. */
    public void hideProgressDialog(FileTask task, ProgressDialogFragment dialog) {
        TaskUi ui = taskUis.get(task);
        if(ui != null && ui.dialog == dialog) {
            ui.dialog = null;
        }
        if(dialog != null && dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Asks on the task's activity how to resolve a clash, blocking the task's thread until the
     * user answers or the task is cancelled. Without a usable activity the item is skipped.
     */
    @Override
    public void resolve(final FileTask task, final FileTask.Conflict conflict) {
        final TaskUi ui = taskUis.get(task);
        final Activity activity = ui == null ? null : ui.activity.get();
        if(activity == null || Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }
        final CountDownLatch answered = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(activity.isFinishing() || activity.isDestroyed()) {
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
                if(show(activity, dialog, CONFLICT_TAG)) {
                    ui.conflictDialog = dialog;
                } else {
                    answered.countDown();
                }
            }
        });
        try {
            while(!answered.await(200, TimeUnit.MILLISECONDS)) {
                if(task.isCancelled()) {
                    break;
                }
            }
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        final FileConflictDialog shown = ui.conflictDialog;
        ui.conflictDialog = null;
        if(task.isCancelled() && shown != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(shown.isAdded()) {
                        shown.dismissAllowingStateLoss();
                    }
                }
            });
        }
    }

    public void addListener(ProgressListener listener) {
        if(listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ProgressListener listener) {
        listeners.remove(listener);
    }

    /** The live list of running tasks (not a copy). */
    public List<FileTask> getTasks() {
        return tasks;
    }

    /** Pushes the current state of every task to the listeners again. */
    public void refresh() {
        for(ProgressListener l : listeners) {
            l.refreshAdapter();
            for(int i = 0; i < tasks.size(); i++) {
                l.updateProgress(tasks.get(i), i, false);
            }
        }
    }

    /** True while a running task reads or writes the given location. */
    public static boolean isInUse(ConnectionRequest request) {
        CommandService service = running;
        if(service == null || request == null) {
            return false;
        }
        for(FileTask task : service.tasks) {
            if(task.isFinished()) {
                continue;
            }
            if((task.getSourceHost() != null && request.equals(task.getSourceHost().getRequest()))
                    || (task.getDestinationHost() != null && request.equals(task.getDestinationHost().getRequest()))) {
                return true;
            }
        }
        return false;
    }
}
