/*
 * Extends the shared utility class with helpers for this app: building a share intent, formatting
 * how long ago or until a time is, reading saved selection sets from SettingsManager, and
 * resetting the app when the district changes. Three AsyncTask subclasses do the heavier work.
 * SelectOrgsSourcesTask saves chosen source IDs per source type, clears their cached update times
 * and broadcasts the change. LoadOrgSourcesAsyncTask fetches an organization's sources when stale
 * and syncs feeds, media sources and native calendars into the database, deleting rows the
 * response no longer lists. DownloadAndPlayAudioTask downloads a message's audio behind a
 * cancellable progress dialog, then plays it in a dialog whose seek bar a polling thread advances.
 */
package com.melnofen.community.thompson;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.Where;

import hugo.weaving.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;

import org.jetbrains.annotations.Contract;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.json.JSONArray;
import org.json.JSONObject;

public class PLUtil extends net.dorrilin.common.PLUtil {

    /**
     * Returns null and starts nothing when messageID is null, as the contract states; otherwise
     * the task is passed to executeSerialAsyncTask and returned, so the caller can later call
     * kill() on it.
     */
    @Nullable
    @Contract("_, null, _ -> null")
    public static DownloadAndPlayAudioTask downloadAndPlayAudio(Activity context, Integer messageID, PLCallback<Boolean, Void> callback) {
        DownloadAndPlayAudioTask task = null;
        if (messageID != null) {
            task = new DownloadAndPlayAudioTask(context, messageID, callback);
            executeSerialAsyncTask(task);
        }
        return task;
    }


