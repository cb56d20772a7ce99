/*
 * Shows installed apps in a tabbed ViewPager with downloaded, all and backed-up lists, and acts on
 * checked apps through a bottom action bar offering backup, uninstall and properties. onResume,
 * onDataChanged and refresh all go through loadApps, which cancels the previous LoadAppsTask and
 * starts a new one. That task fetches and sorts each list off the main thread and hands each list
 * to the adapter as soon as it is ready. Selecting the backed-up tab starts a separate
 * LoadBackedUpAppsTask. Both tasks report per-tab loading state through setLoading into
 * loadingFlags, which is shared between threads. That state drives one shared swipe-refresh
 * indicator, which setRefreshing updates only through the handler.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.velvatra.infinite.free.R;
import com.manager.smart.AnalyticsTracker;
import com.manager.smart.ApplicationHolder;
import com.manager.smart.FileType;
import com.manager.smart.SortSettings;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.activity.ResultActivity;
import com.manager.smart.bookmark.Bookmark;
import com.manager.smart.dialog.ResultDialog;
import com.manager.smart.dialog.SettingsDialog;
import com.manager.smart.helper.BaseAsyncTask;
import com.manager.smart.listener.AppActionListener;
import com.manager.smart.listener.FileChangeListener;
import com.manager.smart.listener.SafeClickListener;
import com.manager.smart.apps.AppInfo;
import com.manager.smart.apps.AppRepository;
import com.manager.smart.operation.BackupManager;
import com.manager.smart.operation.BackupOperation;
import com.manager.smart.operation.SelectionManager;
import com.manager.smart.common.IntentFactory;
import com.manager.smart.widget.AppTabsAdapter;
import com.manager.smart.widget.BottomActionBar;
import com.manager.smart.widget.TabPageView;
import com.socialnmobile.commons.reporter.ErrorReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages call back through AppActionListener for clicks, info requests, selection and action mode.
 * FileChangeListener is registered with ApplicationHolder in onViewCreated so that data changes
 * trigger a reload. The OnPageChangeListener callbacks are all empty.
 */
