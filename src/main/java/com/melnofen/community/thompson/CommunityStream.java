package com.melnofen.community.thompson;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import hugo.weaving.DebugLog;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.AccountClass;
import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.FileLauncher;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.StreamItem;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.CircleView;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityStream extends PLActivity {

    /**
     * Request code passed to startActivityForResult when an inbox message is opened from the
     * stream; onActivityResult matches on it to drop that message from the list.
     */
    public static final int RESULT_INBOX_MESSAGE = 1001;

    private ViewFlipper viewFlipper;
    private CommunityStream.StreamAdapter streamAdapter;
    private ListRecyclerView streamListView;
    private RelativeLayout streamView;
    private MenuItem refresh;
    private LinearLayout loadingView, loadingBar;
    private TextView emptyView;

    /**
     * The task started by the latest loadStream call; loadStream and onDestroy cancel it while its
     * status is RUNNING.
     */
    private CommunityStream.LoadStreamTask loadStreamTask;
    /**
     * True when the next load should publish cached items, replace the whole list and scroll to
     * the top. onPostExecute clears it after the first successful result, and refreshStream sets
     * it back to true.
     */
    private boolean fullLoad = true;
    /**
     * Bitmaps for post and ad images keyed by their URL; loadImage reads it and its load callback
     * fills it, and onLowMemory empties it.
     */
    private LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();

    /**
     * Ads are shuffled once on creation, and insertAds picks them by ad number modulo the list
     * size. An adFrequency of 0, which is also set when the ad request fails, turns ad insertion
     * off.
     */
    private List<Advertisement> ads;
    private int adFrequency;

    /**
     * Upper time bound sent with the next page request; null asks for the first page. Each
     * successful load replaces it with the response's nextMaxTime.
     */
    private DateTime pageDateTime = null;
    /**
     * Stream item ID of the last inbox message opened from the stream, in the form "messages -
     * <messageID>"; onActivityResult uses it to remove that item when the message screen reports a
     * deletion.
     */
    private String currentMessage = null;
    /**
     * hasCache becomes true once cached items were shown, so later loads keep the list visible
     * with a bar; loading blocks a second paging request from onBindViewHolder; doneLoading is set
     * when a page returns no items; needsRefresh is set by the broadcast receiver and acted on in
     * onPostResume; downloadingPDF and downloadContentType tell onDownloadUrlComplete how to open
     * a finished attachment download.
     */
    private boolean hasCache = false, loading = false, doneLoading = false,
            downloadingPDF = false, needsRefresh = false;
    private String downloadContentType = null;
    /**
     * Save tasks started by saveStreamItems; nothing removes them until onDestroy cancels the
     * running ones and empties the list.
     */
    private List<StreamItem.CreateOrUpdateTask> saveStreamTasks = new ArrayList<>();
    /**
     * IDs of items already received, grouped by each item's group name; they are sent with the
     * next page request alongside pageDateTime, and refreshStream empties them.
     */
    private Map<String,Set<Object>> tiebreakerIDs = new HashMap<>();
    /**
     * Registered for the seven change broadcasts in onCreate; it only flags needsRefresh, and the
     * reload itself happens in onPostResume.
     */
    private BroadcastReceiver selectionsChangedReceiver;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the message request that carry data are handled. A deletedIndex of -1
        // (or the extra being absent) leaves the list unchanged.
        if (requestCode == RESULT_INBOX_MESSAGE && data != null) {
            int deletedIndex = data.getIntExtra("deletedIndex", -1);
            // removeItems drops the item from the adapter and the local store. Clearing
            // currentMessage means a second result cannot remove the same item again, and a result
            // arriving after it was cleared is ignored.
            if (deletedIndex != -1 && currentMessage != null) {
                streamAdapter.removeItems(currentMessage);
                currentMessage = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stream);

        viewFlipper = (ViewFlipper) findViewById(R.id.stream);
        streamListView = (ListRecyclerView) findViewById(android.R.id.list);
        loadingView = (LinearLayout) findViewById(R.id.loading_overlay);
        streamView = (RelativeLayout) findViewById(R.id.stream_layout);
        loadingBar = (LinearLayout) findViewById(R.id.loading_bar);
        emptyView = (TextView) findViewById(android.R.id.empty);

        // One receiver serves all seven broadcasts below: whichever source changes, the stream is
        // reloaded from the first page on the next resume rather than immediately.
        selectionsChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                needsRefresh = true;
            }
        };
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_NEWS_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_CALENDAR_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_INBOX_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_MEDIA_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_SPORTS_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_FLYER_CHANGED");
        PLUtil.registerReceiver(selectionsChangedReceiver, "BROADCAST_MARKETPLACE_CHANGED");

        // The adapter is attached before any load starts, because both the cached publish and the
        // server result write into it.
        streamAdapter = new CommunityStream.StreamAdapter();
        streamListView.setAdapter(streamAdapter);

        // fetch ads and then the stream
        Api.clearAdImpressions();
        // The stream load waits for the ad request so that insertAds already has ads and a
        // frequency when the first items arrive. Both callbacks end in loadStream, so a failed ad
        // request still shows the stream, only without ads. The tag "stream" matches the one
        // cancelled in onDestroy.
        Advertisement.loadAdvertisementsFromServer(new net.dorrilin.common.PLUtil.Callback<List<Advertisement>>() {
            @Override
            public void onError(Exception error) {
                PLLog.error(CommunityStream.this, "Error fetching ads", error);
                // A null list with frequency 0 makes insertAds return at once.
                ads = null;
                adFrequency = 0;
                loadStream();
            }

            @Override
            public void onSuccess(List<Advertisement> result) {
              ads = result;
              adFrequency = Advertisement.getFrequency(Advertisement.Location.STREAM);
              // The list is shuffled in place, so the order in which ads appear changes each time
              // the screen is created.
              Collections.shuffle(ads);
              loadStream();
            }
        }, Advertisement.Location.STREAM, "stream");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The settings item opens the source selection screen limited to the seven stream source
        // types. It carries a title built from the organization label and the forStream flag.
        Intent i = new Intent(this, SourceSelection.class);
        i.putStringArrayListExtra("types", PLUtil.enumNames(
                new SourceSelection.SourceType[] {
                        SourceSelection.SourceType.NEWS,
                        SourceSelection.SourceType.SPORTS,
                        SourceSelection.SourceType.CALENDAR,
                        SourceSelection.SourceType.MEDIA,
                        SourceSelection.SourceType.NOTIFICATIONS,
                        SourceSelection.SourceType.FLYERS,
                        SourceSelection.SourceType.MARKETPLACE,
                }
        ));
        i.putExtra("title", getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true)));
        i.putExtra("forStream", true);

        refresh = menu.add(0, R.id.ab_refresh, 0, R.string.Refresh)
                .setIcon(R.drawable.ic_menu_refresh);
        refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // A load may already be running before the menu exists (onCreate starts one), so the
        // spinner state is synced here from the loading flag.
        updateRefreshMenuItem();

        menu.add(0, R.id.ab_settings, 0, R.string.Settings)
                .setIcon(R.drawable.ic_menu_preferences)
                .setIntent(i)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    protected void onDestroy() {
        // Drops the pending ad callback by the same tag used in onCreate, so it cannot start
        // loadStream after the activity is gone.
        Advertisement.cancelLoadAdvertisementsCallback("stream");
        PLUtil.unregisterReceiver(selectionsChangedReceiver);

        // Only a running load is cancelled; a cancelled AsyncTask skips onPostExecute, so it no
        // longer writes back into the activity.
        if (loadStreamTask != null && loadStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadStreamTask.cancel(true);
        }
        // Every save task is removed from the list, but only those in the RUNNING state are
        // cancelled here.
        Iterator<StreamItem.CreateOrUpdateTask> it = saveStreamTasks.iterator();
        while (it.hasNext()) {
            StreamItem.CreateOrUpdateTask task = it.next();
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(true);
            }
            it.remove();
        }
        super.onDestroy();
    }

    @Override
    public void onDownloadUrlComplete(final String url, boolean success) {
        // A failed download opens nothing; the superclass is told the outcome in both cases.
        if (success) {
            File file = PLUtil.getCachedFile(url);
            // downloadingPDF is set by the attachment adapter for PDF rows and reset here, so the
            // next completion takes the generic path unless a PDF row sets it again.
            if (downloadingPDF) {
                downloadingPDF = false;
                PLUtil.openPDF(this, file, getString(R.string.PDF_Document), url);
            } else {
                // Other files are opened with ACTION_VIEW on the local copy, typed with the
                // content type stored when the attachment was selected.
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.fromFile(file), downloadContentType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    PLLog.debug(this, "Could not find activity for content type " +
                            downloadContentType + ". Opening url.");
                    // offer to open the url instead
                    PLUtil.getAlertDialogBuilder(this)
                            .setTitle(R.string.Could_not_open_file)
                            .setMessage(R.string.error_could_not_open_click_ok_to_download)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Intent.setData clears the type set earlier, so this second
                                    // launch is resolved by the remote URL alone.
                                    i.setData(Uri.parse(url));
                                    startActivity(i);
                                }
                            })
                            .show();
                }
                // Cleared after each non-PDF completion, so a later download does not reuse this
                // type.
                downloadContentType = null;
            }
        }
        super.onDownloadUrlComplete(url, success);
    }

    @Override
    public void onLowMemory() {
        // Only the activity's bitmap cache is freed; the images are loaded again when their rows
        // are bound.
        clearCachedBitmaps();
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok;
        // The settings item already carries the intent built in onCreateOptionsMenu; any other
        // item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.ab_refresh:
                refreshStream();
                ok = true;
                break;
            case R.id.ab_settings:
                startActivity(item.getIntent());
                ok = true;
                break;
            default:
                ok = super.onOptionsItemSelected(item);
        }
        return ok;
    }

    @Override
    protected void onPostResume() {
        // A change broadcast received while another screen was in front is acted on here, for
        // example when returning from source selection, and the stream reloads from its first
        // page.
        if (this.needsRefresh) {
            refreshStream();
        }
        super.onPostResume();
    }

    /**
     * Used when paging. With a failed page the list is empty and the JSON is null, so nothing is
     * saved, but addItems still strips the old status items and reruns insertAds.
     */
    private void addStreamItems(List<StreamItem> items, JSONObject jsonStream) {
        streamAdapter.addItems(items);
        streamAdapter.notifyDataSetChanged();
        saveStreamItems(items, jsonStream);
    }

    private void clearCachedBitmaps() {
        cache.evictAll();
    }

    private Bitmap getCachedBitmap(String key) {
        return cache.get(key);
    }

    /**
     * A cancelled task does not run onPostExecute, so only the newest task's result reaches the
     * adapter. The new task reads fullLoad and the paging state when it is constructed here.
     */
    private void loadStream() {
        if (loadStreamTask != null && loadStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadStreamTask.cancel(true);
        }
        loadStreamTask = new CommunityStream.LoadStreamTask(this, fullLoad);
        PLUtil.executeSerialAsyncTask(loadStreamTask);
    }

    /**
     * Clears the paging state and reloads the stream from the start.
     */
    private void refreshStream() {
        // Clearing the tiebreakers and pageDateTime makes the next request ask for the first page.
        // Resetting doneLoading lets paging resume, and fullLoad makes the task show cached items
        // and replace the list.
        needsRefresh = false;

        this.tiebreakerIDs.clear();
        this.pageDateTime = null;
        this.doneLoading = false;
        this.fullLoad = true;

        loadStream();
    }

    private void saveStreamItems(List<StreamItem> items, JSONObject jsonStream) {
        // Only server results, which come with their JSON, are written. Cached items shown through
        // onProgressUpdate pass null and are not saved again.
        if (jsonStream != null) {
            StreamItem.CreateOrUpdateTask task =
                    new StreamItem.CreateOrUpdateTask(items, jsonStream);
            saveStreamTasks.add(task);
            PLUtil.executeSerialAsyncTask(task);
        }
    }

    private void setCachedBitmap(String key, Bitmap bitmap) {
        // LruCache throws on a null key or value, so a null URL or a failed bitmap is skipped
        // rather than cached.
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    /**
     * On a full load without cached items the whole loading overlay is shown; otherwise the list
     * stays visible with a bar. When loading ends with no items, the empty message is shown.
     */
    private void setLoading(boolean isLoading) {
        // The flag is set first, so the paging check in onBindViewHolder and updateRefreshMenuItem
        // see the new state.
        this.loading = isLoading;
        if (isLoading) {
            if (fullLoad && !hasCache) {
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(loadingView));
                loadingBar.setVisibility(View.GONE);
            } else {
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));
                loadingBar.setVisibility(View.VISIBLE);
            }
        } else {
            // When loading ends with zero items, the empty message replaces both the overlay and
            // the list; it is checked after the adapter was updated by the caller.
            if (streamAdapter.getItemCount() == 0) {
                emptyView.setText(R.string.no_stream_items);
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(emptyView));
            } else {
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));
                loadingBar.setVisibility(View.GONE);
            }
        }
        updateRefreshMenuItem();
    }

    /**
     * setItems keeps the given list object itself, so its sort and inserted ad items also change
     * the list that is then handed to saveStreamItems.
     */
    private void setStreamItems(List<StreamItem> items, JSONObject jsonStream) {
        streamAdapter.setItems(items);
        streamAdapter.notifyDataSetChanged();
        saveStreamItems(items, jsonStream);
    }

    private void updateRefreshMenuItem() {
        // refresh is null until onCreateOptionsMenu runs, so earlier calls only leave the loading
        // flag for that method to read. While loading, the item's icon is replaced by the spinner
        // layout.
        if (refresh != null) {
            if (loading) {
                refresh.setActionView(R.layout.abs_refresh);
            } else {
                refresh.setActionView(null);
            }
        }
    }

    /**
     * Views of one two-line attachment row, created by MessageAttachmentsListAdapter and filled in
     * its onBindViewHolder.
     */
    private static class AttachmentViewHolder extends PLRecyclerViewHolder {

        public NetworkImageView image;
        public TextView mainLabel, secondaryLabel;

        AttachmentViewHolder(View itemView) {
            super(itemView);
            this.image = (NetworkImageView) itemView.findViewById(R.id.image);
            this.mainLabel = (TextView) itemView.findViewById(android.R.id.text1);
            this.secondaryLabel = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }

    /**
     * Loads the stream items from the local cache and the server in a background thread.
     */
    private static class LoadStreamTask extends AsyncTask<Void, List<StreamItem>, List<StreamItem>> {

        /**
         * Server response for this run. It stays null when the request fails, and onPostExecute
         * uses that to tell success from failure.
         */
        private JSONObject jsonStream;
        /**
         * The activity that started the task; the UI-thread callbacks write results and paging
         * state back into it.
         */
        private CommunityStream context;
        private boolean fullLoad;

        /**
         * Snapshot of the activity's page bound taken in the constructor. doInBackground replaces
         * it with the response's nextMaxTime, and onPostExecute writes it back.
         */
        private DateTime pageDateTime;
        /**
         * Built as a deep copy (a new set per group), so the background thread reads a snapshot
         * while onPostExecute of an earlier task may still change the activity's map.
         */
        private Map<String, Set<Object>> tiebreakers = new HashMap<>();

        /**
         * Must be constructed on the UI thread, as loadStream does, because it reads the
         * activity's pageDateTime and tiebreakerIDs directly.
         */
        public LoadStreamTask(CommunityStream context, boolean fullLoad) {
            this.context = context;
            this.fullLoad = fullLoad;
            this.pageDateTime = context.pageDateTime;
            for (Map.Entry<String, Set<Object>> entry : context.tiebreakerIDs.entrySet()) {
                this.tiebreakers.put(entry.getKey(), new HashSet<>(entry.getValue()));
            }
        }

        @Override
        protected List<StreamItem> doInBackground(Void... params) {
            List<StreamItem> streamItems = new ArrayList<>();
            List<Integer> deletedMessageIDs = new ArrayList<>();

            // Cached items appear before the network call. An empty cache publishes nothing, so a
            // full load without cache keeps the loading overlay.
            if (fullLoad) {
                List<StreamItem> cachedItems = getCachedItems();
                if (cachedItems.size() > 0) {
                    publishProgress(cachedItems);
                }
            }

            // Builds one JSON array per group from the snapshot, for example {"messages":[12,15]};
            // when no IDs are known yet, null is sent instead.
            JSONObject tiebreakerObj = null;
            if (!this.tiebreakers.isEmpty()) {
                tiebreakerObj = new JSONObject();
                for (String group : this.tiebreakers.keySet()) {
                    JSONArray tiebreakerIDs = new JSONArray();
                    for (Object tiebreakerID : this.tiebreakers.get(group)) {
                        tiebreakerIDs.put(tiebreakerID);
                    }
                    try {
                        tiebreakerObj.put(group, tiebreakerIDs);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // getOrNull blocks this background thread until the request finishes; on failure it
            // gives null, and the task returns an empty list while keeping jsonStream null.
            VolleyFuture<JSONObject> futureStream = new VolleyFuture<>();
            JSONObject response = Api.StreamGetPage(this.pageDateTime, tiebreakerObj, futureStream)
                    .getOrNull();
            if (response != null) {
                this.jsonStream = response;
                // nextMaxTime is parsed with the pattern "yyyy-MM-dd HH:mm:ss Z" in UTC and
                // becomes the bound for the next page request.
                this.pageDateTime = DateUtil.parseDateTime(jsonStream.optString("nextMaxTime"),
                        "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);

                // IDs of inbox messages marked deleted in the local database, so that server items
                // for them can be dropped below.
                Cursor deletedMessages = DatabaseUtil.executeSelectQuery("SELECT _id FROM InboxMessage WHERE deleted = 1");
                if (deletedMessages != null) {
                    while(deletedMessages.moveToNext()) {
                        deletedMessageIDs.add(deletedMessages.getInt(0));
                    }
                    deletedMessages.close();
                }

                // Each status entry is tagged with the group "status" before parsing. An entry
                // that is not an object, or that cannot be tagged, is skipped.
                JSONArray statusArray = jsonStream.optJSONArray("status");
                if (statusArray != null) {
                    for (int i = 0; i < statusArray.length(); i++) {
                        JSONObject statusObject = statusArray.optJSONObject(i);
                        if (statusObject == null) {
                            continue;
                        }
                        try {
                            statusObject.put("group", "status");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            continue;
                        }
                        StreamItem item = StreamItem.fromJson(statusObject, jsonStream);
                        // A status of an organization not stored locally is dropped, like other items.
                        if (item != null) {
                            streamItems.add(item);
                        }

                    }
                }

                // Entries that are not objects, or for which fromJson returns null, are skipped.
                // An inbox message is dropped when getKeyAsInteger(0) appears among the locally
                // deleted message IDs.
                JSONArray itemArray = jsonStream.optJSONArray("items");
                if (itemArray != null) {
                    for (int i = 0; i < itemArray.length(); i++) {
                        JSONObject obj = itemArray.optJSONObject(i);
                        if (obj != null) {
                            StreamItem item = StreamItem.fromJson(obj, jsonStream);
                            if (item != null) {
                                StreamItem.Type type = item.getType();
                                if (type != StreamItem.Type.INBOX_MESSAGE ||
                                        !deletedMessageIDs.contains(item.getKeyAsInteger(0)) ) {
                                    streamItems.add(item);
                                }
                            }
                        }
                    }
                }
            }
            // The local cache is wiped only on a successful full load. This runs after the server
            // call, so cached items can still be shown while the request is in flight.
            // saveStreamItems then writes the fresh page.
            if (fullLoad && response != null) {
                StreamItem.deleteAllItems();
            }
            return streamItems;
        }

        @DebugLog
        private List<StreamItem> getCachedItems() {
            // Declared final because the database block below fills and reads them.
            final List<StreamItem> items = new ArrayList<>();
            final List<Integer> feedIDs = new ArrayList<>();
            final List<Integer> calendarIDs = new ArrayList<>();
            final List<Integer> mediaSourceIDs = new ArrayList<>();

            // Feed IDs for argument 1 are gated by NEWS and those for argument 2 by SPORTS, while
            // those for argument 3 are added without any check.
            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.NEWS)) {
                feedIDs.addAll(PLUtil.getSelectedFeedIDs(1));
            }
            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.SPORTS)) {
                feedIDs.addAll(PLUtil.getSelectedFeedIDs(2));
            }
            feedIDs.addAll(PLUtil.getSelectedFeedIDs(3));
            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.CALENDAR)) {
                calendarIDs.addAll(PLUtil.getSelectedCalendarIDs(false));
            }
            if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.MEDIA)) {
                mediaSourceIDs.addAll(PLUtil.getSelectedMediaSources());
            }

            // inboxOrgIDs limits which organizations' public messages match; loggedIn decides
            // whether private messages and alerts can match at all.
            final Set<Integer> inboxOrgIDs = PLUtil.getInboxOrganizationIDs();
            final boolean loggedIn = PLUtil.isLoggedIn();
            // always-true or always-false raw condition for private items
            final String trueIfPrivate = loggedIn ? "1 = 1" : "1 = 2";
            // The query runs inside DatabaseUtil.executeBlock; results are collected into items
            // from within the block, and its return value is unused.
            DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                @Override
                @Nullable
                public Object databaseTransaction(@NonNull Data db) throws SQLException {
                    Dao<StreamItem, String> dao = db.getStreamItems();
                    QueryBuilder<StreamItem, String> query = dao.queryBuilder();
                    // The raw "1 = 2" used for a signed-out user makes the private-message and
                    // alert branches match nothing, while "1 = 1" leaves them to the other
                    // conditions. Status items match regardless of login state.
                    Where<StreamItem, String> where = query.where();

                /* WHERE (
                    feedID IN (?) OR
                    calendarID IN (?) OR
                    mediaSourceID IN (?) OR
                    (group = "messages" AND private = false AND organizationID IN (?)) OR
                    (1 = 1 AND private = true AND group = "messages") OR
                    (1 = 1 AND group = "alerts") OR
                    (group = "status")
               ) */
                    where.or(
                            where.in("feedID", feedIDs),
                            where.in("calendarID", calendarIDs),
                            where.in("mediaSourceID", mediaSourceIDs),
                            where.and(
                                    where.eq("group", "messages"),
                                    where.eq("private", false),
                                    where.in("organizationID", inboxOrgIDs)
                            ),
                            where.and(
                                    where.raw(trueIfPrivate),
                                    where.eq("private", true),
                                    where.eq("group", "messages")
                            ),
                            where.and(where.raw(trueIfPrivate), where.eq("group", "alerts")),
                            where.eq("group", "status")
                    );
                    // The prepared statement is logged so the generated SQL for the cached query
                    // can be checked.
                    PreparedQuery<StreamItem> preparedQuery = query.prepare();
                    PLLog.debug(context, "Cached Stream Items Query: " + preparedQuery.getStatement());
                    items.addAll(dao.query(preparedQuery));
                    return null;
                }
            });
            return items;
        }

        @Override
        protected void onPostExecute(List<StreamItem> streamItems) {
            // After the first successful result, every later load pages onward. A failed full load
            // stays a full load; otherwise only refreshStream sets this back to true.
            context.fullLoad = fullLoad && this.jsonStream == null;
            // Also written back after a failure, when it still holds the snapshot value, so the
            // next request asks for the same page again.
            context.pageDateTime = this.pageDateTime;

            // Every returned item's ID is recorded under its group for the next request. Calendar
            // events and status items use getKey and all others getKeyAsInteger, so each JSON
            // array carries values of the matching type. Cached items shown via onProgressUpdate
            // are not recorded.
            for (StreamItem item : streamItems) {
                String group = item.getGroup();
                if (!context.tiebreakerIDs.containsKey(group)) {
                    context.tiebreakerIDs.put(group, new HashSet<>());
                }
                Set<Object> itemIDs = context.tiebreakerIDs.get(group);

                if (item.isCalendarEvent() || item.isStatus()) {
                    itemIDs.add(item.getKey());
                } else {
                    itemIDs.add(item.getKeyAsInteger());
                }
            }
            // An empty "items" array marks the end of the stream; status entries are not counted,
            // so a page with only status items also stops paging. A missing array or a failed
            // request does not set doneLoading.
            if (jsonStream != null) {
                JSONArray jsonArray = jsonStream.optJSONArray("items");
                if (jsonArray != null && jsonArray.length() == 0) {
                    context.doneLoading = true;
                }
            }

            // On a successful full load the list is replaced and scrolled back to the top. When
            // paging, the new page is merged into the existing items.
            if (fullLoad) {
                // A failed full load changes nothing in the list, so any cached items already
                // published stay on screen.
                if (this.jsonStream != null) {
                    context.setStreamItems(streamItems, this.jsonStream);
                    context.streamListView.stopScroll();
                    context.streamListView.scrollToPosition(0);
                }
            } else {
                context.addStreamItems(streamItems, this.jsonStream);
            }

            // Called last, so its empty-list check sees the item count after the update above.
            context.setLoading(false);
        }

        @Override
        protected void onPreExecute() {
            context.setLoading(true);
        }

        @Override
        @SafeVarargs
        protected final void onProgressUpdate(List<StreamItem>... values) {
            context.hasCache = true;
            context.setStreamItems(values[0], null);
            context.setLoading(true);
        }
    }

    /**
     * Non-static, so it can read the activity's ads, adFrequency and paging flags and start
     * activities. Each StreamItem.Type gets its own view type, and the adapter is the click
     * listener for every clickable view it creates.
     */
    private class StreamAdapter extends RecyclerView.Adapter<CommunityStream.StreamViewHolder> implements View.OnClickListener {

        /**
         * Kept sorted with ads inserted after each setItems or addItems call; setItems can replace
         * this reference with a different list object.
         */
        private List<StreamItem> items;

        public StreamAdapter() {
            super();

            this.items = new ArrayList<>();
        }

        /**
         * The share intent carries type-specific text: a feed entry shares its title and share
         * link on two lines, a flyer its pdfUrl, a marketplace item its url, and a media entry its
         * link. An alert with an empty teacher email does nothing, a calendar event builds a
         * device-calendar intent from its detail JSON, and any other type is only logged.
         */
        private void actionButtonClicked(CommunityStream.StreamViewHolder viewHolder) {
            StreamItem item = viewHolder.item;
            StreamItem.Type type = item.getType();
            JSONObject detail = item.getDetail();
            switch (type) {
                case FEED_ENTRY:
                case FLYER:
                case MARKETPLACE:
                case MEDIA_ENTRY:
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    String subject = "Check out this article";
                    String text = "";
                    if (type == StreamItem.Type.FEED_ENTRY) {
                        Article article = item.getFeedEntry();
                        if (article != null) {
                            text = article.getTitle() + "\n" + article.getShareLink();
                        }
                    } else if (type == StreamItem.Type.FLYER) {
                        text = detail.optString("pdfUrl");
                    } else if (type == StreamItem.Type.MARKETPLACE) {
                        text = detail.optString("url");
                    } else {
                        text = detail.optString("link");
                    }
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.Share_using)));
                    break;
                case ACADEMIC_ALERT:
                    String email = detail.optString("teacherContactEmail");
                    if (email != null && email.length() > 0) {
                        PLUtil.sendEmail(email, CommunityStream.this);
                    }
                    break;
                case CALENDAR_EVENT:
                    CalendarEvent event = CalendarEvent.fromJSON(detail);
                    Intent addIntent = event.getAddToDeviceIntent();
                    startActivity(Intent.createChooser(addIntent, getString(R.string.Add_to_device_calendar)));
                    break;
                default:
                    PLLog.debug(CommunityStream.this, ">> Action button for " + type + " not implemented.");
            }
        }

        /**
         * Old status items are removed before the new page is added, so only the status items of
         * the latest page remain. Existing ad items are kept and counted by insertAds, so ad
         * numbering continues from where it stopped.
         */
        public void addItems(List<StreamItem> newItems) {
            // remove all status items
            Iterator<StreamItem> it = items.iterator();
            while (it.hasNext()) {
                StreamItem item = it.next();
                if (item.isStatus()) {
                    it.remove();
                }
            }
            items.addAll(newItems);
            Collections.sort(items);
            insertAds();
        }

        /**
         * Matches on the lowercased alertType, so "MissingAssignment" and "missingassignment" pick
         * the same text. The due date is reparsed and formatted with the pattern MMM d, yyyy, and
         * missing fields become empty strings. Unknown types fall back to the generic alert text.
         */
        public String getAlertText(JSONObject detail) {
            String alertType = detail.optString("alertType", "").toLowerCase();
            String description = detail.optString("description", "");
            String dueDate = detail.optString("dueDate", "");
            String gradeDisplay = detail.optString("gradeDisplay", "");
            String score = detail.optString("score", "");
            String result = null;

            switch (alertType) {
                case "missingassignment":
                    DateTime due = DateUtil.parseDateTime(dueDate);
                    String dateString = DateUtil.formatDateTime(due, "MMM d, yyyy");
                    result = getString(R.string.stream_alert_text_missing_assignment, description, dateString);
                    break;
                case "lowassignmentscore":
                    result = getString(R.string.stream_alert_text_low_assignment_score, description, score);
                    break;
                case "classgradeupdate":
                    result = getString(R.string.stream_alert_text_class_grade_update, gradeDisplay);
                    break;
                case "classgradedropped":
                    result = getString(R.string.stream_alert_text_class_grade_drop, gradeDisplay);
                    break;
                case "assignmentupdate":
                    result = getString(R.string.stream_alert_text_assignment_update, description, score);
                    break;
                case "cafeteriabalance":
                    result = getString(R.string.stream_alert_text_cafeteria_balance, detail.optString("balance"));
                    break;
                default:
                    result = getString(R.string.alert);
            }

            return result;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Derived from the hash of the item's string ID, so two IDs with equal hashes give the
            // same item ID.
            return items.get(position).getId().hashCode();
        }

        /**
         * Maps each type to its card layout; a type not listed here keeps the value 0.
         */
        public int getItemViewLayout(StreamItem.Type type) {
            int layout = 0;
            switch (type) {
                case FEED_ENTRY:
                case MEDIA_ENTRY:
                    layout = R.layout.stream_social_post;
                    break;
                case FLYER:
                    layout = R.layout.stream_flyer;
                    break;
                case MARKETPLACE:
                    layout = R.layout.stream_marketplace;
                    break;
                case ACADEMIC_ALERT:
                    layout = R.layout.stream_academic_alert;
                    break;
                case CALENDAR_EVENT:
                    layout = R.layout.stream_calendar_event;
                    break;
                case ORG_STATUS:
                    layout = R.layout.stream_org_status;
                    break;
                case INBOX_MESSAGE:
                    layout = R.layout.stream_message;
                    break;
                case ADVERTISEMENT:
                    layout = R.layout.stream_ad;
                    break;
            }
            return layout;
        }

        @Override
        public int getItemViewType(int position) {
            StreamItem item = items.get(position);
            return item.getType().ordinal();
        }

        private void imageClicked(CommunityStream.StreamViewHolder viewHolder) {
            String url = null;
            String vndurl = null;
            StreamItem item = viewHolder.item;
            JSONObject detail = item.getDetail();
            // Flyers open their PDF detail, marketplace taps do nothing here, and any other type
            // is only logged.
            switch (item.getType()) {
                case FLYER:
                    loadFlyerDetail(detail);
                    break;
                case MARKETPLACE:
                    break;
                case FEED_ENTRY:
                    // YouTube entries first try the vnd.youtube URI with the entry's eID; on
                    // ActivityNotFoundException the same intent is sent again with the web watch
                    // URL.
                    if ("YOUTUBE".equals(detail.optString("feedType", ""))) {
                        vndurl = "vnd.youtube:" + detail.optString("eID", "");
                    } else if (detail.has("imgUrl")) {
                        url = detail.optString("imgUrl", "");
                    }
                    break;
                case MEDIA_ENTRY:
                    // The full-size url is preferred; url_small is used only when url is absent.
                    if (detail.has("url")) {
                        url = detail.optString("url", "");
                    } else if (detail.has("url_small")) {
                        url = detail.optString("url_small", "");
                    }
                    break;
                default:
                    PLLog.debug(CommunityStream.this, ">> Did not expect an image-clicked event from stream item with type: " + item.getType());
            }

            if (vndurl != null && vndurl.length() > 0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(vndurl));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // give up launching specific app and send a normal web view intent
                    i.setData(Uri.parse("https://www.youtube.com/watch?v=" + detail.optString("eID", "")));
                    startActivity(i);
                }
            } else if (url != null && url.length() > 0) {
                // A previously downloaded copy is shown from disk; otherwise the viewer is given
                // the URL.
                File image = PLUtil.getCachedFile(url);
                if (image.exists()) {
                    PLUtil.viewImage(CommunityStream.this, image);
                } else {
                    PLUtil.viewImage(CommunityStream.this, url);
                }
            }
        }

        /**
         * Calculates the position of ads and inserts ad
         * placeholder stream items into the stream
         */
        private void insertAds() {
            // Ads are skipped when the frequency is 0 or the ad list fails validateCollection,
            // which covers a failed ad request.
            if (adFrequency == 0 || !PLUtil.validateCollection(ads)) return;

            int adCount = 0;

            // Ad items already present are counted, so a call after addItems continues with the
            // next ad number instead of placing the first ads again.
            for (StreamItem item : items) {
                if (item.isAd()) {
                    adCount++;
                }
            }

            // Each ad number gets its list index from generateAdvertisementIndex, and the loop
            // stops at the first index at or beyond the end of the list. Every insertion grows the
            // list by one, so later indexes are measured against a list that already holds the
            // earlier ads.
            for (int currentAdCount = adCount;
                 true;
                 currentAdCount++) {
                int streamIndex = PLUtil.generateAdvertisementIndex(currentAdCount, adFrequency, Advertisement.Location.STREAM);

                if (streamIndex >= items.size()) {
                    break;
                }
                StreamItem item = items.get(streamIndex);
                // Ads are chosen by number modulo the ad count: with three ads, ad number 4 uses
                // ads.get(1).
                Advertisement ad = ads.get(currentAdCount % ads.size());
                // The ad takes the time of the item currently at that index plus one second, and
                // that item moves down one place.
                StreamItem adItem = StreamItem.forAd(ad, item.getTime().plusSeconds(1));
                items.add(streamIndex, adItem);
            }
        }

        /**
         * Sizes the image view before the bitmap arrives, so the row keeps its height while
         * loading. The cache is checked first, and on a miss a load is started whose callback
         * checks the holder still shows the same item.
         */
        private void loadImage(String url, final CommunityStream.StreamViewHolder viewHolder, Integer height, Integer width) {
            viewHolder.imageView.setVisibility(View.VISIBLE);
            final StreamItem originalItem = viewHolder.item;
            Integer desiredWidth = viewHolder.imageView.getWidth();

            // A width of 0 means the view has not been laid out yet, so 640 is assumed.
            if (desiredWidth.intValue() == 0) {
                // width was not measured
                desiredWidth = 640;
            }

            final Integer desiredHeight;
            final Integer imageWidth;
            // For example, a width of 640 and a 1280×720 image give a ratio of 0.5, so the height
            // is ceil(360.0) = 360 and the load width is 640. A 320×240 image gives a ratio of 2
            // and is loaded at 320×240, while the layout width is still set to 640.
            float widthRatio = (float) desiredWidth / width;
            if (widthRatio < 1.0) {
                desiredHeight = (int) Math.ceil(height * widthRatio);
                imageWidth = desiredWidth;
            } else {
                desiredHeight = height;
                imageWidth = width;
            }

            ViewGroup.LayoutParams layoutParams = viewHolder.imageView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = desiredWidth;
                layoutParams.height = desiredHeight;
                viewHolder.imageView.setLayoutParams(layoutParams);
            }

            final Bitmap bitmap = getCachedBitmap(url);
            // On a cache hit the bitmap is shown at once and the progress bar hidden; on a miss
            // the image view stays invisible, keeping its space, while the bar shows.
            if (bitmap != null) {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.imageView.setImageBitmap(bitmap);
            } else {
                viewHolder.imageView.setVisibility(View.INVISIBLE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                // A callback still pending for an earlier image in this holder is cancelled, so it
                // cannot overwrite the image requested now.
                if (viewHolder.bitmapLoadedCallback != null && viewHolder.loadBitmapTask != null) {
                    viewHolder.loadBitmapTask.cancelCallback(viewHolder.bitmapLoadedCallback);
                }
                // The bitmap is cached under its key even when the holder has moved on to another
                // item, so the next bind of the original item finds it.
                viewHolder.bitmapLoadedCallback = new net.dorrilin.common.PLUtil.BitmapLoadedCallback() {
                    @Override
                    public void bitmapLoaded(String key, Bitmap bitmap) {
                        setCachedBitmap(key, bitmap);
                        viewHolder.progressBar.setVisibility(View.GONE);
                        if (viewHolder.item == originalItem) {
                            // only replace the image if the viewholder still
                            // contains the corresponding item
                            viewHolder.imageView.setVisibility(View.VISIBLE);
                            viewHolder.imageView.setImageBitmap(bitmap);
                        }
                        viewHolder.bitmapLoadedCallback = null;
                        viewHolder.loadBitmapTask = null;
                    }
                };
                viewHolder.loadBitmapTask =
                        loadBitmap(url, imageWidth, desiredHeight, viewHolder.bitmapLoadedCallback);
            }
        }

        @Override
        public void onBindViewHolder(CommunityStream.StreamViewHolder viewHolder, int position) {
            // The holder records its item first; loadImage's callback and the click handlers rely
            // on this field.
            StreamItem item = items.get(position);
            viewHolder.item = item;

            try {
                StreamItem.Type type = item.getType();
                JSONObject detail = item.getDetail();
                Organization organization = item.getOrganization();

                // Ads show the sponsor name in the card title; other items show their
                // organization's name, or an empty title when there is none.
                if (item.isAd()) {
                    viewHolder.cardTitleTextView.setText(item.getAd().getSponsorName());
                } else {
                    if (organization == null) {
                        viewHolder.cardTitleTextView.setText("");
                    } else {
                        viewHolder.cardTitleTextView.setText(organization.getName());
                    }
                }

                // Alerts use the student's picture, ads the sponsor thumbnail, and everything else
                // displayOrgThumbnail when that key exists, else orgThumbnailUrl.
                String thumbUrl = "";
                int defaultImageID = 0;
                if (type == StreamItem.Type.ACADEMIC_ALERT) {
                    thumbUrl = detail.optString("studentPicUrlThumb", "");
                    defaultImageID = R.drawable.account_default;
                }
                else if (type == StreamItem.Type.ADVERTISEMENT) {
                    thumbUrl = item.getAd().getSponsorThumbnailImageUrl();
                    defaultImageID = R.drawable.organization_default;
                } else {
                    if (detail.has("displayOrgThumbnail")) {
                        thumbUrl = detail.optString("displayOrgThumbnail");
                    } else {
                        thumbUrl = detail.optString("orgThumbnailUrl", "");
                    }
                    defaultImageID = R.drawable.organization_default;
                }
                // Default and error images are set before the URL. A blank URL calls
                // setImageUrl(null, null), so a recycled holder does not keep the previous item's
                // thumbnail.
                viewHolder.thumbnailImageView.setDefaultImageResId(defaultImageID);
                viewHolder.thumbnailImageView.setErrorImageResId(defaultImageID);
                if (PLUtil.validateString(thumbUrl)) {
                    viewHolder.thumbnailImageView.setImageUrl(thumbUrl, NetworkUtil.getSharedImageLoader());
                } else {
                    viewHolder.thumbnailImageView.setImageUrl(null, null);
                }

                // Feed and media icons come from the entry's feedType or sourceType, falling back
                // to the generic small icon when that is empty.
                switch (type) {
                    case FEED_ENTRY:
                        String feedType = item.getDetail().optString("feedType");
                        if (feedType != null && feedType.length() > 0) {
                            viewHolder.sourceImageView.setImageResource(Feed.getTypeImageResource(feedType));
                        } else {
                            viewHolder.sourceImageView.setImageResource(R.drawable.ic_parentlink_small);
                        }
                        break;
                    case FLYER:
                        viewHolder.sourceImageView.setImageResource(R.drawable.ic_flyers_small);
                        break;
                    case MARKETPLACE:
                        viewHolder.sourceImageView.setImageResource(Marketplace.logoImage());
                        break;
                    case MEDIA_ENTRY:
                        String sourceType = item.getDetail().optString("sourceType");
                        if (sourceType != null && sourceType.length() > 0) {
                            viewHolder.sourceImageView.setImageResource(Feed.getTypeImageResource(sourceType));
                        } else {
                            viewHolder.sourceImageView.setImageResource(R.drawable.ic_parentlink_small);
                        }
                        break;
                    case CALENDAR_EVENT:
                        viewHolder.sourceImageView.setImageResource(R.drawable.ic_calendar_small);
                        break;
                    case ADVERTISEMENT:
                        // Only ads hide this icon; since holders are reused only within one type,
                        // the hidden state does not carry over to other cards.
                        viewHolder.sourceImageView.setVisibility(View.GONE);
                        break;
                    default:
                        viewHolder.sourceImageView.setImageResource(R.drawable.ic_parentlink_small);
                }

                // Flyers and marketplace items show their dateString, events their calendar name,
                // ads a sponsor label, and all others the item time in the pattern MMM d, yyyy,
                // hh:mm a.
                switch (type) {
                    case FLYER:
                    case MARKETPLACE:
                        viewHolder.cardSubtitleTextView.setText(item.getDetail().optString("dateString", ""));
                        break;
                    case CALENDAR_EVENT:
                        viewHolder.cardSubtitleTextView.setText(item.getDetail().optString("calendarName", ""));
                        break;
                    case ADVERTISEMENT:
                        viewHolder.cardSubtitleTextView.setText(R.string.Sponsor);
                        break;
                    default:
                        String dateTimeString = DateUtil.formatDateTime(item.getTime(),"MMM d, yyyy, hh:mm a");
                        viewHolder.cardSubtitleTextView.setText(dateTimeString);
                }
                // Cancels a load started by an earlier bind of this holder (flyer and marketplace
                // images use this loader) before a new one can be assigned.
                if (viewHolder.bitmapLoader != null) {
                    viewHolder.bitmapLoader.cancel();
                }

                switch (type) {
                    case FEED_ENTRY:
                        // The body comes from plaintext when present, else summary, with HTML
                        // stripped. The title is hidden when the body already starts with it,
                        // ignoring case: a title "Game Tonight" with the body "game tonight at 7"
                        // shows only the body.
                        String title = detail.optString("title", "");
                        String text;
                        if (detail.has("plaintext")) {
                            text = detail.optString("plaintext", "");
                        } else {
                            text = detail.optString("summary");
                        }
                        text = PLUtil.stripHTMLFromString(text);
                        if (text.toLowerCase().startsWith(title.toLowerCase())) {
                            title = "";
                        }
                        String url = detail.optString("imgUrl", "");
                        viewHolder.titleTextView.setText(title);
                        viewHolder.titleTextView.setVisibility(title.length() > 0 ? View.VISIBLE : View.GONE);
                        viewHolder.bodyTextView.setText(text);
                        viewHolder.bodyTextView.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
                        boolean isVideo = "YOUTUBE".equals(detail.optString("feedType", ""));
                        viewHolder.playVideoImage.setVisibility(isVideo ? View.VISIBLE : View.GONE);
                        if (url.length() > 0) {
                            // Missing image dimensions default to 1 before being passed to
                            // loadImage.
                            loadImage(url, viewHolder, detail.optInt("imgHeight", 1), detail.optInt("imgWidth", 1));
                        } else {
                            viewHolder.imageView.setVisibility(View.GONE);
                        }
                        break;
                    case FLYER:
                        // Flyer images go through PLBitmapLoader with the flyer placeholder, sized
                        // from imgWidth and imgHeight, which default to 1.
                        viewHolder.bitmapLoader = PLBitmapLoader.getLoader(detail.optString("thumbnailUrl"),
                                detail.optInt("imgWidth", 1), detail.optInt("imgHeight", 1))
                                .withPlaceholderID(R.drawable.peachjar_default)
                                .intoImageView(viewHolder.imageView)
                                .withActivity(CommunityStream.this).load();
                        break;
                    case MARKETPLACE:
                        viewHolder.titleTextView.setText(detail.optString("title"));
                        // Price, the open-amount note and the description are each hidden when
                        // empty, so a reused marketplace card shows no stale text.
                        String baseAmountString = detail.optString("baseAmountString");
                        if (PLUtil.validateString(baseAmountString)) {
                            viewHolder.priceTextView.setText(baseAmountString);
                            viewHolder.priceTextView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.priceTextView.setVisibility(View.GONE);
                        }
                        if (detail.optBoolean("open")) {
                            viewHolder.detailsTextView.setText(R.string.Enter_amount_at_checkout);
                            viewHolder.detailsTextView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.detailsTextView.setVisibility(View.GONE);
                        }
                        String description = detail.optString("description");
                        if (PLUtil.validateString(description)) {
                            viewHolder.bodyTextView.setText(description);
                            viewHolder.bodyTextView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.bodyTextView.setVisibility(View.GONE);
                        }
                        viewHolder.bitmapLoader =
                                PLBitmapLoader.getLoader(detail.optString("imageUrl"),
                                        detail.optInt("imgWidth", 1), detail.optInt("imgHeight", 1))
                                        .withPlaceholderID(Marketplace.defaultImage())
                                        .intoImageView(viewHolder.imageViewNonInteractive)
                                        .withActivity(CommunityStream.this).load();
                        break;

                    case MEDIA_ENTRY:
                        // Media uses combinedDescription with HTML stripped, and its own title
                        // view is always hidden; the image URL falls back from url to url_small,
                        // and the height and width keys default to 1.
                        String mediaText = PLUtil.stripHTMLFromString(
                                detail.optString("combinedDescription", ""));
                        String mediaURL = detail.optString("url", "");
                        if (mediaURL.length() == 0) {
                            mediaURL = detail.optString("url_small", "");
                        }
                        viewHolder.titleTextView.setVisibility(View.GONE);
                        viewHolder.bodyTextView.setText(mediaText);
                        viewHolder.bodyTextView.setVisibility(mediaText.length() > 0 ? View.VISIBLE : View.GONE);
                        if (mediaURL.length() > 0) {
                            loadImage(mediaURL, viewHolder, detail.optInt("height", 1), detail.optInt("width", 1));
                        } else {
                            viewHolder.imageView.setVisibility(View.GONE);
                        }
                        viewHolder.actionButton = (ImageButton) viewHolder.itemView.findViewById(R.id.social_share_button);
                        break;
                    case ACADEMIC_ALERT:
                        // Cafeteria balance alerts hide the toolbar and course subtitle. Their
                        // chevron shows only when the student's account has a cafeteria app or URL
                        // for the alert's organization, and openItemDetail reads that visibility
                        // before launching.
                        if ("cafeteriabalance".equals(detail.optString("alertType").toLowerCase())) {
                            viewHolder.toolbar.setVisibility(View.GONE);
                            viewHolder.subtitleTextView.setVisibility(View.GONE);
                            boolean hasCafeteriaOrgAppOrUrl = false;
                            Account student = DatabaseUtil.queryForId(Account.class, detail.optInt("studentPersonID"));
                            if (student != null) {
                                hasCafeteriaOrgAppOrUrl =
                                        student.hasCafeteriaAppOrUrl(detail.optInt("organizationID"));
                            }
                            viewHolder.alertChevron.setVisibility(hasCafeteriaOrgAppOrUrl ? View.VISIBLE : View.GONE);
                        } else {
                            // Other alerts restore all three views, because a holder may last have
                            // shown a cafeteria balance alert.
                            viewHolder.alertChevron.setVisibility(View.VISIBLE);
                            viewHolder.toolbar.setVisibility(View.VISIBLE);
                            viewHolder.subtitleTextView.setVisibility(View.VISIBLE);
                        }
                        viewHolder.titleTextView.setText(prettyNameForAlertType(detail.optString("alertType", "")));
                        viewHolder.subtitleTextView.setText(detail.optString("courseName", ""));
                        final String alertText = getAlertText(detail);
                        viewHolder.bodyTextView.setText(alertText);
                        break;
                    case CALENDAR_EVENT:
                        CalendarEvent calendarEvent = item.getCalendarEvent();
                        // The item's parsed event is used when available; otherwise the event is
                        // rebuilt from the detail JSON.
                        if (calendarEvent == null) {
                            calendarEvent = CalendarEvent.fromJSON(detail);
                        }
                        boolean isAllDay = calendarEvent.isAllDay();
                        DateTime start = calendarEvent.getStart();
                        DateTime end = calendarEvent.getEnd();
                        // For an all-day event ending at 00:00 of the following day, the end
                        // becomes 23:59 of the event's own day before the date and time strings
                        // are built.
                        if (isAllDay) {
                            // pull the all-day end time back by one minute
                            end = end.minusMinutes(1);
                        }

                        String datePart = CalendarEvent.getStreamDateString(CommunityStream.this, start, end, isAllDay);
                        String timePart = CalendarEvent.getStreamTimeString(CommunityStream.this, start, end, isAllDay);
                        // The upcoming label shows only while the start is still in the future;
                        // the large subtitle shows the start's day of the month.
                        int upcomingVisibility = start.isAfterNow() ? View.VISIBLE : View.GONE;

                        viewHolder.titleTextView.setText(detail.optString("summary", ""));
                        viewHolder.subtitleTextView.setText(String.valueOf(start.getDayOfMonth()));
                        viewHolder.upcomingTextView.setVisibility(upcomingVisibility);
                        // updateField hides both the label and the value when the text is empty,
                        // so an event without a location or description shows no blank rows.
                        updateField(viewHolder.dateLabelTextView, viewHolder.dateTextView, datePart);
                        updateField(viewHolder.timeLabelTextView, viewHolder.timeTextView, timePart);
                        updateField(viewHolder.locationLabelTextView, viewHolder.locationTextView, detail.optString("location", ""));
                        updateField(viewHolder.detailsLabelTextView, viewHolder.detailsTextView, detail.optString("description", ""));
                        viewHolder.actionButton = (ImageButton) viewHolder.itemView.findViewById(R.id.stream_calendar_add_button);
                        break;
                    case ORG_STATUS:
                        // More than one organization ID selects the list wording with a plural org
                        // label; otherwise the singular wording is used. The status color is
                        // looked up from the status name.
                        String statusName = detail.optString("name", "");
                        JSONArray orgsArray = detail.optJSONArray("orgIDs");
                        boolean multipleOrgs = orgsArray != null && orgsArray.length() > 1;
                        int resourceID = multipleOrgs ? R.string.Click_to_see_org_list : R.string.Click_to_see_org;
                        viewHolder.titleTextView.setText(statusName);
                        viewHolder.bodyTextView.setText(detail.optString("description", ""));
                        viewHolder.statusColorView.setColor(Organization.colorForStatus(statusName));
                        viewHolder.seeMoreTextView.setText(getString(resourceID, PLUtil.getOrgLabel(multipleOrgs).toLowerCase()));
                        break;
                    case INBOX_MESSAGE:
                        viewHolder.titleTextView.setText(detail.optString("subject", ""));
                        // The sender is hidden when it equals the organization name already shown
                        // in the card title.
                        String sender = detail.optString("sender", "");
                        if (organization != null && organization.getName().equals(sender)) {
                            sender = "";
                        }
                        viewHolder.subtitleTextView.setText(sender);
                        viewHolder.subtitleTextView.setVisibility(sender.length() > 0 ? View.VISIBLE : View.GONE);
                        // The raw body is preferred, falling back to plaintext when raw is empty.
                        String body = detail.optString("raw", "");
                        if (body.length() == 0) {
                            body = detail.optString("plaintext", "");
                        }
                        viewHolder.bodyTextView.setText(body);
                        // The audio row appears only for an audioLength above 0; its label shows
                        // the audio string with the length formatted by PLUtil.formatTimeString.
                        boolean hasAudio = detail.has("audioLength") && detail.optDouble("audioLength", 0) > 0;
                        viewHolder.audioRow.setVisibility(hasAudio ? View.VISIBLE : View.GONE);
                        if (hasAudio) {
                            double audioLength = detail.optDouble("audioLength", 0);
                            String audioLabelString = String.format("%1$s (%2$s)",
                                    getString(R.string.audio), PLUtil.formatTimeString(audioLength));
                            viewHolder.audioLabel.setText(audioLabelString);
                            viewHolder.audioLabel.setVisibility(View.VISIBLE);
                        }
                        // The attachment list gets an explicit height of one row per attachment
                        // plus one padding: with 3 attachments, 48-pixel rows and 16-pixel
                        // padding, that is 3 × 48 + 16 = 160 pixels.
                        boolean hasAttachments = detail.optBoolean("hasAttachment", false);
                        viewHolder.attachmentsListView.setVisibility(hasAttachments ? View.VISIBLE : View.GONE);
                        if (hasAttachments) {
                            viewHolder.attachmentsAdapter.setItem(item);
                            JSONArray attachmentsJSONArray = detail.optJSONArray("attachments");
                            int size = attachmentsJSONArray == null ? 0 : attachmentsJSONArray.length();
                            ViewGroup.LayoutParams layoutParams = viewHolder.attachmentsListView.getLayoutParams();
                            if (layoutParams != null) {
                                layoutParams.height = (int) (size *
                                        PLApplication.getContext().getResources().
                                                getDimension(R.dimen.one_line_row_height) +
                                        PLApplication.getContext().getResources().getDimension(R.dimen.padding));
                                viewHolder.attachmentsListView.setLayoutParams(layoutParams);
                            }
                        }
                        break;
                    case ADVERTISEMENT:
                        Advertisement ad = item.getAd();
                        String title1 = ad.getTitle();
                        String content = ad.getContent();
                        String imageUrl = ad.getImageUrl();
                        // The image is sized to the screen width minus four paddings at a 4:3
                        // ratio: a 1080-pixel screen with 16-pixel padding gives 1016 × 762.
                        int desiredWidth = (int)Math.floor(PLUtil.getScreenSize().x -
                                4.0 * getResources().getDimension(R.dimen.padding));
                        int desiredHeight = (int)Math.floor(desiredWidth * 0.75);
                        viewHolder.titleTextView.setText(title1);
                        viewHolder.bodyTextView.setText(content);
                        loadImage(imageUrl, viewHolder, desiredHeight, desiredWidth);
                        // An impression event is sent on every bind of an ad card, including
                        // rebinding after scrolling back.
                        Api.AdvertisementTrackEvent(Advertisement.Event.IMPRESSION, ad.getId());
                }
            } catch (NullPointerException e) {
                // The item ID and its detail JSON, indented by 3, are logged for context, and then
                // the exception is rethrown.
                PLLog.error(CommunityStream.this, "NullPointerException updating " +
                        "view for stream item " + item.getId(), e);
                try {
                    PLLog.debug(CommunityStream.this, item.getDetail().toString(3));
                } catch (JSONException e1) {
                    PLLog.error(CommunityStream.this, "Error parsing detail json", e1);
                }
                throw e;
            }

            // trigger more items to be loaded when the last item is about to be shown
            if (!doneLoading && !loading && position == items.size() - 1) {
                loadStream();
            }
        }

        @Override
        public void onClick(View view) {
            // Every clickable view was tagged with its holder in onCreateViewHolder; an untagged
            // view is ignored.
            CommunityStream.StreamViewHolder viewHolder = (CommunityStream.StreamViewHolder) view.getTag();
            if (viewHolder != null) {
                // An ad's image matches neither the image branch nor the audio or visit branch, so
                // it falls through to openItemDetail, which opens the ad detail.
                if (view == viewHolder.actionButton) {
                    actionButtonClicked(viewHolder);
                } else if ((view == viewHolder.imageView || view == viewHolder.playVideoImage) &&
                        !viewHolder.item.isAd()) {
                    imageClicked(viewHolder);
                } else if (view == viewHolder.audioRow) {
                    playAudio(viewHolder);
                } else if (view == viewHolder.visitButton) {
                   visitClicked(viewHolder);
                } else {
                    openItemDetail(viewHolder);
                }
            }
        }

        @Override
        public CommunityStream.StreamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Turns the ordinal from getItemViewType back into the type.
            StreamItem.Type type = StreamItem.Type.values()[viewType];
            int layout = getItemViewLayout(type);
            View view = getLayoutInflater().inflate(layout, parent, false);
            CommunityStream.StreamViewHolder viewHolder = new CommunityStream.StreamViewHolder(view);
            View cardHeader = viewHolder.cardHeader = view.findViewById(R.id.card_header);
            viewHolder.thumbnailImageView = (NetworkImageView) view.findViewById(R.id.card_image);
            viewHolder.sourceImageView = (ImageView) view.findViewById(R.id.card_type_image);
            viewHolder.cardTitleTextView = (TextView) view.findViewById(R.id.card_title);
            viewHolder.cardSubtitleTextView = (TextView) view.findViewById(R.id.card_subtitle);
            viewHolder.toolbar = view.findViewById(R.id.stream_toolbar);

            // get sub-view references for each type of view
            switch (type) {
                case FEED_ENTRY:
                    // Only feed entries have a play-video overlay, so this field stays null for
                    // every other type.
                    viewHolder.playVideoImage = (ImageView) view.findViewById(R.id.stream_play_video);
                    // falls through to the shared post views
                case MEDIA_ENTRY:
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_post_title);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_post_text);
                    viewHolder.imageView = (ImageView) view.findViewById(R.id.stream_post_image);
                    viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.stream_post_loading);
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.social_share_button);
                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    break;
                case FLYER:
                    viewHolder.imageView = (ImageView) view.findViewById(R.id.stream_post_image);
                    viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.stream_post_loading);
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.social_share_button);
                    break;
                case MARKETPLACE:
                    viewHolder.imageViewNonInteractive = (ImageView) view.findViewById(R.id.image);
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.social_share_button);
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.title);
                    viewHolder.subtitleTextView = (TextView) view.findViewById(R.id.org_name);
                    viewHolder.priceTextView = (TextView) view.findViewById(R.id.price);
                    viewHolder.detailsTextView = (TextView) view.findViewById(R.id.info);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.description);
                    viewHolder.clickableViews.add(view.findViewById(R.id.top_row));
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    break;
                case ACADEMIC_ALERT:
                    viewHolder.alertChevron = view.findViewById(R.id.stream_alert_chevron);
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_alert_title);
                    viewHolder.subtitleTextView = (TextView) view.findViewById(R.id.stream_alert_subtitle);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_alert_body);
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.stream_alert_action_button);
                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.subtitleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    viewHolder.clickableViews.add(viewHolder.alertChevron);
                    break;
                case CALENDAR_EVENT:
                    viewHolder.detailView = view.findViewById(R.id.stream_calendar_detail_view);
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_calendar_event_name);
                    viewHolder.subtitleTextView = (TextView) view.findViewById(R.id.stream_calendar_large_date);
                    viewHolder.actionButton = (ImageButton) view.findViewById(R.id.stream_calendar_add_button);
                    viewHolder.dateLabelTextView = (TextView) view.findViewById(R.id.stream_calendar_date_field);
                    viewHolder.dateTextView = (TextView) view.findViewById(R.id.stream_calendar_date);
                    viewHolder.timeLabelTextView = (TextView) view.findViewById(R.id.stream_calendar_time_field);
                    viewHolder.timeTextView = (TextView) view.findViewById(R.id.stream_calendar_time);
                    viewHolder.locationLabelTextView = (TextView) view.findViewById(R.id.stream_calendar_location_field);
                    viewHolder.locationTextView = (TextView) view.findViewById(R.id.stream_calendar_location);
                    viewHolder.detailsLabelTextView = (TextView) view.findViewById(R.id.stream_calendar_details_field);
                    viewHolder.detailsTextView = (TextView) view.findViewById(R.id.stream_calendar_details);
                    viewHolder.upcomingTextView = (TextView) view.findViewById(R.id.card_header_upcoming_label);
                    viewHolder.clickableViews.add(viewHolder.detailView);
                    break;
                case ORG_STATUS:
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_org_status_name);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_org_status_description);
                    viewHolder.statusColorView = (CircleView) view.findViewById(R.id.stream_org_status_color);
                    viewHolder.seeMoreTextView = (TextView) view.findViewById(R.id.stream_org_status_more);
                    viewHolder.detailView = view.findViewById(R.id.stream_org_status_rect);
                    viewHolder.clickableViews.add(viewHolder.detailView);
                    viewHolder.clickableViews.add(viewHolder.seeMoreTextView);
                    break;
                case INBOX_MESSAGE:
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_message_subject);
                    viewHolder.subtitleTextView = (TextView) view.findViewById(R.id.stream_message_sender);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_message_body);
                    viewHolder.audioRow = view.findViewById(R.id.stream_message_audio_row);
                    viewHolder.audioLabel = (TextView) view.findViewById(R.id.message_audio_label);
                    viewHolder.attachmentsListView = (ListRecyclerView)
                            view.findViewById(R.id.stream_message_attachments);
                    viewHolder.attachmentsAdapter = new MessageAttachmentsListAdapter();
                    viewHolder.attachmentsListView.setAdapter(viewHolder.attachmentsAdapter);
                    viewHolder.attachmentsListView.setOnItemSelectedListener(viewHolder.attachmentsAdapter);
                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.subtitleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    viewHolder.clickableViews.add(viewHolder.audioRow);
                    break;
                case ADVERTISEMENT:
                    viewHolder.titleTextView = (TextView) view.findViewById(R.id.stream_ad_title);
                    viewHolder.bodyTextView = (TextView) view.findViewById(R.id.stream_ad_content);
                    viewHolder.imageView = (ImageView) view.findViewById(R.id.stream_ad_image);
                    viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.stream_ad_progress_bar);
                    viewHolder.visitButton = (Button) view.findViewById(R.id.stream_ad_visit_button);
                    viewHolder.clickableViews.add(viewHolder.titleTextView);
                    viewHolder.clickableViews.add(viewHolder.bodyTextView);
                    viewHolder.clickableViews.add(viewHolder.visitButton);
            }
            // Every type except media makes its card header clickable, which routes to
            // openItemDetail.
            if (type != StreamItem.Type.MEDIA_ENTRY) {
                viewHolder.clickableViews.add(cardHeader);
            }
            // The action button, image and play overlay are added here for any type that found
            // them, so onClick can dispatch on them.
            if (viewHolder.actionButton != null) {
                viewHolder.clickableViews.add(viewHolder.actionButton);
            }
            if (viewHolder.imageView != null) {
                viewHolder.clickableViews.add(viewHolder.imageView);
            }
            if (viewHolder.playVideoImage != null) {
                viewHolder.clickableViews.add(viewHolder.playVideoImage);
            }

            // Tagging each view with the holder lets onClick find the holder, and through it the
            // current item, without tracking the position.
            for (View clickableView : viewHolder.clickableViews) {
                clickableView.setTag(viewHolder);
                clickableView.setOnClickListener(this);
            }

            return viewHolder;
        }

        @Override
        public void onViewRecycled(CommunityStream.StreamViewHolder viewHolder) {
            // A recycled holder hides its progress bar and drops any pending bitmap callback, so a
            // late load cannot write into a row that now shows another item.
            super.onViewRecycled(viewHolder);
            if (viewHolder.progressBar != null) {
                viewHolder.progressBar.setVisibility(View.GONE);
            }
            if (viewHolder.loadBitmapTask != null && viewHolder.bitmapLoadedCallback != null) {
                viewHolder.loadBitmapTask.cancelCallback(viewHolder.bitmapLoadedCallback);
                viewHolder.loadBitmapTask = null;
                viewHolder.bitmapLoadedCallback = null;
            }
        }

        /**
         * Routes a tap to the type's detail screen. Flyers load their PDF and marketplace items
         * open their URL through Marketplace.ssoUrl.
         */
        private void openItemDetail(CommunityStream.StreamViewHolder viewHolder) {
            Intent i;
            final StreamItem item = viewHolder.item;
            StreamItem.Type type = item.getType();
            JSONObject detail = item.getDetail();
            switch (type) {
                case FEED_ENTRY:
                    // mashID defaults to 1 and feedEntryID to -1; the entry is passed as the
                    // single element of topStories.
                    int mashID = detail.optInt("mashID", 1);
                    int entryID = detail.optInt("feedEntryID", -1);
                    ArrayList<Integer> topStories = new ArrayList<>();
                    topStories.add(entryID);
                    i = new Intent(CommunityStream.this, ArticleViewPager.class);
                    i.putExtra("mashID", mashID);
                    i.putExtra("entryID", entryID);
                    i.putIntegerArrayListExtra("topStories", topStories);
                    startActivity(i);
                    break;

                case FLYER:
                    loadFlyerDetail(detail);
                    break;

                case MARKETPLACE:
                    PLUtil.visitWebsite(Marketplace.ssoUrl(detail.optString("url")),
                            CommunityStream.this);
                    break;

                case ACADEMIC_ALERT:
                    if ("cafeteriabalance".equals(detail.optString("alertType").toLowerCase())) {
                        // The chevron's visibility, set in onBindViewHolder, decides whether a
                        // cafeteria balance alert opens anything. A JSON value is launched as an
                        // external app, and anything else is treated as a URL string.
                        if (viewHolder.alertChevron.isShown()) {
                            Account student = DatabaseUtil.queryForId(Account.class,
                                    detail.optInt("studentPersonID"));
                            if (student != null) {
                                Object cafeteriaAppOrUrl = student
                                        .getCafeteriaAppOrUrl(detail.optInt("organizationID"));
                                if (cafeteriaAppOrUrl instanceof JSONObject) {
                                    ExternalApp.launch((JSONObject)cafeteriaAppOrUrl, CommunityStream.this);
                                } else {
                                    i = new Intent(CommunityStream.this, CustomLink.class);
                                    i.putExtra("url", (String) cafeteriaAppOrUrl);
                                    i.putExtra("title", detail.optString("title"));
                                    startActivity(i);
                                }
                            }
                        }
                    } else {
                        // Assignment alerts open the assignment screen with the detail JSON; class
                        // alerts open the class screen with the detail, the fromAlert flag and the
                        // student account ID, which defaults to 0.
                        final boolean isAssignment = detail.optBoolean("isAssignment", false);
                        i = new Intent(CommunityStream.this, isAssignment ?
                                AccountAssignment.class : AccountClass.class);
                        if (isAssignment) {
                            i.putExtra("assignment", detail.toString());
                        } else {
                            i.putExtra("class", detail.toString());
                            i.putExtra("fromAlert", true);
                            i.putExtra("accountID", detail.optInt("studentAccountID", 0));
                        }
                        startActivity(i);
                    }
                    break;

                case CALENDAR_EVENT:
                    String eventID = detail.optString("eventInstanceID", "");
                    i = new Intent(CommunityStream.this, CalendarEventDetail.class);
                    i.putExtra("eventID", eventID);
                    startActivity(i);
                    break;

                case ORG_STATUS:
                    // Several organization IDs open the directory; a single one opens that
                    // organization's info when it is found locally, and a missing orgIDs array
                    // does nothing.
                    int directoryID = detail.optInt("directoryID", 0);
                    JSONArray orgIDs = detail.optJSONArray("orgIDs");
                    if (orgIDs != null && orgIDs.length() > 1) {
                        i = new Intent(CommunityStream.this, Directory.class);
                        i.putExtra("extraID", directoryID);
                        startActivity(i);
                    } else if (orgIDs != null) {
                        Organization organization = DatabaseUtil
                                .queryForId(Organization.class, orgIDs.optInt(0));
                        if (organization != null) {
                            i = new Intent(CommunityStream.this, OrganizationInfo.class);
                            i.putExtra("org", organization);
                            if (directoryID != 0) {
                                i.putExtra("directoryID", directoryID);
                            }
                            startActivity(i);
                        }
                    }
                    break;
                case INBOX_MESSAGE:
                    int messageID = detail.optInt("messageID", 0);
                    // This key must match the stream item ID format for onActivityResult's
                    // removeItems call to find the item; the result comes back under
                    // RESULT_INBOX_MESSAGE.
                    currentMessage = "messages - " + messageID;
                    i = new Intent(CommunityStream.this, MessageViewPager.class);
                    i.putExtra("id", messageID);
                    startActivityForResult(i, RESULT_INBOX_MESSAGE);
                    break;
                case ADVERTISEMENT:
                    Advertisement ad = item.getAd();
                    i = Advertisement.viewDetailIntent(CommunityStream.this, ad);
                    startActivity(i);
            }
        }

        private void playAudio(CommunityStream.StreamViewHolder viewHolder) {
            final StreamItem item = viewHolder.item;
            // A missing messageID becomes 0; the completion callback ignores its result.
            Integer id = item.getDetail().optInt("messageID", 0);
            PLUtil.downloadAndPlayAudio(CommunityStream.this, id, new PLCallback<Boolean, Void>() {
                @Override
                public void onPostExecute(Boolean result) {}
            });
        }

        /**
         * Same lowercased matching as getAlertText, giving the card title; unknown types get the
         * generic alert text.
         */
        private String prettyNameForAlertType(String alertType) {
            String alertString = null;
            String lowerAlert = alertType.toLowerCase();
            switch (lowerAlert) {
                case "missingassignment":
                    alertString = getString(R.string.alert_title_missing_assignment);
                    break;
                case "lowassignmentscore":
                    alertString = getString(R.string.alert_title_low_score);
                    break;
                case "classgradeupdate":
                    alertString = getString(R.string.alert_title_class_grade_update);
                    break;
                case "classgradedropped":
                    alertString = getString(R.string.alert_title_class_grade_drop);
                    break;
                case "assignmentupdate":
                    alertString = getString(R.string.alert_title_assignment_update);
                    break;
                case "cafeteriabalance":
                    alertString = getString(R.string.alert_title_cafeteria_balance);
                    break;
                default:
                    alertString = getString(R.string.alert);
            }
            return alertString;
        }

        /**
         * Varargs form used by onActivityResult with a single ID.
         */
        public void removeItems(String... ids) {
            removeItems(PLUtil.newArrayList(ids));
        }

        /**
         * Works on a copy of the IDs and stops once each one has been found. Each match removes
         * one occurrence from the copy, so a duplicate ID in the input can match a second item.
         * Only IDs actually found are deleted from the local store.
         */
        public void removeItems(List<String> removeIDs) {
            List<String> ids = PLUtil.newArrayList(removeIDs);
            List<String> deletedIDs = new ArrayList<>();
            Iterator<StreamItem> it = items.iterator();

            while (it.hasNext() && ids.size() > 0) {
                StreamItem item = it.next();
                String key = item.getId();
                if (ids.contains(key)) {
                    deletedIDs.add(key);
                    ids.remove(key);
                    it.remove();
                }
            }
            StreamItem.deleteItems(deletedIDs);
            notifyDataSetChanged();
        }

        /**
         * Keeps the given list object rather than copying it, then sorts it and inserts ads.
         */
        public void setItems(List<StreamItem> newItems) {
            this.items = newItems;
            Collections.sort(items);
            insertAds();
        }

        /**
         * A null label or value view, as when a layout lacks the field, skips the update entirely.
         */
        private void updateField(TextView labelView, TextView valueView, String value) {
            if (labelView != null && valueView != null) {
                if (value.length() == 0) {
                    labelView.setVisibility(View.GONE);
                    valueView.setVisibility(View.GONE);
                } else {
                    valueView.setVisibility(View.VISIBLE);
                    labelView.setVisibility(View.VISIBLE);
                    valueView.setText(value);
                }
            }
        }

        private void visitClicked(StreamViewHolder viewHolder) {
            StreamItem item = viewHolder.item;
            // Only ads react: a tap event and a conversion event are sent, and then the ad link
            // opens in the in-app web view with a sponsor title.
            if (item.isAd()) {
                Advertisement ad = item.getAd();
                Api.AdvertisementTrackEvent(Advertisement.Event.TAP, ad.getId());
                Api.AdvertisementTrackEvent(Advertisement.Event.CONVERSION, ad.getId());
                Intent i = new Intent(CommunityStream.this, CustomLink.class);
                i.putExtra("url", ad.getLink());
                i.putExtra("title", getString(R.string.Sponsor));
                startActivity(i);
            }
        }

        /**
         * Downloads and opens the flyer PDF through FileLauncher. When no app can handle the file,
         * both fallback callbacks open the pdfUrl in the in-app web view instead.
         */
        private void loadFlyerDetail(final JSONObject object) {
            FileLauncher launcher = new FileLauncher(object.optString("pdfUrl"),
                    CommunityStream.this,
                    new FileLauncher.FileLauncherCallback() {
                        private void openUrl() {
                            Intent i = new Intent(CommunityStream.this, CustomLink.class);
                            i.putExtra("url", object.optString("pdfUrl"));
                            startActivity(i);
                        }

                        @Override
                        public void noFileTypeHandlerFound() {
                            openUrl();
                        }

                        @Override
                        public boolean noPotentialActivities() {
                            openUrl();
                            return true;
                        }

                        @Override
                        public Boolean shouldDownloadFile() {
                            // Always asks FileLauncher to download the file before opening it.
                            return true;
                        }
                    });
           PLUtil.executePooledAsyncTask(launcher);
        }
    }

    /**
     * Lists one inbox message's attachments inside its stream card and handles their selection;
     * each message holder creates its own instance in onCreateViewHolder.
     */
    private class MessageAttachmentsListAdapter extends

            PLRecyclerViewAdapter<JSONObject, CommunityStream.AttachmentViewHolder>

            implements

            OnRecyclerViewItemSelectedListener {

        /**
         * The message whose attachments are listed, set again on every bind.
         */
        private StreamItem item;

        public AttachmentType getAttachmentType(int index) {
            AttachmentType result;
            // A content type starting with "image" (e.g. "image/png") gives IMAGE, exactly
            // "application/pdf" gives PDF, and anything else, including a missing row, gives
            // OTHER.
            JSONObject object = getRow(index);
            if (object != null) {
                String contentType = object.optString("contentType", "");
                if (contentType.startsWith("image")) {
                    result = AttachmentType.IMAGE;
                } else if (contentType.equals("application/pdf")) {
                    result = AttachmentType.PDF;
                } else {
                    result = AttachmentType.OTHER;
                }
            } else {
                result = AttachmentType.OTHER;
            }
            return result;
        }

        @Override
        public CommunityStream.AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new CommunityStream.AttachmentViewHolder(inflater.inflate(
                    R.layout.new_list_row_twoline_leftimage_nopad, parent, false));
        }

        @Override
        public void onBindViewHolder(CommunityStream.AttachmentViewHolder viewHolder, int position) {
            JSONObject object = getRow(position);
            if (viewHolder != null) {
                // The size is formatted with Formatter.formatFileSize, for example 2048 as a few
                // kilobytes in the device's locale; a missing size shows as 0.
                viewHolder.secondaryLabel.setText(
                        Formatter.formatFileSize(CommunityStream.this, object.optLong("size", 0)));
                String url = object.optString("url");
                CommunityStream.AttachmentType type = getAttachmentType(position);
                // Images load their own URL as the icon, while PDFs and other files show a fixed
                // icon.
                switch (type) {
                    case IMAGE:
                        viewHolder.mainLabel.setText(R.string.Image);
                        PLUtil.setNetworkImageViewUrl(viewHolder.image, url);
                        break;
                    case PDF:
                        viewHolder.mainLabel.setText(R.string.PDF_Document);
                        PLUtil.setNetworkImageViewResource(viewHolder.image, R.drawable.ic_pdf);
                        break;
                    default:
                        viewHolder.mainLabel.setText(R.string.Attachment);
                        PLUtil.setNetworkImageViewResource(viewHolder.image,
                                R.drawable.ic_menu_attachment_light);
                }
            }
        }

        @Override
        public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
            JSONObject object = getRow(position);
            long attachmentID = object.optLong("id");
            String url = object.optString("url", "");
            String contentType = object.optString("contentType", "");
            AttachmentType type = getAttachmentType(position);
            // These activity fields hold one pending download at a time: a PDF sets
            // downloadingPDF, anything else stores its content type, and a later selection before
            // completion replaces them.
            switch (type) {
                case PDF:
                    downloadingPDF = true;
                    downloadUrl(url, true);
                    break;
                default:
                    downloadingPDF = false;
                    downloadContentType = contentType;
                    downloadUrl(url, true);
            }
        }

        public void setItem(StreamItem item) {
            this.item = item;
            // Rows are rebuilt from the attachments array, skipping entries that are not objects;
            // a missing array leaves the list empty.
            JSONArray array = this.item.getDetail().optJSONArray("attachments");

            clear();
            List<JSONObject> objects = new ArrayList<>();

            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object != null) {
                        objects.add(object);
                    }
                }
                addAll(objects);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * How an attachment row is labelled and how its download is opened.
     */
    private enum AttachmentType {
        PDF,
        IMAGE,
        OTHER
    }

    /**
     * Holds every view any card type might use. onCreateViewHolder fills only those present in
     * that type's layout, so the others stay null, which is why the click and load code checks
     * them.
     */
    private static class StreamViewHolder extends PLRecyclerViewHolder {

        public View audioRow, cardHeader, detailView, toolbar, alertChevron;
        public ImageButton actionButton;
        public ImageView imageView, imageViewNonInteractive, playVideoImage;
        public ProgressBar progressBar;
        /**
         * Used by flyer and marketplace images; loadBitmapTask and bitmapLoadedCallback belong to
         * loadImage's path for posts and ads.
         */
        public PLBitmapLoader bitmapLoader;
        /**
         * Set on each bind; loadImage's callback compares it by identity to decide whether the
         * finished bitmap still belongs here.
         */
        public StreamItem item;
        public net.dorrilin.common.PLUtil.BitmapLoadedCallback bitmapLoadedCallback;
        public net.dorrilin.common.PLUtil.LoadBitmapTask loadBitmapTask;
        public NetworkImageView thumbnailImageView;
        /**
         * Views wired to the adapter's click listener; each type adds its own in
         * onCreateViewHolder.
         */
        public List<View> clickableViews;
        public ListRecyclerView attachmentsListView;
        public MessageAttachmentsListAdapter attachmentsAdapter;
        public TextView audioLabel, bodyTextView, seeMoreTextView, upcomingTextView, priceTextView,
                subtitleTextView, cardTitleTextView, cardSubtitleTextView, detailsTextView,
                timeTextView, locationLabelTextView, timeLabelTextView, detailsLabelTextView,
                dateTextView, dateLabelTextView, locationTextView, titleTextView;
        public CircleView statusColorView;
        public ImageView sourceImageView;
        public Button visitButton;

        public StreamViewHolder(View view) {
            super(view);
            clickableViews = new ArrayList<>();
        }
    }
}