    /**
     * On API 21 and up the share target opens as its own document; older versions use the
     * reset-clearing flag. setFlags replaces rather than adds, so only one of the two is ever set.
     * The body text is the store listing address built from this app's package name.
     */
    public static Intent createShareIntent(Context c) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        i.putExtra(Intent.EXTRA_SUBJECT, c.getString(R.string.Check_out_app,
                c.getString(R.string.app_name)));
        i.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + PLApplication.getContext().getPackageName());
        return i;
    }


    /**
     * Upper-case alias that only delegates to the inherited getUpdatedTimes().
     */
    public static SharedPreferences GetUpdatedTimes() {
        return getUpdatedTimes();
    }



    /**
     * Types whose enum name() appears in the ProtectedSourceTypes setting are enabled only while
     * logged in; every other type is always enabled, including when the list is empty.
     */
    public static boolean sourceTypeIsEnabled(SourceSelection.SourceType type) {
        List<String> protectedSourceTypes = SettingsManager.getStringList(SettingsManager.Setting.ProtectedSourceTypes);
        if (protectedSourceTypes.contains(type.name())) {
            return isLoggedIn();
        } else {
            return true;
        }
    }

    /**
     * Multiplies by the display density and truncates toward zero, e.g. 16 at density 2.0 gives
     * 32, and 3 at density 1.5 gives 4 (4.5 truncated).
     */
    public static int toDP(int value) {
        return (int) (value * PLApplication.getContext().getResources().getDisplayMetrics().density);
    }


    /**
     * Orders the two instants so the interval is never reversed, which Joda's Interval rejects, so
     * past and future times give the same kind of text. The largest fitting unit wins, with years
     * as 365-day blocks and weeks as 7-day blocks: 400 days gives "1 year", 20 days "2 weeks", 3
     * days "3 days", 5 hours "5 hours". The plural "s" is added only when the count is above 1.
     */
    public static String calculateAge(DateTime instance) {
        DateTime now = DateTime.now();
        Interval interval;
        if (instance.isAfterNow()) {
            interval = new Interval(now.toInstant(), instance.toInstant());
        } else {
            interval = new Interval(instance.toInstant(), now.toInstant());
        }
        Duration duration = interval.toDuration();
        int count;
        String units;
        if (duration.getStandardDays() >= 365) {
            count = (int) duration.getStandardDays() / 365;
            units = "year";
        } else if (duration.getStandardDays() >= 7) {
            count = (int) duration.getStandardDays() / 7;
            units = "week";
        } else if (duration.getStandardDays() > 0) {
            count = (int) duration.getStandardDays();
            units = "day";
        } else if (duration.getStandardHours() > 0) {
            count = (int) duration.getStandardHours();
            units = "hour";
        } else {
            count = (int) duration.getStandardMinutes();
            // Anything under a full minute, including an instant equal to now, reads "1 minute"
            // rather than "0 minute".
            if (count == 0) {
                count = 1;
            }
            units = "minute";
        }
        return count + " " + units + (count > 1 ? "s" : "");   // XXX: Localize plurals??
    }

    @NonNull
    @Contract(pure = true)
    public static String MashName(int mashID) {
        String resourceExtra = "";
        switch (mashID) {
            case 1: resourceExtra = "news"; break;
            case 2: resourceExtra = "sports"; break;
            case 3: resourceExtra = "super"; break;
        }
        return resourceExtra;
    }

    @NonNull
    public static Boolean isPublicInfoEnabled() {
        // Falls back to false when the setting has never been stored.
        return SettingsManager.getBoolean(SettingsManager.Setting.PublicInfoEnabled, false);
    }

    /**
     * The separator goes to String.split, so it is read as a regular expression, and trailing
     * empty pieces are dropped: "a/b/" with "/" gives "b". Input without the separator comes back
     * whole.
     */
    public static String substringAfterLast(String input, String separator) {
        List<String> parts = newArrayList(input.split(separator));
        return parts.get(parts.size() - 1);
    }

    @NonNull
    public static Set<Integer> getSelectedCalendarIDs(boolean cafeteria) {
        // Both calendar kinds share one versioned setting and differ only by suffix; these
        // suffixes must match the ones SelectOrgsSourcesTask writes for CALENDAR ("") and
        // CAFETERIA ("_CAFETERIA").
        return SettingsManager.getIntegerSetV(SettingsManager.Setting.CalendarsSelectedNativeV, cafeteria ? "_CAFETERIA" : "");
    }

    @NonNull
    public static Set<Integer> getSelectedFeedIDs(int mashID) {
        switch (mashID) {
            case 1: return SettingsManager.getIntegerSet(SettingsManager.Setting.NewsSelected);
            case 2: return SettingsManager.getIntegerSet(SettingsManager.Setting.SportsSelected);
            case 3: return SettingsManager.getIntegerSet(SettingsManager.Setting.SuperSelected);
        }
        throw new IllegalArgumentException("Invalid Mash ID");
    }

    @NonNull
    public static Set<Integer> getSelectedMediaSources() {
        return SettingsManager.getIntegerSet(SettingsManager.Setting.MediaSourcesSelected);
    }

    /**
     * Until InboxFollowing has been stored, the inbox follows just the login organization, or 0
     * when none is saved. Once the setting exists, as after SelectOrgsSourcesTask handles
     * NOTIFICATIONS, the stored set is used even if empty.
     */
    public static Set<Integer> getInboxOrganizationIDs() {
        Set<Integer> orgs;
        if(SettingsManager.exists(SettingsManager.Setting.InboxFollowing)) {
            orgs = SettingsManager.getIntegerSet(SettingsManager.Setting.InboxFollowing);
        } else {
            orgs = newHashSet(SettingsManager.getInteger(SettingsManager.Setting.LoginOrganization, 0));
        }
        return orgs;
    }

    /**
     * Cached ads, the alert-trigger timestamp, the saved home screen file and the database are
     * cleared on the calling thread first. The push token delete and settings clear then run
     * through execute, and only afterwards does the main thread open ChooseDistrict as a fresh
     * task and finish this activity, so the chooser starts with settings already wiped.
     */
    public static void changeDistrict(final Activity context) {
        Advertisement.removeCachedAds();
        clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.ALERT_TRIGGERS);
        context.deleteFile("home_screen.json");

        DatabaseUtil.clearDatabase();

        execute(new Runnable() {
            @Override public void run() {
                net.dorrilin.common.Api.GcmTokenDelete(null);

                clearSettings();
                executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(context, ChooseDistrict.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(i);
                        context.finish();
                    }
                });
            }
        });
    }

    /**
     * Runs through the pooled executor, unlike the serial audio task, and returns the task so the
     * caller can track or cancel it.
     */
    public static LoadOrgSourcesAsyncTask loadOrgSources(Integer orgID, EnumSet<SourceSelection.SourceType> types, PLCallback<Void, Void> callback) {
        LoadOrgSourcesAsyncTask task = new LoadOrgSourcesAsyncTask(orgID, types, callback);
        executePooledAsyncTask(task);
        return task;
    }

    /**
     * Saves only the types present in the map; types left out keep their stored selection. Each
     * list becomes a set, so duplicate IDs collapse. Most branches clear the matching update time
     * so the next load refetches, and each ends with a broadcast telling screens to refresh.
     */
    public static class SelectOrgsSourcesTask extends AsyncTask<Void, Void, Void> {
        private Map<SourceSelection.SourceType, List<Integer>> sourceTypeListMap;
        private PLCallback<Void, Void> callback;

        public SelectOrgsSourcesTask(Map<SourceSelection.SourceType, List<Integer>> sourceTypeListMap, PLCallback<Void, Void> callback) {
            this.sourceTypeListMap = sourceTypeListMap;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            for(SourceSelection.SourceType type : sourceTypeListMap.keySet()) {
                Set<Integer> sourceIDs = newHashSet(sourceTypeListMap.get(type));
                // Source types without a case here are skipped silently.
                switch(type) {
                    case FLYERS:
                        SettingsManager.setIntegerSet(SettingsManager.Setting.FlyerOrgIDs, sourceIDs);
                        sendBroadcast("BROADCAST_FLYER_CHANGED");
                        break;
                    case NOTIFICATIONS:
                        PLUtil.clearUpdatedTime(PLUtil.Resource.INBOX);

                        // The old followed set is read before it is overwritten so the difference
                        // can be computed. Example: old {1,2,3}, new {2,4}: triggers are turned
                        // off for {1,3} and on for {2,4}. Both server calls use a no-op listener,
                        // so their failures are not reported.
                        Set<Integer> orgIDsToDisable = SettingsManager.getIntegerSet(SettingsManager.Setting.InboxFollowing);
                        SettingsManager.setIntegerSet(SettingsManager.Setting.InboxFollowing, sourceIDs);

                        orgIDsToDisable.removeAll(sourceIDs);
                        if(orgIDsToDisable.size() != 0) {
                            Api.AlertTriggersPutAnonymous(orgIDsToDisable, false, VolleyListener.stringNoop);
                        }
                        if(!sourceIDs.isEmpty()) {
                            Api.AlertTriggersPutAnonymous(sourceIDs, true, VolleyListener.stringNoop);
                        }

                        sendBroadcast("BROADCAST_INBOX_CHANGED");
                        break;
                    case MARKETPLACE:
                        SettingsManager.setIntegerSet(SettingsManager.Setting.MarketplaceOrgIDs, sourceIDs);
                        sendBroadcast("BROADCAST_MARKETPLACE_CHANGED");
                        break;
                    case NEWS:
                        PLUtil.clearUpdatedTime(PLUtil.Resource.FEED_ENTRY_IDS, PLUtil.MashName(1));
                        SettingsManager.setIntegerSet(SettingsManager.Setting.NewsSelected, sourceIDs);
                        sendBroadcast("BROADCAST_NEWS_CHANGED");
                        break;
                    case SPORTS:
                        PLUtil.clearUpdatedTime(PLUtil.Resource.FEED_ENTRY_IDS, PLUtil.MashName(2));
                        SettingsManager.setIntegerSet(SettingsManager.Setting.SportsSelected, sourceIDs);
                        sendBroadcast("BROADCAST_SPORTS_CHANGED");
                        break;
                    case CALENDAR:
                        PLUtil.clearUpdatedTime(PLUtil.Resource.CALENDAR_EVENTS);
                        // The empty suffix is the key getSelectedCalendarIDs(false) reads.
                        SettingsManager.setIntegerSetV(SettingsManager.Setting.CalendarsSelectedNativeV, "", sourceIDs);
                        sendBroadcast("BROADCAST_CALENDAR_CHANGED");
                        break;
                    case CAFETERIA:
                        PLUtil.clearUpdatedTime(PLUtil.Resource.CALENDAR_EVENTS, "CAFETERIA");
                        // Matches the "_CAFETERIA" key read by getSelectedCalendarIDs(true).
                        SettingsManager.setIntegerSetV(SettingsManager.Setting.CalendarsSelectedNativeV, "_CAFETERIA", sourceIDs);
                        sendBroadcast("BROADCAST_CALENDAR_CHANGED");
                        break;
                    case MEDIA:
                        PLUtil.clearUpdatedTime(PLUtil.Resource.COMMUNITY_MEDIA);
                        SettingsManager.setIntegerSet(SettingsManager.Setting.MediaSourcesSelected, sourceIDs);
                        sendBroadcast("BROADCAST_MEDIA_CHANGED");
                        break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread; the callback is invoked without a null check, so callers
            // must pass one.
            callback.onPostExecute(aVoid);
        }
    }


    public static class LoadOrgSourcesAsyncTask extends AsyncTask<Void, Void, Void> {
        private Integer orgID;
        private PLCallback<Void, Void> callback;
        private EnumSet<SourceSelection.SourceType> types;

        public LoadOrgSourcesAsyncTask(Integer orgID, EnumSet<SourceSelection.SourceType> types, PLCallback<Void, Void> callback) {
            this.orgID = orgID;
            this.callback = callback;
            this.types = types;
        }

        @DebugLog
        @Override
        protected Void doInBackground(Void... voids) {
            // Does no network or database work unless the ORG_SOURCES time for this organization
            // is stale. The fetch blocks on a VolleyFuture, which is acceptable on this background
            // thread; a null response leaves the database unchanged and still reaches
            // onPostExecute.
            if(isResourceStale(net.dorrilin.common.PLUtil.Resource.ORG_SOURCES, orgID)) {
                JSONObject sources = Api.OrganizationSourcesGet(orgID, new VolleyFuture<JSONObject>()).getOrNull();
                if(sources != null) {
                    DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                        @Nullable
                        @Override
                        public Object databaseTransaction(@NonNull Data db) throws SQLException {
                            // One keep-list is reused by each section and cleared before each, so
                            // IDs from one section never protect rows of another.
                            List<Integer> sourceIDsToKeep = new ArrayList<>();

                            Dao<Feed, Integer> feedDao = db.getFeeds();
                            Dao<MediaSource, Integer> mediaSourceDao = db.getMediaSources();
                            Dao<Cal, Integer> calendarDao = db.getCalendars();

                            Organization organization = db.getOrganizations().queryForId(orgID);


                            // Feeds
                            JSONArray feedsArr = sources.optJSONArray("feeds");
                            // A missing "feeds" array leaves existing feeds untouched, but a
                            // present empty array deletes all of the organization's mash 1 and 2
                            // feeds, because deleteSources drops the NOT IN clause for an empty
                            // list.
                            if(feedsArr != null) {
                                sourceIDsToKeep.clear();
                                for (int i = 0; i < feedsArr.length(); ++i) {
                                    JSONObject feedObj = feedsArr.optJSONObject(i);
                                    if (feedObj != null) {
                                        Feed f = Feed.fromJSON(feedObj, organization);
                                        if (f != null) {
                                            feedDao.createOrUpdate(f);
                                            sourceIDsToKeep.add(f.getId());
                                        }
                                    }
                                }
                                // Feed timestamps are kept per mash name, so both are refreshed
                                // together.
                                setUpdatedTime(Resource.FEEDS, orgID, "news");
                                setUpdatedTime(Resource.FEEDS, orgID, "sports");
                                
                                // The keep-list mixes IDs from both mashes, which is harmless
                                // because each delete is also limited to one mashID.
                                deleteSources(feedDao, organization, sourceIDsToKeep, 1, false);
                                deleteSources(feedDao, organization, sourceIDsToKeep, 2, false);
                            }

                            
                            // Media
                            JSONArray mediaArr = sources.optJSONArray("media");
                            if(mediaArr != null) {
                                sourceIDsToKeep.clear();
                                for (int i = 0; i < mediaArr.length(); ++i) {
                                    JSONObject mediaObj = mediaArr.optJSONObject(i);
                                    if (mediaObj != null) {
                                        MediaSource s = MediaSource.fromJSON(mediaObj, organization);
                                        if (s != null) {
                                            mediaSourceDao.createOrUpdate(s);
                                            sourceIDsToKeep.add(s.getId());
                                        }
                                    }
                                }
                                setUpdatedTime(Resource.COMMUNITY_MEDIA_SOURCES, orgID);
                                deleteSources(mediaSourceDao, organization, sourceIDsToKeep, null, false);
                            }


                            // Calendars
                            JSONArray calendarArr = sources.optJSONArray("calendars");
                            if(calendarArr != null) {
                                sourceIDsToKeep.clear();
                                for (int i = 0; i < calendarArr.length(); ++i) {
                                    JSONObject calendarObj = calendarArr.optJSONObject(i);
                                    if (calendarObj != null) {
                                        // optString returns "" for a missing field, so such
                                        // entries and every non-native calendar are skipped, never
                                        // stored and never listed to keep.
                                        String calendarType = calendarObj.optString("calendarType").toLowerCase();

                                        if (calendarType.equals("native")) {
                                            int calendarID = calendarObj.optInt("calendarID");
                                            Cal c;
                                            // An existing row is loaded and updated from the JSON
                                            // instead of rebuilt; a new one comes from
                                            // Cal.fromJSON, which may return null and is then
                                            // ignored.
                                            if (calendarDao.idExists(calendarID)) {
                                                c = calendarDao.queryForId(calendarID);
                                                c.updateFromJSON(calendarObj);
                                            } else {
                                                c = Cal.fromJSON(calendarObj, organization);
                                            }
                                            if (c != null) {
                                                sourceIDsToKeep.add(c.getId());
                                                c.insertOrUpdate(calendarDao);
                                            }
                                        }
                                    }
                                }

                                setUpdatedTime(Resource.CALENDARS, orgID, "native");
                                // The calendar delete is limited to NATIVE rows, so other calendar
                                // types in the table survive this sync.
                                deleteSources(calendarDao, organization, sourceIDsToKeep, null, true);
                            }

                            // Set only once every section is written, so a failed write is fetched again.
                            setUpdatedTime(Resource.ORG_SOURCES, orgID);
                            return null;
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            callback.onPostExecute(aVoid);
        }

        /**
         * Builds DELETE ... WHERE organizationID = org, plus mashID = the given ID when one is
         * passed, else type = 'NATIVE' when calendars is true, plus _id NOT IN the keep-list when
         * it is not empty. mashID wins over the calendars flag. With an empty keep-list every
         * matching row of the organization is deleted. The SQL and the deleted count are logged.
         */
        private <T> void deleteSources(Dao<T, Integer> dao, Organization organization, List<Integer> feedIDsToKeep, Integer mashID, boolean calendars) throws SQLException {
            DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
            Where<T, Integer> w = deleteBuilder.where();
            w.eq("organizationID", organization.getId());
            if(mashID != null) {
                w.and().eq("mashID", mashID);
            } else if(calendars) {
                w.and().eq("type", "NATIVE");
            }
            if(!feedIDsToKeep.isEmpty()) {
                w.and().notIn("_id", feedIDsToKeep);
            }
            PreparedDelete<T> d = deleteBuilder.prepare();
            PLLog.debug("[QUERY] " + d.getStatement());
            int deleted = dao.delete(d);
            PLLog.debug("[QUERY] Deleted " + deleted + " records.");
        }

    }
                

    /**
     * The two flags are shared between the UI thread and the polling thread. Each run ends in
     * exactly one callback: false on cancel, download failure or IOException, and true when the
     * playback dialog is dismissed.
     */
    public static class DownloadAndPlayAudioTask extends AsyncTask<Void, Void, String> {
        private Activity context;
        private int messageID;
        private PLCallback<Boolean, Void> callback;

        private Dialog audioDialog;
        private ProgressDialog progressDialog;
        private MediaPlayer mPlayer;
        private boolean isAudioPlaying = false;
        private boolean isAudioSeekBarTracking = false;

        public DownloadAndPlayAudioTask(Activity context, int messageID, PLCallback<Boolean, Void> callback) {
            this.context = context;
            this.messageID = messageID;
            this.callback = callback;
        }

        /**
         * Dismissing the dialog fires its dismiss listener, which stops and releases the player
         * and reports true. Before playback starts there is no dialog, so this does nothing.
         */
        public void kill() {
            if (audioDialog != null && audioDialog.isShowing()) {
                audioDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // Cancelling the loading dialog cancels the task, and onCancelled then reports
            // false.
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.loading), true, true, new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    DownloadAndPlayAudioTask.this.cancel(true);
                }
            });
        }

        @Override
        protected void onCancelled(String audioPath) {
            progressDialog.dismiss();
            if (callback != null) {
                callback.onPostExecute(false);
            }
        }

        /**
         * cancel(true) interrupts this wait; that or a failed download leaves the path null, which
         * onPostExecute turns into an error dialog.
         */
        @Override
        protected String doInBackground(Void... params) {
            String path = null;
            try {
                File audioFile = Api.InboxAudioGet(messageID, new VolleyFuture<File>()).get();
                path = audioFile.getPath();
            } catch (InterruptedException | ExecutionException e) {}
            return path;
        }

        @Override
        protected void onPostExecute(String audioPath) {
            progressDialog.dismiss();
            // Reports false on cancellation.
            if (isCancelled()) {
                if (callback != null) {
                    callback.onPostExecute(false);
                }
            } else if (audioPath == null) {
                // there was a problem downloading the audio
                PLUtil.getAlertDialogBuilder(context)
                        .setTitle(R.string.error)
                        .setMessage(R.string.Could_not_download_audio)
                        .setNeutralButton(R.string.ok, null)
                        .show()
                        .setCanceledOnTouchOutside(false);
                if (callback != null) {
                    callback.onPostExecute(false);
                }
            } else {
                //play the audio
                mPlayer = new MediaPlayer();
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override public void onCompletion(MediaPlayer mp) {
                        audioDialog.dismiss();
                    }
                });

                try {
                    FileInputStream fileInputStream = new FileInputStream(audioPath);
                    mPlayer.setDataSource(fileInputStream.getFD());
                    mPlayer.prepare();
                    mPlayer.setVolume(1,1);
                    mPlayer.start();
                    isAudioPlaying = true;

                    LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.inbox_audio_progress, null, false);
                    final SeekBar seekBar = (SeekBar) linearLayout.findViewById(R.id.progress_bar);
                    final TextView textViewCurrent = (TextView) linearLayout.findViewById(R.id.progress_text_current);
                    TextView textViewTotal = (TextView) linearLayout.findViewById(R.id.progress_text_total);
                    // Positions are in milliseconds and integer division happens before the float
                    // conversion, so fractional seconds are dropped: 65432 ms becomes 65.0.
                    float audioLength = (mPlayer.getDuration() / 1000); //in seconds
                    textViewTotal.setText(formatTimeString(audioLength));
                    // The bar's maximum is the duration in milliseconds, so its progress maps
                    // directly to player positions for seekTo.
                    seekBar.setMax(mPlayer.getDuration());
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {    }
                        // While the user drags, the polling thread leaves the thumb alone; the
                        // seek is applied only on release, and only while audio is still playing.
                        @Override public void onStartTrackingTouch(SeekBar seekBar) {
                            isAudioSeekBarTracking = true;
                        }
                        @Override public void onStopTrackingTouch(SeekBar seekBar) {
                            isAudioSeekBarTracking = false;
                            if (isAudioPlaying) {
                                mPlayer.seekTo(seekBar.getProgress());
                            }
                        }
                    });

                    //start thread to push forward the seek bar
                    Thread thread = new Thread(new Runnable() {
                        @Override public void run() {
                            while (isAudioPlaying) {
                                try {
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                context.runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        if (!isAudioSeekBarTracking && isAudioPlaying && mPlayer != null) {
                                            int curPos = mPlayer.getCurrentPosition();
                                            seekBar.setProgress(curPos);
                                            float cur = (curPos / 1000);
                                            textViewCurrent.setText(formatTimeString(cur));
                                        }
                                    }
                                });
                            }
                        }
                    });
                    thread.start();

                    audioDialog = PLUtil.getAlertDialogBuilder(context)
                            .setView(linearLayout)
                            .setPositiveButton(R.string.cancel, null)
                            .create();
                    audioDialog.setCanceledOnTouchOutside(false);
                    // This listener is the single cleanup point: completion, kill() and closing
                    // the dialog all end here.
                    audioDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override public void onDismiss(DialogInterface dialog) {
                            // The flag is cleared first so the polling loop stops and any queued
                            // UI updates skip the player, which is then set to null after release.
                            isAudioPlaying = false;
                            if (mPlayer != null) {
                                mPlayer.stop();
                                mPlayer.release();
                                mPlayer = null;
                            }

                            if (callback != null) {
                                callback.onPostExecute(true);
                            }
                        }
                    });
                    audioDialog.show();

                } catch (IOException e) {
                    // Playback setup failed, so no playback dialog is shown and the callback gets
                    // false.
                    PLUtil.Log("**************************** IOException trying to play audio: " + e);
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onPostExecute(false);
                    }
                }

            }
        }
    }

}
