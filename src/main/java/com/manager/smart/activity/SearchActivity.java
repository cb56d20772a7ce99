package com.manager.smart.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.velvatra.FBNativeAdUtils;
import com.velvatra.infinite.free.R;
import com.manager.smart.AnalyticsTracker;
import com.manager.smart.FileType;
import com.manager.smart.helper.BaseAsyncTask;
import com.manager.smart.util.ConnectionRequest;
import com.manager.smart.file.FileEntry;
import com.manager.smart.file.FileManagerHost;
import com.manager.smart.common.IntentFactory;
import com.manager.smart.file.LocationManager;
import com.manager.smart.listener.SafeClickListener;
import com.manager.smart.listener.SearchListener;
import com.manager.smart.search.FileSearcher;
import com.manager.smart.thumbnail.ThumbnailLoader;
import com.manager.smart.widget.ResultAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a file search in one location and lists the matches as they arrive. onCreate reads the
 * location type, location key and root path from the intent and wires up the list, toolbar and
 * context menu. startSearch then opens a host session, binds a fresh results list to a new
 * ResultAdapter, and runs SearchTask. The task builds a FileSearcher in the background with this
 * activity as its SearchListener. addResults appends each batch on the UI thread, and
 * onPostExecute hides the spinner. Opening a result, using navigation or using the context menu
 * cancels any running search and finishes the activity.
 */
public class SearchActivity extends Activity implements SearchListener {

    private ThumbnailLoader thumbnailLoader;
    /**
     * Replaced and reopened by each startSearch, and closed there or in onDestroy.
     */
    private FileManagerHost searchHost;

    private Toolbar toolbar;
    private ListView listView;
    private TextView queryView;

    private ResultAdapter adapter;
    /**
     * Replaced by each startSearch. The adapter reads it, and addResults appends to it.
     */
    private List<FileEntry> results;
    private View progressSpinner;

    /**
     * Set while a search runs, and cleared in onPostExecute. A non-null, uncancelled value is what
     * makes back and stopSearch cancel instead of simply leaving.
     */
    private SearchTask searchTask;

    private String rootPath;

    private ConnectionRequest searchLocation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        FBNativeAdUtils.loadFBNativeAd(this, "YOUR_FB_PLACEMENT_ID_SEARCH");

        // May be null when the caller passed no root. It is passed unchanged to
        // FileSearcher.search.
        rootPath = getIntent().getStringExtra("ROOT");


        FileType fileType = (FileType) getIntent().getSerializableExtra("LOCATION");
        // Defaults to 0 when the caller sent no key. Together with the type, it selects the
        // location through ConnectionRequest.create.
        int locationKey = getIntent().getIntExtra("LOCATION_KEY", 0);

