/*
 * Lists the file tasks run by CommandService with their live progress. onCreate sets up the
 * toolbar and list, then binds the service. Once the service connects, the activity registers
 * itself as a ProgressListener and builds the adapter from the service's task list. After that,
 * the service calls updateProgress and refreshAdapter, which redraw on the UI thread. onDestroy
 * unbinds and deregisters, and the bound flag makes that teardown run only once.
 */
package com.manager.smart.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.velvatra.FBNativeAdUtils;
import com.velvatra.infinite.free.R;
import com.manager.smart.task.FileTask;
import com.manager.smart.service.CommandService;
import com.manager.smart.widget.FileProgressAdapter;

public class FileProgressActivity extends Activity implements ProgressListener {
    private Toolbar toolbar;
    private ListView fileListView;
    private TextView emptyView;

    private FileProgressAdapter adapter;

    private CommandService commandService;
    /**
     * True from the moment binding is requested until unbindCommandService runs, which guards
     * against unbinding twice.
     */
    private boolean bound;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            CommandService.CommandBinder commandBinder = (CommandService.CommandBinder) binder;
            commandService = commandBinder.getService();
            // The activity becomes a listener only once connected, and removeListener in
            // unbindCommandService undoes this.
            commandService.addListener(FileProgressActivity.this);

            // The adapter is created here rather than in onCreate because the task list comes from
            // the service. Until then the ListView has no adapter and shows emptyView.
            adapter = new FileProgressAdapter(FileProgressActivity.this, commandService.getTasks());
            fileListView.setAdapter(adapter);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            commandService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_progress);

        FBNativeAdUtils.loadFBNativeAd(this, "YOUR_FB_PLACEMENT_ID");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        fileListView = (ListView) findViewById(R.id.file_progress_lv_list);
        emptyView = (TextView) findViewById(R.id.file_progress_tv_empty);
        fileListView.setEmptyView(emptyView);

        setActionBar(toolbar);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        bindCommandService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Binding is asynchronous, so on the first resume the service is usually not yet connected
        // and the refresh is skipped.
        if (commandService != null) {
            commandService.refresh();
        }
    }

    @Override
    public boolean popBackStack() {
        return getFragmentManager().popBackStackImmediate();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public void updateProgress(final FileTask fileTask, final int position, boolean showFeedbackView) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int firstVisibleItem = fileListView.getFirstVisiblePosition();
                // getChildAt counts only the rows on screen. For position 12 with row 10 first on
                // screen it reads child 2. A row that is off screen gives null and is not redrawn
                // here.
                View view = fileListView.getChildAt(position - firstVisibleItem);
                if (view != null) {
                    FileProgressAdapter.ViewHolder vh = (FileProgressAdapter.ViewHolder) view.getTag();
                    vh.bind(fileTask, position);
                }
            }
        });
    }

    public void refreshAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void bindCommandService() {
        // Set before binding so that an unbind still happens if the activity is destroyed before
        // onServiceConnected arrives.
        bound = true;
        bindService(new Intent(this, CommandService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    public void unbindCommandService() {
        if (bound) {
            bound = false;

            // commandService is null when the connection has not arrived yet or was lost, so then
            // there is no listener to remove.
            if (commandService != null) {
                commandService.removeListener(this);
            }
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onDestroy() {
        unbindCommandService();
        super.onDestroy();
    }
}
