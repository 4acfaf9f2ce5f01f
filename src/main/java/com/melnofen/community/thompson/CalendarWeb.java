/*
 * Shows the web page for one selected calendar or, when a category is given, one cafeteria menu.
 * onCreate reads the stored calendar ID for the category, looks up its URL in the local Calendar
 * table, and either adds a WebViewFragment or a placeholder fragment. The selector activity
 * returns a new ID as its result code, which is saved and either loaded into the existing fragment
 * or deferred, through needsInit, to onResumeFragments. After each URL change, checkPdf downloads
 * the target with a FileLauncher. When the launcher reports a file, the page is shown through the
 * Google document viewer and the menu offers to open the cached PDF.
 */
package com.melnofen.community.thompson;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.FileLauncher;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.WebViewFragment;

/**
 * Displays web based calendars/cafeterias.
 */
public class CalendarWeb extends PLActivity {

    /**
     * Null until a calendar ID is known; the menu, back and PDF code all check for or rely on it.
     */
    private WebViewFragment mWebViewFragment;
    private String mCategory = "";
    private String mTitle = "";
    private String mUrl = "";
    /**
     * Set by onActivityResult when no web fragment exists yet, and consumed by onResumeFragments.
     */
    private boolean needsInit = false;
    private FileLauncher launcher;

    @Override
    protected String getAnalyticsViewTitle() {
        // An empty category means a calendar; any other category is treated as a cafeteria.
        return "".equals(mCategory) ? "Web View - Calendar" : "Web View - Cafeteria";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.root);
        setContentView(root);

        // Missing extras fall back to an empty string, which makes the screen behave as a
        // calendar.
        mCategory = getIntent().hasExtra("calendarCategory") ? getIntent().getStringExtra("calendarCategory") : "";
        mTitle = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "";