public class AppTabsFragment extends BaseFileFragment
      implements ViewPager.OnPageChangeListener, AppActionListener, FileChangeListener {

   /**
    * Captured in onAttach and returned by getAppContext, so it is null before attach. LoadAppsTask
    * and the background toasts and activity launch in backupApps use it instead of the activity.
    */
   private Context appContext;

   private ViewPager pager;
   private AppTabsAdapter tabAdapter;
   private TabLayout tabs;

   private BottomActionBar bottomBar;
   /**
    * Only the latest load is tracked; loadApps cancels this one before replacing it.
    */
   private LoadAppsTask loadTask;
   /**
    * A refresh state requested while refreshLayout had no window token; the attach listener
    * applies it once and resets it to false.
    */
   private boolean refreshPending = false;
   /**
    * Assigned in onCreateOptionsMenu, so it and searchField stay null until the menu exists; every
    * user checks for null first.
    */
   private MenuItem searchItem;
   private EditText searchField;
   private SwipeRefreshLayout refreshLayout;

   /**
    * A true value means a load is in progress for that tab and its refresh indicator should show.
    * setLoading writes true before a load and false after it. The tab-selection handler unboxes
    * this value, so every list tab it handles must have a key here; onAttach and
    * loadApps seed both keys.
    */
   private Map<String, Boolean> loadingFlags = Collections.synchronizedMap(new HashMap<String, Boolean>());
   /**
    * Bound to the Looper of the thread that constructs the fragment; setRefreshing posts to it so
    * indicator changes never run on a task's background thread.
    */
   private Handler handler = new Handler();

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      appContext = activity.getApplicationContext();
      loadingFlags.put("APPS_DOWNLOADED", false);
      loadingFlags.put("APPS_ALL", false);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_app_tabs, null);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.app_list_swipe_refresh_layout);
      // The swipe gesture is disabled, so the indicator only changes through setRefreshing.
      refreshLayout.setEnabled(false);
      if (refreshLayout.getWindowToken() == null) {
         // apply a refresh state requested before the layout was attached
         refreshLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewDetachedFromWindow(View v) {
            }

            @Override
            public void onViewAttachedToWindow(View v) {
               if (refreshPending) {
                  refreshLayout.setRefreshing(true);
                  refreshPending = false;
               }
               // The listener removes itself on the first attach, so a pending state is applied at
               // most once.
               refreshLayout.removeOnAttachStateChangeListener(this);
            }
         });
      }

      pager = (ViewPager) view.findViewById(R.id.app_tabs_vp_pager);
      tabs = (TabLayout) view.findViewById(R.id.tab_layout);
      // Registered here and removed in onDestroyView.
      pager.addOnPageChangeListener(this);

      // The adapter receives this fragment as its AppActionListener, which is how pages report
      // clicks, selection changes and action mode.
      tabAdapter = new AppTabsAdapter(getActivity(), this);
      pager.setAdapter(tabAdapter);

      tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
         @Override
         public void onTabSelected(TabLayout.Tab tab) {
            // Tags outside the three cases below fall through the switch and do nothing.
            final String tag = tabAdapter.getTabTag(tab.getPosition());
            switch (tag) {
               case "APPS_ALL":
               case "APPS_DOWNLOADED": {
                  // Action mode and search are ended on every switch so that a selection or filter
                  // from the previous tab does not carry over.
                  pager.setCurrentItem(tab.getPosition(), true);
                  finishActionMode();
                  collapseSearch();
                  setBottomBarVisible(false);

                  // Unboxed directly, so a tag missing from loadingFlags would throw a
                  // NullPointerException here. The shared indicator is set to the stored state of
                  // the tab just selected.
                  final Boolean loading = loadingFlags.get(tag);
                  setRefreshing(loading.booleanValue());
                  break;
               }
               case "APPS_BACKED_UP": {
                  // Marked as loading before the task starts, and LoadBackedUpAppsTask clears the flag
                  // from doInBackground. The backed-up list is queried again each time this tab is
                  // selected.
                  setLoading("APPS_BACKED_UP", true);
                  // A new task starts on every selection and earlier ones are not cancelled; each
                  // one's result replaces the adapter's backed-up list.
                  new LoadBackedUpAppsTask(AppTabsFragment.this).execute();
                  pager.setCurrentItem(tab.getPosition(), true);
                  finishActionMode();
                  collapseSearch();
                  setBottomBarVisible(false);
                  break;
               }
            }
         }

         @Override
         public void onTabUnselected(TabLayout.Tab tab) {

         }

         @Override
         public void onTabReselected(TabLayout.Tab tab) {

         }
      });
      // Keeps the tab indicator in step with swipes, while the tab listener above moves the pager
      // on taps; together they sync both directions.
      pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));

      final View bottomView = view.findViewById(R.id.bottom_action_bar);
      bottomBar = new BottomActionBar(getActivity(), bottomView);

      // isDecor makes the ViewPager lay these views out as fixed decorations instead of pages. The
      // casts need the tab layout and bottom bar to be direct ViewPager children, otherwise they
      // throw ClassCastException.
      ViewPager.LayoutParams params = (ViewPager.LayoutParams) tabs.getLayoutParams();
      params.isDecor = true;
      tabs.setLayoutParams(params);

      ViewPager.LayoutParams bottomParams = (ViewPager.LayoutParams) bottomView.getLayoutParams();
      bottomParams.isDecor = true;
      bottomView.setLayoutParams(bottomParams);

      final SafeClickListener actionListener = new SafeClickListener() {

         @Override
         public void onSafeClick(View view) {
            // Read from the page current at click time; the page may return null, which each case
            // guards except uninstall, where uninstallApps checks itself.
            final List<AppInfo> checkedItems = getCurrentPage().getCheckedItems();
            switch (view.getId()) {
               case R.id.action_app_backup:
                  // backup all checked items
                  AnalyticsTracker.getInstance().newEvent("menu_bottom", "app_backup").send();
                  if (checkedItems != null && !checkedItems.isEmpty()) {
                     backupApps(checkedItems);
                  }
                  // Backup ends action mode even with nothing checked, while open and properties
                  // end it only when something is checked.
                  finishActionMode();
                  break;
               case R.id.action_app_open:
                  AnalyticsTracker.getInstance().newEvent("menu_bottom", "app_open").send();
                  if (checkedItems != null && !checkedItems.isEmpty()) {
                     openApp(checkedItems.get(0));
                     finishActionMode();
                  }
                  break;
               case R.id.action_properties:
                  // show application information for the first item checked
                  AnalyticsTracker.getInstance().newEvent("menu_bottom", "app_properties").send();
                  if (checkedItems != null && !checkedItems.isEmpty()) {
                     showAppInfo(checkedItems.get(0));
                     finishActionMode();
                  }
                  break;
               case R.id.action_app_uninstall:
                  // uninstall app for all items checked
                  AnalyticsTracker.getInstance().newEvent("menu_bottom", "app_uninstall_").send();
                  // uninstallApps returns early on a null or empty list.
                  uninstallApps(checkedItems);
                  finishActionMode();
                  break;
            }
         }
      };

      // Properties starts out enabled; onSelectionChanged later enables it only when exactly one
      // app is checked.
      bottomBar.addItem(R.id.action_app_backup, R.string.menu_backup, R.drawable.ic_app_backup, actionListener);
      bottomBar.addItem(R.id.action_app_uninstall, R.string.menu_uninstall, R.drawable.ic_delete, actionListener);
      bottomBar.addItem(R.id.action_properties, R.string.menu_properties, R.drawable.ic_info_outline, actionListener);

      setHasOptionsMenu(true);
      // Paired with removeListener in onDestroyView; while registered, onDataChanged reloads both
      // installed-app lists.
      ApplicationHolder.getInstance().addListener(this);
      // last, so that the bottom menu and ad updates it starts find the tabs built
      super.onViewCreated(view, savedInstanceState);
   }

   /**
    * Hands the list to the BackupManager singleton with a callback that reports by status. In each
    * case it uses a Toast or ResultActivity when the fragment is not in the foreground, and a
    * Snackbar or dialog when it is.
    */
   void backupApps(List<AppInfo> apps) {
      final BackupManager backupManager = BackupManager.getInstance();
      backupManager.backup(apps, new BackupOperation.Callback() {
         @Override
         public void onStart() {
         }

         @Override
         public void onResult(BackupOperation.OperationStatus status, String title, String message, ArrayList<String> failPaths) {
            // Notifies whichever page is current when the result arrives, which may differ from
            // the page that started the backup.
            getCurrentPage().onOperationFinished();
            switch (status) {
               case SUCCESS:
                  if (!isInForeground()) {
                     // TOAST
                     Toast.makeText(getAppContext(), title, Toast.LENGTH_LONG).show();
                  } else {
                     // Snack bar
                     Snackbar.make(getActivity().findViewById(android.R.id.content), title, 0)
                           .setAction(getString(R.string.menu_open), new SafeClickListener() {
                              @Override
                              public void onSafeClick(View view) {
                                 // The action can fire after the fragment has detached, so the
                                 // activity is checked before opening the apps bookmark.
                                 if (getActivity() != null) {
                                    final Bookmark bookmark = Bookmark.create(getActivity());
                                    ((MainActivity) getActivity()).openBookmark(bookmark, "apps", null,
                                          null /* no file path on apps category */);
                                 }
                              }
                           }).show();
                  }
                  break;
               case FAILURE:
                  if (!isInForeground()) {
                     // open new activity
                     final Intent intent = new Intent(getAppContext(), ResultActivity.class);
                     intent.putExtra(ResultActivity.EXTRA_STATUS, status);
                     intent.putExtra(ResultActivity.EXTRA_TITLE, title);
                     intent.putExtra(ResultActivity.EXTRA_MESSAGE, message);
                     intent.putExtra(ResultActivity.EXTRA_FAIL_PATHS, failPaths);
                     // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the
                     // application context rather than from an Activity.
                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     getAppContext().startActivity(intent);
                  } else {
                     // show in DialogFragment
                     final ResultDialog dlg = ResultDialog.newInstance(R.string.dialog_title_failure, title, message, failPaths);
                     showDialog(dlg, "result", false);
                  }
                  break;
               case CANCELLED:
                  if (!isInForeground()) {
                     // TOAST
                     Toast.makeText(getAppContext(), title, Toast.LENGTH_LONG).show();
                  } else {
                     // Show snack bar
                     Snackbar.make(getActivity().findViewById(android.R.id.content), title, 0).show();
                  }
                  break;
            }
         }
      });
      // Reports the started operation to the base class right after backup begins, before any
      // callback result.
      onOperationChanged(backupManager, true);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
   }

   @Override
   public void onResume() {
      super.onResume();
      // Reloads on every resume, so lists pick up app changes made while the fragment was paused.
      loadApps();
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.app_tabs_options, menu);

      searchItem = menu.findItem(R.id.menu_search);
      searchField = (EditText) searchItem.getActionView().findViewById(R.id.edit);

      searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public void onFocusChange(final View v, boolean hasFocus) {
            if (getActivity() != null) {
               final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
               if (hasFocus) {
                  // The keyboard request runs 100 ms later through the view's message queue rather
                  // than inside the focus callback.
                  v.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                     }
                  }, 100);
               } else {
                  inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
               }
            }
         }
      });

      searchField.setFocusable(true);

      searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(MenuItem item) {
            // On the first page the click moves the pager to the second page; on any other page it
            // leaves the pager as it is.
            if (pager.getCurrentItem() == 0) {
               // switch to the next page
               pager.setCurrentItem(1);
            }
            return true;
         }
      });

      searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
         @Override
         public boolean onMenuItemActionExpand(MenuItem item) {
            AnalyticsTracker.getInstance().newEvent("menu_actionbar", "search")
                  .put("loc", getViewerType().getKey())
                  .send();
            // request focus
            searchField.requestFocus();
            return true;
         }

         @Override
         public boolean onMenuItemActionCollapse(MenuItem item) {
            searchField.clearComposingText();
            // Clearing the text fires onTextChanged, which calls filterApps with an empty string
            // and so resets the filter.
            searchField.setText("");
            searchField.clearFocus();
            return true;
         }
      });

      searchField.addTextChangedListener(new TextWatcher() {

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filters on every change with the raw text, untrimmed, unlike the trimmed text that
            // onPostExecute re-applies.
            filterApps(s.toString());
         }

         @Override
         public void afterTextChanged(Editable s) {
         }
      });
   }

   @Override
   public void onPrepareOptionsMenu(Menu menu) {
      super.onPrepareOptionsMenu(menu);
      if (getActivity() == null) {
         return;
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.menu_view_settings:
            AnalyticsTracker.getInstance().newEvent("menu_actionbar", "settings")
                  .put("loc", getViewerType().getKey())
                  .send();
            showSettingsDialog();
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
   }

   @Override
   public void onDestroyView() {
      // Undoes both registrations made in onViewCreated.
      ApplicationHolder.getInstance().removeListener(this);
      pager.removeOnPageChangeListener(this);
      super.onDestroyView();
   }

   @Override
   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
   }

   @Override
   public void onPageSelected(int position) {
   }

   @Override
   public Context getAppContext() {
      return appContext;
   }

   private TabPageView getCurrentPage() {
      return tabAdapter.getPage(pager.getCurrentItem());
   }

   private void collapseSearch() {
      if (searchItem != null && searchItem.isActionViewExpanded()) {
         searchItem.collapseActionView();
      }
   }

   @Override
   public void onPageScrollStateChanged(int state) {
   }

   @Override
   public void onDataChanged(String id) {
      // The id is ignored; any change reloads both installed-app lists.
      loadApps();
   }

   @Override
   public void setPath(String path) {
   }

   @Override
   public String getTitle() {
      return null;
   }

   @Override
   public boolean onBackPressed() {
      // Back is consumed in priority order: first end action mode, else collapse a visible search;
      // otherwise returning false lets the host handle it.
      if (isActionModeActive()) {
         finishActionMode();
      } else if (searchField != null && searchField.isShown()) {
         searchItem.collapseActionView();
      } else {
         return false;
      }
      return true;
   }

   @Override
   public FileType getViewerType() {
      return FileType.APP;
   }

   @Override
   public int getItemHash() {
      return 0;
   }

   public void showSettingsDialog() {
      final SettingsDialog dlg = SettingsDialog.newInstance(this, false);
      showDialog(dlg, "settings", true);
   }

   @Override
   public void refresh() {
      // Starts a new background load, reloads every page, then invalidates the options menu so
      // onPrepareOptionsMenu runs again.
      loadApps();
      for (int i = 0; i < tabAdapter.getCount(); i++) {
         tabAdapter.getPage(i).reload();
      }
      if (getActivity() != null) {
         getActivity().invalidateOptionsMenu();
      }
   }

   @Override
   public boolean isModifiable() {
      return false;
   }

   @Override
   public void onPaste() {
   }

   @Override
   public void setEditMode(boolean checked) {
   }

   private void loadApps() {
      // Cancelling first keeps at most one tracked load in flight; a cancelled task's results
      // should not reach the adapter.
      if (loadTask != null) {
         loadTask.cancel();
      }
      if (getActivity() != null) {
         // Both flags are reset before the new task runs; LoadAppsTask raises them again only for
         // tabs whose data is not cached.
         loadingFlags.put("APPS_DOWNLOADED", false);
         loadingFlags.put("APPS_ALL", false);

         loadTask = new LoadAppsTask(this);
         loadTask.executeParallel();
      }
   }

   /**
    * Always records the flag but changes the indicator only when tabName is the current tab's tag.
    * For example, APPS_ALL finishing while APPS_DOWNLOADED is shown stores false and leaves the
    * indicator alone; selecting APPS_ALL later applies the stored false. Called from background
    * threads, hence the synchronized map.
    */
   private void setLoading(String tabName, boolean loading) {
      final String currentTitle = tabAdapter.getTabTag(pager.getCurrentItem());
      loadingFlags.put(tabName, loading);
      if (currentTitle.equals(tabName)) {
         setRefreshing(loading);
      }
   }

   /**
    * The view change is posted to the handler, so setLoading may be called from doInBackground. If
    * the layout has no window yet, the request is only stored in refreshPending, and the attach
    * listener from onViewCreated applies it.
    */
   private void setRefreshing(final boolean refreshing) {
      handler.post(new Runnable() {
         @Override
         public void run() {
            if (refreshLayout.getWindowToken() == null) {
               refreshPending = refreshing;
            } else if (refreshLayout.isRefreshing() != refreshing) {
               refreshLayout.setRefreshing(refreshing);
            }
         }
      });
   }

   /**
    * The backed-up list is sorted with the same saved app sort order as the installed lists.
    */
   private class LoadBackedUpAppsTask extends BaseAsyncTask<Void, Object, List<AppInfo>> {
      AppTabsFragment fragment;
      Context context;

      LoadBackedUpAppsTask(AppTabsFragment fragment) {
         super(BaseAsyncTask.Priority.HIGHER);
         this.fragment = fragment;
         // Uses the activity as context, unlike LoadAppsTask, which uses the application context.
         context = fragment.getActivity();
      }

      @Override
      protected List<AppInfo> doInBackground(Void... params) {
         final List<AppInfo> apps = AppRepository.getInstance(context).getBackedUpApps();
         if (apps != null && !apps.isEmpty()) {
            sortApps(context, apps);
         }
         // The flag is cleared from the background thread before onPostExecute delivers the list;
         // setRefreshing posts the view change.
         fragment.setLoading("APPS_BACKED_UP", false);
         return apps;
      }

      @Override
      protected void onPostExecute(List<AppInfo> apps) {
         // A null or empty result leaves the tab's previous contents unchanged.
         if (apps != null && !apps.isEmpty()) {
            fragment.tabAdapter.setApps("APPS_BACKED_UP", apps);
         }
      }
   }

   @Override
   public void onAppClicked(AppInfo app) {
      openApp(app);
   }

   private void showAppInfo(AppInfo app) {
      // Opens the system details screen for the package; if no activity handles it, a Snackbar
      // reports it. The analytics event is sent in both cases.
      final Intent intent = IntentFactory.createAppDetails(app.getPackageName());
      try {
         startActivity(intent);
      } catch (ActivityNotFoundException e) {
         Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.no_application, 0).show();
      }
      AnalyticsTracker.getInstance().newEvent("app", "app_info").send();
   }

   /**
    * Records one of four outcomes for analytics: success when a launch intent started. failure
    * when getLaunchIntentForPackage returns null, as it does for a package with no launcher
    * activity. failure2 on ActivityNotFoundException and failure3 on SecurityException; only the
    * last two show a toast.
    */
   private void openApp(AppInfo app) {
      String result;
      final PackageManager pm = getActivity().getPackageManager();
      Intent intent;
      try {
         intent = pm.getLaunchIntentForPackage(app.getPackageName());
         if (intent != null) {
            this.startActivity(intent);
            result = "success";
         } else {
            result = "failure";
         }
      } catch (ActivityNotFoundException e) {
         e.printStackTrace();
         result = "failure2";
         Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
      } catch (SecurityException e) {
         e.printStackTrace();
         result = "failure3";
         Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
      }
      AnalyticsTracker.getInstance().newEvent("app", "app_open")
            .put("result", result)
            .send();
   }

   @Override
   public void onAppInfoRequested(AppInfo app) {
      showAppInfo(app);
   }

   @Override
   public void onActionModeStarted(ActionMode mode, Menu menu) {
      // Does nothing once detached. Otherwise it cancels any pending paste, builds the select-all
      // menu and resets the bar. It disables search so that filtering cannot change the list
      // during selection, and tells the host; the bar is shown later by onSelectionChanged.
      if (getActivity() != null) {
         if (SelectionManager.getInstance().isPasteMode()) {
            cancelPaste(false);
         }

         onActionModeCreated(mode, menu, R.menu.action_mode_select_all);

         bottomBar.resetItems();
         if (searchField != null) {
            searchField.setEnabled(false);
         }

         getActivityHost().enterActionMode();
      }
   }

   private void setPropertiesEnabled(boolean enable) {
      bottomBar.setItemEnabled(R.id.action_properties, enable);
   }

   private void setBottomBarVisible(boolean visible) {
      if (visible) {
         bottomBar.setVisibility(View.VISIBLE);
      } else {
         bottomBar.setVisibility(View.GONE);
      }
   }

   /**
    * Returns true at the first app that is not a user app; null or empty input gives false.
    */
   private boolean containsSystemApp(List<AppInfo> items) {
      if (items != null && !items.isEmpty()) {
         for (AppInfo item : items) {
            if (!item.isUserApp()) {
               return true;
            }
         }
      }
      return false;
   }

   @Override
   public void onActionModeStopped() {
      // Reverses onActionModeStarted: search is re-enabled, the bar hidden and the host told to
      // exit action mode.
      if (getActivity() != null) {
         if (searchField != null) {
            searchField.setEnabled(true);
         }

         setBottomBarVisible(false);

         getActivityHost().exitActionMode();
      }
   }

   /**
    * Sorts the given list in place and returns the same list. The comparator comes from the saved
    * sort order for the APP type; if it is null, the order is left unchanged.
    */
   private List<AppInfo> sortApps(Context context, final List<AppInfo> apps) {
      final Comparator comparator = AppInfo.getComparator(SortSettings.getSortOrder(context, FileType.APP, 0, false));
      if (comparator != null) {
         Collections.sort(apps, comparator);
      }
      return apps;
   }

   /**
    * Works in two passes: first it raises the loading flag of each uncached tab so the indicator
    * shows before any slow fetch. Then it fetches downloaded apps before all apps. Each list is
    * published as soon as it is ready, so the downloaded tab can fill before the all-apps fetch
    * ends.
    */
   private class LoadAppsTask extends BaseAsyncTask<Void, Object, Void> {
      AppTabsFragment fragment;
      Context context;

      public LoadAppsTask(AppTabsFragment fragment) {
         super(BaseAsyncTask.Priority.HIGHER);
         this.fragment = fragment;
         // Takes the application context captured in onAttach, so it is null if the fragment has
         // not yet attached.
         this.context = fragment.getAppContext();
      }

      @Override
      protected void onPreExecute() {
      }

      @Override
      protected Void doInBackground(Void... params) {
         loadIfMissing("APPS_DOWNLOADED");
         loadIfMissing("APPS_ALL");

         loadAndCache("APPS_DOWNLOADED");
         loadAndCache("APPS_ALL");
         return null;
      }

      private void loadIfMissing(String tag) {
         // A cached tag is treated as quick to load, so no indicator is shown for it.
         final boolean cached = AppRepository.getInstance(context).isCached(tag);
         if (!cached) {
            // not cached yet: show the refresh indicator
            fragment.setLoading(tag, true);
         }
      }

      private List<AppInfo> loadAndCache(String tag) {
         final List<AppInfo> apps = AppRepository.getInstance(context).getApps(tag);
         if (apps != null && !apps.isEmpty()) {
            sortApps(context, apps);
         }
         // The flag is cleared even when the fetch returns null or an empty list.
         fragment.setLoading(tag, false);
         publishProgress(tag, apps);
         return apps;
      }

      @Override
      protected void onProgressUpdate(Object... values) {
         // Positions match the publishProgress call: index 0 is the tag and index 1 is the list.
         final String tag = (String) values[0];
         final List<AppInfo> apps = (List<AppInfo>) values[1];

         // An empty or null list leaves that tab's previous contents in place.
         if (apps != null && !apps.isEmpty()) {
            fragment.tabAdapter.setApps(tag, apps);
         }
      }

      @Override
      protected void onPostExecute(Void result) {
         // Runs after both lists are published, so an active search is re-applied to fresh data;
         // blank text after trimming leaves the page unfiltered.
         if (searchField != null) {
            // filter the results from the searchfield text
            final String text = searchField.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
               filterApps(text);
            }
         }
      }

      @Override
      protected void onCancelled() {
      }
   }

   @Override
   public boolean isActionModeActive() {
      boolean active = false;
      // True as soon as any non-null page is in action mode, since the loop breaks at that page.
      for (int i = 0; i < tabAdapter.getCount(); i++) {
         final TabPageView page = tabAdapter.getPage(i);
         if (page != null && page.isInActionMode()) {
            active = true;
            break;
         }
      }
      return active;
   }

   @Override
   public void finishActionMode() {
      for (int i = 0; i < tabAdapter.getCount(); i++) {
         final TabPageView page = tabAdapter.getPage(i);
         if (page != null && page.isInActionMode()) {
            page.finishActionMode();
         }
      }
   }

   @Override
   public void invalidateActionMode() {
      for (int i = 0; i < tabAdapter.getCount(); i++) {
         final TabPageView page = tabAdapter.getPage(i);
         if (page != null && page.isInActionMode()) {
            page.invalidateActionMode();
         }
      }
   }

   /**
    * Always filters the APPS_ALL page, whichever tab is current.
    */
   void filterApps(String text) {
      final int position = tabAdapter.getTabIndex("APPS_ALL");
      final TabPageView page = tabAdapter.getPage(position);
      if (page != null) {
         page.filter(text);
      }
   }

   @Override
   public void onSelectionChanged(List<AppInfo> items) {
      if (items != null) {
         // For example, two checked apps disable properties while one enables it. The bar is shown
         // for any non-null list, including an empty one.
         setPropertiesEnabled(items.size() == 1);
         setBottomBarVisible(true);
      }
   }

   private void uninstallApps(List<AppInfo> items) {
      if (items == null || items.isEmpty()) {
         return;
      }
      // A single system app in the selection blocks the uninstall of all of them, and only a
      // Snackbar is shown.
      if (containsSystemApp(items)) {
         Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.include_system_apps, 0).show();
      } else {
         AnalyticsTracker.getInstance().newEvent("app", "uninstall")
               .put("size", items.size())
               .send();
         // One system uninstall screen is started per app. If one fails with
         // ActivityNotFoundException, it shows a toast and sends an error report, and the loop
         // still continues with the remaining apps.
         for (AppInfo item : items) {
            if (item.isUserApp()) {
               Intent intent = new Intent(Intent.ACTION_DELETE,
                     Uri.fromParts("package", item.getPackageName(), null));
               try {
                  startActivity(intent);
               } catch (ActivityNotFoundException e) {
                  Toast.makeText(getAppContext(), R.string.error, Toast.LENGTH_LONG).show();
                  ErrorReporter.getInstance().newReport("APP DELETE ACTIVITY NOT FOUND").send();
               }
            }
         }
      }
   }
}
