/*
 * Shows one row per running file task from a list the caller owns and keeps changing. Each row's
 * `ViewHolder` is kept in its tag. The owner can thus fetch a visible row's holder and call `bind`
 * to refresh that task's progress without rebuilding the whole list. The cancel button calls
 * `cancel` on whichever task the row is bound to at the time of the tap.
 */
package com.manager.smart.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvatra.infinite.free.R;
import com.manager.smart.task.FileTask;
import com.manager.smart.task.TaskProgress;

import java.util.List;

/**
 * Rows of the running file tasks (FileProgressActivity), read from the caller's live task list.
 * Each row carries its {@link ViewHolder} as its tag so a single row can be re-bound.
 */
public class FileProgressAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Not copied: the adapter reads the caller's live list, so the caller must call
     * `notifyDataSetChanged` after adding or removing tasks.
     */
    private final List<FileTask> tasks;

    public FileProgressAdapter(Context context, List<FileTask> tasks) {
        this.inflater = LayoutInflater.from(context);
        this.tasks = tasks;
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.widget_file_progress_row, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The cast holds because `getItem` returns the list's elements.
        holder.bind((FileTask) getItem(position), position);
        return view;
    }

    /**
     * Public so a caller holding a row's tag can re-bind just that row.
     */
    public static class ViewHolder {
        private final TextView title;
        private final TextView fileName;
        private final TextView percent;
        private final ProgressBar progressBar;
        private final View cancelButton;
        /**
         * Replaced on every `bind`; the cancel listener reads it at tap time, so a recycled row
         * cancels the task it currently shows.
         */
        private FileTask task;

        public ViewHolder(View row) {
            title = (TextView) row.findViewById(R.id.file_progress_row_title);
            fileName = (TextView) row.findViewById(R.id.file_progress_row_file);
            percent = (TextView) row.findViewById(R.id.file_progress_row_percent);
            progressBar = (ProgressBar) row.findViewById(R.id.file_progress_row_bar);
            cancelButton = row.findViewById(R.id.file_progress_row_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    task.cancel();
                }
            });
        }

        public void bind(FileTask task, int position) {
            this.task = task;
            title.setText(task.getTitle());
            TaskProgress progress = task.getProgress();
            // No progress yet: the bar spins without a value and both texts are cleared, so a
            // recycled row shows nothing stale.
            if (progress == null) {
                fileName.setText(null);
                percent.setText(null);
                progressBar.setIndeterminate(true);
                return;
            }
            progressBar.setIndeterminate(false);
            // The maximum is set before the value because `ProgressBar` clamps progress to the
            // current maximum. For example, with max 100 and a task at 500 of 1000, setting
            // progress first would store 100.
            progressBar.setMax(progress.getMaxProgress());
            progressBar.setProgress(progress.getProgressValue());
            percent.setText(progress.getPercentText());
            fileName.setText(progress.getCurrentFileName());
        }
    }
}