        // Only a warning is shown; the page load below still goes ahead without a network.
        if(!PLUtil.isNetworkOn()){
            PLUtil.getAlertDialogBuilder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.network_required)
                    .setNeutralButton(R.string.ok, null)
                    .show();
        }

        // The selection is stored per category, and -1 means nothing has been chosen yet.
        int currentCalendarID = SettingsManager.getIntegerV(SettingsManager.Setting.CalendarsWebSelectedV, mCategory, -1);

        if (currentCalendarID != -1) {
            mUrl = getUrl(currentCalendarID);
            initWebViewFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.root, mWebViewFragment).commit();
            // Runs after the fragment exists, because the launcher callbacks call methods on
            // mWebViewFragment.
            checkPdf();
        } else {
            Fragment fragment = Fragment.instantiate(this, NoWebCalendarSelectedFragment.class.getName());
            getSupportFragmentManager().beginTransaction().add(R.id.root, fragment).commit();
        }
    }

    /**
     * Builds the fragment from the current mUrl, so mUrl must be set before this is called.
     */
    private void initWebViewFragment() {
        Bundle args = new Bundle();
        args.putString("address", mUrl);
        args.putBoolean("refresh", true);

        mWebViewFragment = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);
    }

    @Override
    protected void onDestroy() {
        // Stops a download that is still running when the activity is destroyed, allowing it to be
        // interrupted.
        if (PLUtil.asyncTaskIsRunning(launcher)){
            launcher.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // action_menu is a field inherited from PLActivity.
        action_menu = menu;

        if (mWebViewFragment != null) {
            // The web fragment's own items are added before the change and switch items.
            mWebViewFragment.onCreateOptionsMenu(menu, getMenuInflater());
        }

        // setting icon
        if (SettingsManager.getBooleanV(SettingsManager.Setting.WebCalendarsMultipleV, mCategory, false)) {
            menu.add(0, R.id.ab_settings, 0, R.string.change)
                    .setIcon(R.drawable.ic_menu_preferences)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // switch to integrated view
        if (SettingsManager.getBooleanV(SettingsManager.Setting.NativeCalendarsV, mCategory, false)) {
            menu.add(0, R.id.ab_switch_calendars, 0, "".equals(mCategory) ? R.string.switch_to_integrated_calendars : R.string.switch_to_integrated_menus)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The "open in" item is added at most once, through the findItem check, and is removed
        // again when the page is not a PDF.
        if (mWebViewFragment != null && mWebViewFragment.isPdf()) {
            if (menu.findItem(R.id.open_in) == null) {
                menu.add(0, R.id.open_in, 0, R.string.open_in)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } else {
            menu.removeItem(R.id.open_in);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // if webview menu item was clicked
        if (null == mWebViewFragment ? false : mWebViewFragment.onOptionsItemSelected(item)) {
            handled = true;
        } else {
            switch (item.getItemId()) {
                case R.id.ab_settings:
                    Intent intent = new Intent(this, WebViewSelector.class);
                    intent.putExtra("type", "WEB");
                    intent.putExtra("category", mCategory);
                    intent.putExtra("title", getString("".equals(mCategory) ? R.string.Choose_Calendar : R.string.Choose_Menu));
                    // Request code 0; the chosen calendar ID comes back as the result code in
                    // onActivityResult.
                    startActivityForResult(intent, 0);
                    return true;

                case R.id.ab_switch_calendars:
                    // Saves the native view as the default for this category, so later visits open
                    // it. finish() keeps this web screen out of the back stack.
                    SettingsManager.setBooleanV(SettingsManager.Setting.CalendarDefaultViewNativeV, mCategory, true);
                    Intent cal = new Intent(this, Calendar.class);
                    cal.putExtra("calendarCategory", mCategory);
                    cal.putExtra("title", mTitle);
                    startActivity(cal);
                    finish();
                    return true;

                case R.id.open_in:
                    try {
                        // Opens the file cached for mUrl by the launcher's download. Any failure,
                        // such as a missing file, is only logged.
                        File cachedPdf = PLUtil.getCachedFile(mUrl);
                        Intent openPdf = new Intent(Intent.ACTION_VIEW);
                        openPdf.setDataAndType(Uri.fromFile(cachedPdf), "application/pdf");
                        startActivity(openPdf);
                    } catch (Exception e) {
                        PLLog.printStackTrace(e);
                    }
                    // Unlike the other cases this breaks, so the item is also passed to the
                    // superclass, whose result is returned.
                    break;
            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // Called when a calendar is chosen in the selector
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 0 means no calendar was chosen, and nothing changes.
        if (resultCode != 0) {
            mUrl = getUrl(resultCode);

            if (mWebViewFragment == null) {
                // On the placeholder path there is no web fragment yet. Creating it is deferred
                // until fragments are resumed, so the fragment transaction is committed then.
                needsInit = true;
            } else {
                mWebViewFragment.loadWebsite(mUrl);
                checkPdf();
            }


            // The recent list and the selected ID are both keyed by category, so calendars and
            // each cafeteria keep separate choices.
            SettingsManager.addRecentIntegerV(SettingsManager.Setting.WebRecentV, mCategory, resultCode);
            SettingsManager.setIntegerV(SettingsManager.Setting.CalendarsWebSelectedV, mCategory, resultCode);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        if (needsInit) {
            needsInit = false;
            initWebViewFragment();
            // replace swaps out the placeholder fragment. invalidateOptionsMenu rebuilds the menu
            // so the web fragment's items appear.
            getSupportFragmentManager().beginTransaction().replace(R.id.root, mWebViewFragment).commit();
            invalidateOptionsMenu();
            checkPdf();
        }
    }

    private void checkPdf() {
        // A check for an earlier URL that is still running is cancelled, without interrupting it,
        // before a new one starts.
        if (launcher != null && launcher.getStatus() == AsyncTask.Status.RUNNING){
            launcher.cancel(false);
        }

        // Both callbacks read the field mUrl when they run, not the value at the time checkPdf was
        // called.
        launcher = new FileLauncher(mUrl, CalendarWeb.this, new FileLauncher.FileLauncherCallback() {
            @Override
            public boolean launchFile(@NonNull String localFileName, @Nullable File localFile, @NonNull Intent launchIntent) {
                // The local file name is turned into a viewer URL and shown instead of the raw
                // file. setPdf(true) lets onPrepareOptionsMenu offer "open in".
                String googleUrl = CustomLink.getGoogleDocViewerUrl(localFileName);
                mWebViewFragment.setPdf(true);
                mWebViewFragment.loadWebsite(googleUrl);
                return true;
            }

            @Override
            public void noFileTypeHandlerFound() {
                mWebViewFragment.setPdf(false);
                mWebViewFragment.loadWebsite(mUrl);
            }

            @Nullable
            @Override
            public Boolean shouldDownloadFile() {
                // The file is downloaded to PLUtil.getCachedFile(mUrl), which "open in" opens.
                return true;
            }
        });

        // Runs the download on the pooled executor rather than the calling thread.
        PLUtil.executePooledAsyncTask(launcher);
    }

    @Override
    public void onBackPressed() {
        // Back first navigates the web view's history; the activity closes only when the fragment
        // does not use the press.
        if (null == mWebViewFragment || !mWebViewFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    private String getUrl(int calendarID) {
        String url = "";
        // Takes the first column of the first row. It returns "" when no row matches or the query
        // returns no cursor.
        Cursor cursor = DatabaseUtil.executeSelectQuery("SELECT url FROM Calendar WHERE _id = " + calendarID);

        if (null != cursor && cursor.moveToFirst()) {
            url = cursor.getString(0);
        }
        if (null != cursor) {
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }

        return url;
    }

    /**
     * Fragment that displays a message if no calendar was selected.
     */
    public static class NoWebCalendarSelectedFragment extends Fragment {
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The layout's root view must be a TextView for this cast to succeed.
            TextView textView = (TextView) inflater.inflate(R.layout.textview_fullscreen, container, false);
            textView.setText(R.string.no_web_calendar_selected);
            return textView;
        }
    }
}
