/*
 * Holds sponsored advertisements received from the server, stores them through ORMLite and hands
 * them to callers filtered by the place where they may appear. A caller asks
 * loadAdvertisementsFromServer for a location. The request then joins a load already running, is
 * answered at once from the static in-memory cache when that cache is not stale, or starts a new
 * LoadAdvertisementsTask. The task fetches the list on a background thread and mirrors it into the
 * Advertisement table. Back on the main thread it refreshes the cache and answers each queued
 * callback with the ads for its location. The static task and cache fields are state shared by
 * every caller.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import hugo.weaving.DebugLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.AdvertisementDetail;
import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "Advertisement")
public class Advertisement {

    /**
     * Server id used as the primary key, so createOrUpdate replaces the stored row that has the
     * same id.
     */
    @DatabaseField(id = true, columnName="_id")
    private int id;

    @DatabaseField
    private String title;

    @DatabaseField
    private String link;

    @DatabaseField
    private String sponsorName;

    @DatabaseField
    private String sponsorImageUrl;

    @DatabaseField
    private String sponsorThumbnailImageUrl;

    @DatabaseField
    private String content;

    @DatabaseField
    private String imageUrl;

    @DatabaseField
    private String thumbnailImageUrl;

    /**
     * These three flags mark where the ad may appear; showInLocation reads them.
     */
    @DatabaseField
    private boolean news;

    @DatabaseField
    private boolean topStories;

    @DatabaseField
    private boolean stream;

    @Override
    public String toString() {
        return String.format("<Advertisement:%s>", id);
    }

    // GETTERS

    public String getContent() {
        return content;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }

    public String getSponsorImageUrl() {
        return sponsorImageUrl;
    }

    public String getSponsorName() {
        return sponsorName;
    }

    public String getSponsorThumbnailImageUrl() {
        return sponsorThumbnailImageUrl;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    public String getTitle() {
        return title;
    }

    /**
     * ALL matches every ad whatever its flags; each other location maps to its own flag. For
     * example, an ad with news true and stream false shows for NEWS and ALL but not for STREAM.
     */
    public boolean showInLocation(Location location) {
        boolean show = false;
        switch (location) {
            case NEWS:
                show = showInNews();
                break;
            case TOP_STORIES:
                show = showInTopStories();
                break;
            case STREAM:
                show = showInStream();
                break;
            case ALL:
                show = true;
                break;
        }
        return show;
    }

    public boolean showInNews() {
        return news;
    }

    public boolean showInTopStories() {
        return topStories;
    }

    public boolean showInStream() {
        return stream;
    }

    // FROM JSON

    public static Advertisement fromJson(JSONObject jObject) {
        Advertisement ad = new Advertisement();
        updateFromJson(ad, jObject);
        return ad;
    }

    /**
     * Overwrites every field from the JSON. A missing key becomes 0, an empty string or false by
     * the org.json opt defaults, so a partial object clears fields rather than keeping their old
     * values. The top-stories flag is read from the key top_stories.
     */
    public static void updateFromJson(Advertisement ad, JSONObject jObject) {
        ad.id = jObject.optInt("id");
        ad.content = jObject.optString("content");
        ad.imageUrl = jObject.optString("imageUrl");
        ad.thumbnailImageUrl = jObject.optString("thumbnailImageUrl");
        ad.sponsorName = jObject.optString("sponsorName");
        ad.sponsorImageUrl = jObject.optString("sponsorImageUrl");
        ad.sponsorThumbnailImageUrl = jObject.optString("sponsorThumbnailImageUrl");
        ad.title = jObject.optString("title");
        ad.link = jObject.optString("link");

        ad.news = jObject.optBoolean("news");
        ad.topStories = jObject.optBoolean("top_stories");
        ad.stream = jObject.optBoolean("stream");
    }

    // FREQUENCY
    public static int getFrequency(Location location) {
        // Stays 0 when the AdvertisementFrequencies setting is absent or lacks the key, and always
        // for ALL, which has no case below.
        int frequency = 0;

        JSONObject jFrequencies = SettingsManager.getJsonObject(SettingsManager.Setting.AdvertisementFrequencies);
        if (jFrequencies != null) {
            switch (location) {
                case NEWS:
                    frequency = jFrequencies.optInt("news");
                    break;
                case TOP_STORIES:
                    frequency = jFrequencies.optInt("top_stories");
                    break;
                case STREAM:
                    frequency = jFrequencies.optInt("stream");
                    break;
            }
        }

        return frequency;
    }

    // LOAD FROM SERVER

    private static LoadAdvertisementsTask loadAdvertisementsTask;
    /**
     * Every ad from the last successful load, unfiltered; null until a load succeeds or after
     * removeCachedAds.
     */
    private static List<Advertisement> allAds;

    /**
     * Asks for every ad with no key, so this callback can be cancelled only by passing it with
     * Location.ALL.
     */
    public static void loadAdvertisementsFromServer(PLUtil.Callback<List<Advertisement>> callback) {
        loadAdvertisementsFromServer(callback, Location.ALL, null);
    }
    public static void loadAdvertisementsFromServer(final PLUtil.Callback<List<Advertisement>> callback, Location location, String key) {

        // While a load runs, a new request joins it instead of starting a second one, and is
        // answered when that load finishes.
        if (loadAdvertisementsTask != null) {
            loadAdvertisementsTask.addCallback(callback, location, key);

        // If we already have ads, use them.
        // However, if PLUtil says they're stale, then we should get the latest.
        } else if (allAds != null && !PLUtil.isResourceStale(PLUtil.Resource.ADVERTISEMENTS)) {
            // Answered synchronously, before this method returns, with a fresh list filtered for
            // the location.
            List<Advertisement> ads = new ArrayList<>();
            for (Advertisement ad : allAds) {
                if (ad.showInLocation(location)) {
                    ads.add(ad);
                }
            }

            callback.onSuccess(ads);

        // Otherwise, query them
        } else {
            // The field is set before the task executes, so requests that arrive while it runs are
            // added to this task.
            loadAdvertisementsTask = new LoadAdvertisementsTask(callback, location, key);
            PLUtil.executeSerialAsyncTask(loadAdvertisementsTask);
        }

    }

    /**
     * Makes the next request fetch from the server; a load already running is not affected and
     * refills the cache if it succeeds.
     */
    public static void removeCachedAds() {
        allAds = null;
    }

    /**
     * Does nothing when no load is running, and so cannot affect a callback that has already been
     * answered.
     */
    public static void cancelLoadAdvertisementsCallback(String key) {
        if (loadAdvertisementsTask != null) {
            loadAdvertisementsTask.cancelCallback(key);
        }
    }
    public static void cancelLoadAdvertisementsCallback(Location location, PLUtil.Callback<List<Advertisement>> callback) {
        if (loadAdvertisementsTask != null) {
            loadAdvertisementsTask.cancelCallback(location, callback);
        }
    }

    public enum Location {
        NEWS,
        TOP_STORIES,
        STREAM,
        ALL
    }

    public enum Event {
        IMPRESSION,
        TAP,
        CONVERSION
    }

    // LoadAdvertisementsTask

    public static class LoadAdvertisementsTask extends AsyncTask<Void, Void, List<Advertisement>> {

        /**
         * Callbacks waiting for this load, with one FIFO queue for each requested location.
         */
        private Map<Location, Queue<PLUtil.Callback<List<Advertisement>>>> callbackQueueMap;
        /**
         * Maps each key to the location and callback last registered under it. A repeated key
         * replaces the earlier entry, which can then be cancelled only by its location and
         * callback.
         */
        private Map<String, Pair<Location, PLUtil.Callback<List<Advertisement>>>> keyedCallbackMap;
        /**
         * Set when the fetch fails; it decides between onError and onSuccess for every callback.
         */
        private Exception error;

        public LoadAdvertisementsTask(PLUtil.Callback<List<Advertisement>> callback, Location location, String key) {
            callbackQueueMap = new ConcurrentHashMap<>();
            keyedCallbackMap = new ConcurrentHashMap<>();
            addCallback(callback, location, key);
        }

        public void addCallback(PLUtil.Callback<List<Advertisement>> callback, Location location, String key) {
            // Creates the location's queue on first use, so the offer below always finds one.
            if (!callbackQueueMap.containsKey(location)) {
                Queue<PLUtil.Callback<List<Advertisement>>> q = new ConcurrentLinkedQueue<>();
                callbackQueueMap.put(location, q);
            }
            if (key != null) {
                Pair<Location, PLUtil.Callback<List<Advertisement>>> value = new Pair<>(location, callback);
                keyedCallbackMap.put(key, value);
            }
            callbackQueueMap.get(location).offer(callback);
        }

        /**
         * Looks up the key's location and callback and removes that callback from its queue; an
         * unknown key does nothing. The key's entry stays in the map.
         */
        public void cancelCallback(String key) {
            Pair<Location, PLUtil.Callback<List<Advertisement>>> value = keyedCallbackMap.get(key);
            if (value != null) {
                cancelCallback(value.first, value.second);
            }
        }

        public void cancelCallback(Location location, PLUtil.Callback<List<Advertisement>> callback) {
            Queue<PLUtil.Callback<List<Advertisement>>> callbacks = callbackQueueMap.get(location);
            if (callbacks != null) {
                // Removes one matching entry, so a callback queued twice for the same location is
                // still called once.
                callbacks.remove(callback);
            }
        }

        @DebugLog
        @Override
        protected List<Advertisement> doInBackground(Void... params) {
            final List<Advertisement> ads = new ArrayList<>();
            try {
                // Blocks on the future's get(), which is why this runs in doInBackground rather
                // than on the main thread.
                JSONObject jResponse = Api.AdvertisementsGet(new VolleyFuture<JSONObject>()).get();
                JSONArray jAds = jResponse.optJSONArray("ads");
                if (jAds != null) {
                    for (int i = 0; i < jAds.length(); i++) {
                        JSONObject adObj = jAds.optJSONObject(i);
                        // Entries in the array that are not JSON objects are skipped.
                        if (adObj != null) {
                            Advertisement ad = Advertisement.fromJson(adObj);
                            ads.add(ad);
                        }
                    }
                }
                // A single transaction both upserts the received ads and deletes the others, so
                // the table ends up matching this response.
                DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                    @Nullable
                    @Override
                    public Object databaseTransaction(@NonNull Data db) throws SQLException {

                        Dao<Advertisement, Integer> dao = db.getAdvertisements();
                        List<Integer> idsToKeep = new ArrayList<>();
                        for (Advertisement ad : ads) {
                            dao.createOrUpdate(ad);
                            idsToKeep.add(ad.getId());
                        }
                        // Delete Advertisements no longer on the server
                        DeleteBuilder<Advertisement, Integer> deleteBuilder = dao.deleteBuilder();
                        // For example, stored ids 1, 2 and 3 with a response holding 2 and 4 leave
                        // rows 2 and 4.
                        deleteBuilder.where().notIn("_id", idsToKeep);
                        deleteBuilder.delete();

                        return null;
                    }
                });

            } catch (InterruptedException | ExecutionException e) {
                // The ads parsed so far are still returned, but onPostExecute sends onError
                // instead of them.
                error = e;
            }

            return ads;
        }

        @Override
        protected void onPostExecute(List<Advertisement> ads) {
            // Cleared first, so a request made from one of the callbacks below starts a new load
            // or uses the cache rather than joining this finished one.
            loadAdvertisementsTask = null;
            // Only a successful load replaces the cache and sets the updated time.
            if (this.error == null) {
                // Set before the callbacks run, so a callback that asks for ads again is answered
                // from this cache.
                allAds = ads;
                PLUtil.setUpdatedTime(PLUtil.Resource.ADVERTISEMENTS);
            }

            for (Map.Entry<Location, Queue<PLUtil.Callback<List<Advertisement>>>> callbackQueueEntry : callbackQueueMap.entrySet()) {
                Location location = callbackQueueEntry.getKey();
                Queue<PLUtil.Callback<List<Advertisement>>> callbackQueue = callbackQueueEntry.getValue();

                // Each location gets its own filtered list, which every callback in that
                // location's queue receives.
                List<Advertisement> filteredAds = new ArrayList<>();
                if (ads != null) {
                    for (Advertisement ad : ads) {
                        if (ad.showInLocation(location)) {
                            filteredAds.add(ad);
                        }
                    }
                }

                // Drains the queue, so each queued entry is called once; entries removed by
                // cancellation are simply no longer there.
                while (!callbackQueue.isEmpty()) {
                    PLUtil.Callback<List<Advertisement>> callback = callbackQueue.poll();
                    if (callback != null) {
                        // The error field is set when the request fails, and callers then get
                        // onError.
                        if (this.error != null) {
                            callback.onError(this.error);
                        } else {
                            callback.onSuccess(filteredAds);
                        }
                    }
                }
            }

        }
    }

    /**
     * Packs the ad's fields into extras for the AdvertisementDetail screen. The ad's own title
     * goes in adTitle, while the title extra carries the localized Sponsor string.
     */
    public static Intent viewDetailIntent(Context context, Advertisement ad) {
        Intent i = new Intent(context, AdvertisementDetail.class);
        i.putExtra("adID", ad.getId());
        i.putExtra("adContent", ad.getContent());
        i.putExtra("adTitle", ad.getTitle());

        i.putExtra("adImageUrl", ad.getImageUrl());
        i.putExtra("adThumbnailImageUrl", ad.getThumbnailImageUrl());

        i.putExtra("adSponsorName", ad.getSponsorName());
        i.putExtra("adSponsorImageUrl", ad.getSponsorImageUrl());
        i.putExtra("adSponsorThumbnailImageUrl", ad.getSponsorThumbnailImageUrl());

        i.putExtra("adLink", ad.getLink());
        i.putExtra("title", context.getString(R.string.Sponsor));

        return i;
    }
}