        // Without a location type, nothing is set up and the activity finishes.
        if (fileType == null) {
            finish();
        } else {

            searchLocation = ConnectionRequest.create(fileType, locationKey);

            progressSpinner = findViewById(R.id.progress_spinner);

            listView = (ListView) findViewById(R.id.list);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The click position indexes straight into results, which is the same list the
                    // adapter shows.
                    FileEntry item = results.get(position);
                    IntentFactory.openFile(SearchActivity.this, item);
                    stopSearch();
                }
            });

            queryView = (TextView) findViewById(R.id.query);


            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setActionBar(toolbar);
            toolbar.setNavigationIcon(com.velvatra.infinite.free.R.drawable.ic_arrow_back);
            // The navigation icon cancels the search as well as leaving, so a background search
            // does not keep running after the screen closes.
            toolbar.setNavigationOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    stopSearch();
                }
            });

            // The title names the location's type, not the root path.
            String title = getString(R.string.search_location, searchLocation.getType().getDisplayName(this));

            getActionBar().setTitle(title);

            listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    getMenuInflater().inflate(com.velvatra.infinite.free.R.menu.search_result_context, menu);

                    // The context menu is registered on the ListView, so menuInfo carries the
                    // adapter position of the long-pressed row.
                    int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

                    // entry is final so the two menu listeners below can capture it.
                    final FileEntry entry = (FileEntry) adapter.getItem(position);
                    if (entry != null) {
                        menu.setHeaderTitle(entry.getName());

                        menu.findItem(R.id.menu_open).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                AnalyticsTracker.getInstance().newEvent("menu_context", "search_open")
                                        .put("loc", searchLocation.getType().getName()).send();
                                IntentFactory.openFile(SearchActivity.this, entry);
                                stopSearch();
                                return true;
                            }
                        });
                        menu.findItem(R.id.menu_open_parent).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                AnalyticsTracker.getInstance().newEvent("menu_context", "search_open_parent")
                                        .put("loc", searchLocation.getType().getName()).send();
                                IntentFactory.openParent(SearchActivity.this, entry);
                                stopSearch();
                                return true;
                            }
                        });
                    }
                }
            });

            // The search starts immediately. A later intent restarts it through onNewIntent.
            startSearch();

        }
    }

    @Override
    protected void onDestroy() {
        // results and adapter are both assigned in startSearch, so a non-null list means there is
        // an adapter to notify.
        if (results != null) {
            results.clear();
            adapter.notifyDataSetChanged();
        }
        // The host session opened by startSearch is closed here and the field is cleared, so it is
        // not closed a second time.
        if (searchHost != null) {
            searchHost.close();
            searchHost = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While a search is running, the first back press only cancels it and leaves the partial
        // results on screen. A second press leaves the activity.
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancelSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().trackScreen(getClass().getSimpleName() + "#" + searchLocation.getType().getName());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent must be stored before startSearch reads it. Only the query is re-read;
        // rootPath and searchLocation stay as set in onCreate.
        setIntent(intent);
        // The running search is cancelled first so that two searchers do not feed the results at
        // once.
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancelSearch();
        }
        startSearch();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home finishes the activity, but the item is still passed on to the superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Each call builds a fresh results list and adapter and closes the previous host session
     * before opening a new one. thumbnailLoader is created only once, with the first session.
     */
    private void startSearch() {
        Intent intent = getIntent();
        String query = intent.getStringExtra("query");

        // The query is shown in quotes. For example, a query of pdf is displayed as "pdf".
        queryView.setText("\"" + query + "\"");
        // The spinner stays visible until the task's onPostExecute hides it.
        progressSpinner.setVisibility(View.VISIBLE);

        results = new ArrayList<FileEntry>();

        if (searchHost != null) {
            searchHost.close();
        }
        searchHost = LocationManager.getHost(searchLocation);
        searchHost.open();
        if (thumbnailLoader == null) {
            thumbnailLoader = new ThumbnailLoader(getApplicationContext(), searchHost);
        }

        adapter = new ResultAdapter(this, results, searchHost, thumbnailLoader,
                ResultAdapter.MODE_SEARCH, null, false);
        listView.setAdapter(adapter);

        // The new task replaces the field without cancelling the old one. onNewIntent cancels the
        // old task before calling this method.
        searchTask = new SearchTask(query, rootPath, searchLocation);
        searchTask.execute();
    }


    @Override
    public void closeSearch() {
        finish();
    }

    @Override
    public void showSearchError() {
        // The value -2 is Snackbar.LENGTH_INDEFINITE, so the error stays visible until OK is
        // tapped. Tapping an action dismisses the snackbar, so the empty listener only supplies
        // the button.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.error_file_search, -2)
                .setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
        View layout = snackbar.getView();
        // Looks up the snackbar's built-in text view by its design-library id to make the message
        // yellow.
        TextView tv = (TextView) layout.findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.YELLOW);
        snackbar.show();
    }

    /**
     * Shared by the click, navigation and context-menu handlers. It cancels the search and then
     * leaves.
     */
    private void stopSearch() {
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancelSearch();
        }
        finish();
    }

    @Override
    public void addResults(final List<FileEntry> entries) {
        SearchActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                results.addAll(entries);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Wraps a single FileSearcher run. The task is done when search returns.
     */
    class SearchTask extends BaseAsyncTask<Void, Void, Void> {

        private ConnectionRequest location;
        private FileSearcher searcher;
        private String query;
        private String rootPath;

        public SearchTask(String query, String rootPath, ConnectionRequest location) {
            super(Priority.HIGHER);
            this.query = query;
            this.rootPath = rootPath;
            this.location = location;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The searcher only exists once the background work has begun. A cancelSearch before
            // that point finds it null and only cancels the task.
            searcher = new FileSearcher(getApplicationContext(), location, SearchActivity.this);
            searcher.search(rootPath, query);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clearing the field marks the search as finished, so back and stopSearch no longer
            // try to cancel it.
            searchTask = null;
            progressSpinner.setVisibility(View.GONE);
            // A final refresh after the last batch has been posted.
            adapter.notifyDataSetChanged();
        }

        /**
         * The searcher is stopped first so that it stops producing results, and then the task
         * itself is cancelled.
         */
        public void cancelSearch() {
            if (searcher != null) {
                searcher.stop();
            }
            cancel();
        }
    }
}
