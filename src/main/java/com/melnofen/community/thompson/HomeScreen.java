package com.melnofen.community.thompson;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLInfo;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.Marquee;
import net.dorrilin.common.widget.MarqueeItemViewHolder;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hub of the app: fetches the home info (HOME_SCREEN), stores the settings the other screens
 * read from it, and lists the areas it names. It also handles log out, district change and
 * language changes for the whole app.
 * <p>
 * Home info fields read here: timezone, canConfigureAlerts, myEventsEnabled, groupEventsByTime,
 * calendarEventLabelsAccounts, calendarEventLabelsDocuments, protectedSourceTypes (source type
 * names), calendarTracks ([{id, name, eventCount}]), directoryInfo ({"dirID": {hasMultipleOrgs,
 * type, orgID}}), marqueeEntryIDs, newsEntryIDs, sportsEntryIDs, superEntryIDs, selectedSources
 * ({"NEWS": [ids], ...} by source type name) and buttons: [{type, title, id}] in display order,
 * where type is STREAM, NEWS, SPORTS, SUPER, CALENDAR or CAFETERIA (with native, web and
 * webMultiple flags), CALENDAR_TRACKS, DIRECTORY (id = directory), INBOX, MEDIA, FLYERS,
 * BUSINESSES (id = business type), ACCOUNT, SETTINGS, CONTACT or ABOUT.
 */
public class HomeScreen extends PLActivity implements AdapterView.OnItemClickListener, Marquee.Delegate {

    /**
     * Api.HomeScreenInfoGet writes this file and clearLogin deletes it on log out. Its content is
     * shown at start, before a fresh answer arrives.
     */
    private static final String HOME_SCREEN_FILE = "home_screen.json";

    private ListView listView;
    private View emptyView;
    private Marquee marquee;
    private ArrayAdapter<HomeRow> adapter;
    /**
     * This holds the article IDs in the same order their items were added to the marquee, so a
     * displayed index maps to its article. It is cleared together with the marquee items.
     */
    private List<Integer> marqueeArticleIDs = new ArrayList<>();
    private AsyncTask<Void, Void, List<Article>> marqueeTask;
    /**
     * This is set as a log out starts, so log-out broadcasts arriving during it start no second
     * one. It is never reset, because the screen finishes.
     */
    private boolean loggingOut = false;

    /**
     * One tappable row: its title and the screen it opens.
     */
    private static class HomeRow {
        final String title;
        final Intent intent;

        HomeRow(String title, Intent intent) {
            this.title = title;
            this.intent = intent;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    private final BroadcastReceiver logOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent by Settings and by any request refused for authentication; with nobody logged
            // in there is no login to clear.
            if (PLUtil.isLoggedIn() && !loggingOut) {
                logOut();
            }
        }
    };

    private final BroadcastReceiver changeDistrictReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PLUtil.changeDistrict(HomeScreen.this);
        }
    };

    /**
     * PL_LOCALE_CHANGE (a translation language was picked in Settings) and PL_LOCALE_UPDATED (the
     * device language changed): the cached content was cleared, so everything is fetched again.
     */
    private final BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    protected String getAnalyticsViewTitle() {
        return "Home";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_screen);

        // The home screen is the root of the app, so it has no up button.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(false);
        }

        listView = (ListView) findViewById(R.id.home_list);
        emptyView = findViewById(R.id.home_empty);
        marquee = (Marquee) findViewById(R.id.home_marquee);
        marquee.setDelegate(this);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<HomeRow>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        PLUtil.registerReceiver(logOutReceiver, Constants.BROADCAST_LOG_OUT);
        PLUtil.registerReceiver(changeDistrictReceiver, Constants.BROADCAST_CHANGE_DISTRICT);
        PLUtil.registerReceiver(localeReceiver, "PL_LOCALE_CHANGE");
        PLUtil.registerReceiver(localeReceiver, "PL_LOCALE_UPDATED");

        // Registers this device for push (or sends its token) for the current user.
        Api.GcmTokenRegister();

        reload();
    }

    @Override
    protected void onDestroy() {
        PLUtil.unregisterReceiver(logOutReceiver);
        PLUtil.unregisterReceiver(changeDistrictReceiver);
        PLUtil.unregisterReceiver(localeReceiver);
        // Once a task is cancelled, onPostExecute does not run, so a destroyed screen's views are
        // never filled.
        if (marqueeTask != null) {
            marqueeTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Loads the organizations (stream items of an organization missing from the database are
     * dropped), then their feeds, which the articles of the news, sports and superintendent rows
     * and the marquee are shown with, and the home info. The last stored home info is shown until
     * the new one arrives.
     */
    private void reload() {
        // The organization and source loads run alongside the home info request. Their callbacks
        // are empty because the loads only fill the database.
        Organization.loadOrganizationsWithCompletion("HomeScreen", new Organization.OrganizationsLoadedCallback() {
            @Override
            public void organizationsLoaded(@Nullable List<Organization> orgs) {
                // A null list is treated as no organizations.
                for (Organization org : orgs == null ? new ArrayList<Organization>() : orgs) {
                    PLUtil.loadOrgSources(org.getId(), EnumSet.of(SourceSelection.SourceType.NEWS, SourceSelection.SourceType.SPORTS),
                            new PLCallback<Void, Void>() {
                                @Override
                                public void onPostExecute(Void result) {
                                }
                            });
                }
            }
        });

        final JSONObject storedInfo = readStoredHomeInfo();
        if (storedInfo != null) {
            // The rows built here rely on settings stored from the last successful response, which
            // is the one the file holds.
            showHomeInfo(storedInfo);
        }

        Api.HomeScreenInfoGet(new VolleyListener<JSONObject>(this) {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                // The settings are stored before the rows are built, because showHomeInfo and
                // rowForButton read the entry IDs and calendar flags back from SettingsManager,
                // not from the response.
                storeHomeInfo(response);
                showHomeInfo(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // A failed refresh keeps the stored rows. With none, only log in and settings rows
                // remain, and the empty view is shown after showHomeInfo, which hides it.
                if (storedInfo == null) {
                    showHomeInfo(new JSONObject());
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The home info Api.HomeScreenInfoGet last wrote, or null when there is none.
     */
    @Nullable
    private JSONObject readStoredHomeInfo() {
        JSONObject info = null;
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so null is
            // returned.
            FileInputStream in = openFileInput(HOME_SCREEN_FILE);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Text that is not valid JSON fails here, is logged below, and still yields null.
                info = new JSONObject(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // No stored home info yet.
        } catch (Exception e) {
            PLLog.printStackTrace(e);
        }
        return info;
    }

    /**
     * Stores the settings the other screens read from the home info.
     */
    private void storeHomeInfo(JSONObject info) {
        SettingsManager.setString(SettingsManager.Setting.LastHomeInfoRequestDateTime,
                DateUtil.formatDateTime(DateTime.now(), DateUtil.apiDateTimeFormat));
        // The request asked for the logged-in user's organization data; it is not asked again until
        // the next login.
        if (PLUtil.isLoggedIn()) {
            SettingsManager.setBoolean(SettingsManager.Setting.RequestedHomeInfoAfterLoggingIn, true);
        }

        // optString and optBoolean give "" and false when a field is missing, so an absent flag
        // turns its feature off.
        SettingsManager.setString(SettingsManager.Setting.Timezone, info.optString("timezone"));
        SettingsManager.setBoolean(SettingsManager.Setting.CanConfigureAlerts, info.optBoolean("canConfigureAlerts"));
        SettingsManager.setBoolean(SettingsManager.Setting.MyEventsEnabled, info.optBoolean("myEventsEnabled"));
        SettingsManager.setBoolean(SettingsManager.Setting.GroupEventsByTime, info.optBoolean("groupEventsByTime"));

        // An absent label deletes the setting instead of storing an empty string.
        if (info.has("calendarEventLabelsAccounts")) {
            SettingsManager.setString(SettingsManager.Setting.CalendarEventLabelsAccounts, info.optString("calendarEventLabelsAccounts"));
        } else {
            SettingsManager.delete(SettingsManager.Setting.CalendarEventLabelsAccounts);
        }
        if (info.has("calendarEventLabelsDocuments")) {
            SettingsManager.setString(SettingsManager.Setting.CalendarEventLabelsDocuments, info.optString("calendarEventLabelsDocuments"));
        } else {
            SettingsManager.delete(SettingsManager.Setting.CalendarEventLabelsDocuments);
        }

        // A missing array is stored as an empty list.
        SettingsManager.setStringList(SettingsManager.Setting.ProtectedSourceTypes, stringList(info.optJSONArray("protectedSourceTypes")));
        SettingsManager.setJsonArray(SettingsManager.Setting.CalendarTracks, info.optJSONArray("calendarTracks"));
        SettingsManager.setJsonObject(SettingsManager.Setting.DirectoryInfo, info.optJSONObject("directoryInfo"));

        SettingsManager.setIntegerList(SettingsManager.Setting.MarqueeEntryIDs, integerList(info.optJSONArray("marqueeEntryIDs")));
        SettingsManager.setIntegerList(SettingsManager.Setting.NewsEntries, integerList(info.optJSONArray("newsEntryIDs")));
        SettingsManager.setIntegerList(SettingsManager.Setting.SportsEntries, integerList(info.optJSONArray("sportsEntryIDs")));
        SettingsManager.setIntegerList(SettingsManager.Setting.SuperEntries, integerList(info.optJSONArray("superEntryIDs")));

        // Web and integrated calendars and cafeteria menus: which kinds the district offers.
        JSONArray buttons = info.optJSONArray("buttons");
        // CALENDAR is stored under the "" suffix and CAFETERIA under "_CAFETERIA". Other types are
        // skipped, a missing flag stores false, and a repeated button overwrites the earlier one.
        if (buttons != null) {
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject button = buttons.optJSONObject(i);
                String category = button == null ? null : calendarCategory(button.optString("type"));
                if (category != null) {
                    SettingsManager.setBooleanV(SettingsManager.Setting.NativeCalendarsV, category, button.optBoolean("native"));
                    SettingsManager.setBooleanV(SettingsManager.Setting.WebCalendarsV, category, button.optBoolean("web"));
                    SettingsManager.setBooleanV(SettingsManager.Setting.WebCalendarsMultipleV, category, button.optBoolean("webMultiple"));
                }
            }
        }

        // The sources the server returns (asked for with returnSelectedSources, e.g. after a
        // language change) replace the stored selections, per source type.
        JSONObject selectedSources = info.optJSONObject("selectedSources");
        if (selectedSources != null) {
            // Only source types listed in the response go to the task.
            Map<SourceSelection.SourceType, List<Integer>> sources = new EnumMap<>(SourceSelection.SourceType.class);
            for (SourceSelection.SourceType type : SourceSelection.SourceType.values()) {
                JSONArray ids = selectedSources.optJSONArray(type.name());
                if (ids != null) {
                    sources.put(type, integerList(ids));
                }
            }
            PLUtil.executePooledAsyncTask(new PLUtil.SelectOrgsSourcesTask(sources, new PLCallback<Void, Void>() {
                @Override
                public void onPostExecute(Void result) {
                }
            }));
        }
        // This is cleared even when selectedSources is absent, so the request flag covers one
        // response only.
        SettingsManager.delete(SettingsManager.Setting.ReturnSelectedSources);
    }

    /**
     * The settings suffix of a calendar button type; null for any other type.
     */
    @Nullable
    private static String calendarCategory(String type) {
        if ("CALENDAR".equals(type)) {
            // The empty suffix marks the plain calendar, and rowForButton picks its title by it.
            return "";
        } else if ("CAFETERIA".equals(type)) {
            return "_CAFETERIA";
        }
        return null;
    }

    private static List<Integer> integerList(@Nullable JSONArray array) {
        List<Integer> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // An entry that is not a number becomes 0.
                list.add(array.optInt(i));
            }
        }
        return list;
    }

    private static List<String> stringList(@Nullable JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    /**
     * Lists a row for each area the home info's "buttons" name, then log in (when the district
     * allows it and nobody is logged in) and settings.
     */
    private void showHomeInfo(JSONObject info) {
        emptyView.setVisibility(View.GONE);
        // This runs once for the stored info and again for the fresh one, so earlier rows are
        // dropped first.
        adapter.clear();

        boolean hasSettings = false;
        JSONArray buttons = info.optJSONArray("buttons");
        if (buttons != null) {
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject button = buttons.optJSONObject(i);
                HomeRow row = button == null ? null : rowForButton(button);
                if (row != null) {
                    adapter.add(row);
                    // A button is known to be non-null here, since a row was made from it. Only a
                    // SETTINGS row actually added counts.
                    hasSettings |= "SETTINGS".equals(button.optString("type"));
                }
            }
        }

        // Login is offered only when the district setting says so, and it defaults to off.
        if (!PLUtil.isLoggedIn() && SettingsManager.getBoolean(SettingsManager.Setting.LoginEnabled, false)) {
            adapter.add(new HomeRow(getString(R.string.log_in), new Intent(this, Login.class)));
        }

        // Settings (log out, change district, language) is always reachable.
        if (!hasSettings) {
            adapter.add(new HomeRow(getString(R.string.Settings), new Intent(this, Settings.class)));
        }

        // The marquee is rebuilt every time from the stored MarqueeEntryIDs.
        loadMarquee();
    }

    /**
     * The row for one home info button, with the extras its screen reads; null for a button this
     * app has no screen for, or one that is not available now.
     */
    @Nullable
    private HomeRow rowForButton(JSONObject button) {
        String type = button.optString("type");
        Intent intent;
        int defaultTitle;

        switch (type) {
            case "STREAM":
                intent = new Intent(this, CommunityStream.class);
                defaultTitle = R.string.home_community;
                break;
            case "NEWS":
                intent = articlesIntent(Constants.MASH_ID_NEWS, SettingsManager.Setting.NewsEntries);
                defaultTitle = R.string.home_news;
                break;
            case "SPORTS":
                intent = articlesIntent(Constants.MASH_ID_SPORTS, SettingsManager.Setting.SportsEntries);
                defaultTitle = R.string.home_sports;
                break;
            case "SUPER":
                intent = articlesIntent(Constants.MASH_ID_SUPER, SettingsManager.Setting.SuperEntries);
                defaultTitle = R.string.home_superintendent;
                break;
            case "CALENDAR":
            case "CAFETERIA": {
                String category = calendarCategory(type);
                boolean nativeCalendars = SettingsManager.getBooleanV(SettingsManager.Setting.NativeCalendarsV, category, false);
                boolean webCalendars = SettingsManager.getBooleanV(SettingsManager.Setting.WebCalendarsV, category, false);
                // Where the district offers both, the view the user last switched to is opened.
                boolean openNative = nativeCalendars && (!webCalendars
                        || SettingsManager.getBooleanV(SettingsManager.Setting.CalendarDefaultViewNativeV, category, false));
                // A calendar the district offers in neither form gets no row.
                if (!nativeCalendars && !webCalendars) {
                    return null;
                }
                // With native only this opens Calendar, and with web only CalendarWeb. When both
                // are offered, CalendarDefaultViewNativeV decides, and it defaults to web.
                intent = new Intent(this, openNative ? Calendar.class : CalendarWeb.class);
                intent.putExtra("calendarCategory", category);
                defaultTitle = "".equals(category) ? R.string.home_calendar : R.string.home_cafeteria;
                break;
            }
            case "CALENDAR_TRACKS":
                intent = new Intent(this, CalendarTracks.class);
                defaultTitle = R.string.home_calendar_tracks;
                break;
            case "DIRECTORY":
                intent = new Intent(this, Directory.class);
                // A missing id gives 0.
                intent.putExtra("extraID", button.optInt("id"));
                defaultTitle = R.string.home_directory;
                break;
            case "INBOX":
                intent = new Intent(this, Inbox.class);
                defaultTitle = R.string.inbox;
                break;
            case "MEDIA":
                intent = new Intent(this, Media.class);
                defaultTitle = R.string.home_media;
                break;
            case "FLYERS":
                intent = new Intent(this, Flyers.class);
                defaultTitle = R.string.home_flyers;
                break;
            case "BUSINESSES":
                intent = new Intent(this, BusinessList.class);
                // A missing id gives -1.
                intent.putExtra("businessTypeID", button.optInt("id", -1));
                defaultTitle = R.string.home_businesses;
                break;
            case "ACCOUNT":
                // The user's own account pages exist only while logged in.
                if (!PLUtil.isLoggedIn()) {
                    return null;
                }
                intent = new Intent(this, AccountInfo.class);
                intent.putExtra("accountID", PLUtil.getMyAccountID());
                defaultTitle = R.string.home_my_account;
                break;
            case "SETTINGS":
                intent = new Intent(this, Settings.class);
                defaultTitle = R.string.Settings;
                break;
            case "CONTACT":
                intent = new Intent(this, OrgSplash.class);
                defaultTitle = R.string.home_contact_us;
                break;
            case "ABOUT":
                intent = new Intent(this, PLInfo.class);
                defaultTitle = R.string.home_about;
                break;
            default:
                // An unknown type only loses its row; the other buttons are still listed.
                PLLog.debug("Home button type not handled: " + type);
                return null;
        }

        // Only NEWS, SPORTS and SUPER can reach this, when no entries were stored for them.
        if (intent == null) {
            return null;
        }

        String title = button.optString("title");
        // A missing or empty title falls back to the default string. The chosen title is also the
        // screen's title extra.
        if (!PLUtil.validateString(title)) {
            title = getString(defaultTitle);
        }
        intent.putExtra("title", title);
        return new HomeRow(title, intent);
    }

    /**
     * ArticleViewPager paging through the stored entries of a mash, from the first; null when the
     * home info named none.
     */
    @Nullable
    private Intent articlesIntent(int mashID, SettingsManager.Setting entriesSetting) {
        List<Integer> entries = SettingsManager.getIntegerList(entriesSetting);
        // No entries means no row, since the pager needs an entry to open at.
        if (entries.isEmpty()) {
            return null;
        }
        Intent intent = new Intent(this, ArticleViewPager.class);
        intent.putExtra("mashID", mashID);
        intent.putExtra("entryID", entries.get(0));
        return intent;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows match adapter positions one to one.
        startActivity(adapter.getItem(position).intent);
    }

    /**
     * Shows the marquee entries as top stories; articles not yet stored are fetched first.
     */
    private void loadMarquee() {
        // showHomeInfo runs twice per reload (stored info, then fresh), so the older task is
        // cancelled. Its items would otherwise be added on top of the new ones.
        if (marqueeTask != null) {
            marqueeTask.cancel(true);
        }
        // Items and IDs are cleared together so their indexes stay aligned.
        marquee.stopFlipping();
        marquee.removeItems(0, marquee.getItemCount());
        marqueeArticleIDs.clear();

        final List<Integer> entryIDs = SettingsManager.getIntegerList(SettingsManager.Setting.MarqueeEntryIDs);
        // With no marquee entries the marquee stays hidden and no task runs.
        if (entryIDs.isEmpty()) {
            marquee.setVisibility(View.GONE);
            return;
        }

        marqueeTask = new AsyncTask<Void, Void, List<Article>>() {
            @Override
            protected List<Article> doInBackground(Void... voids) {
                Map<String, String> missing = new HashMap<>();
                for (Integer entryID : entryIDs) {
                    // Only entries not yet in the database are requested.
                    if (DatabaseUtil.queryForId(Article.class, entryID) == null) {
                        missing.put(String.valueOf(entryID), "0");
                    }
                }

                if (!missing.isEmpty()) {
                    try {
                        VolleyFuture<JSONArray> future = new VolleyFuture<>();
                        Api.FeedEntriesGet(missing, future);
                        // This blocks the background thread. On failure the entries already stored
                        // are still shown.
                        JSONArray jArticles = future.get();
                        for (int i = 0; i < jArticles.length(); i++) {
                            JSONObject jArticle = jArticles.optJSONObject(i);
                            if (jArticle != null) {
                                DatabaseUtil.createOrUpdate(Article.fromJSON(jArticle));
                            }
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        PLLog.printStackTrace(e);
                    }
                }

                List<Article> articles = new ArrayList<>();
                // The second pass keeps the order of entryIDs and drops IDs still missing.
                for (Integer entryID : entryIDs) {
                    Article article = DatabaseUtil.queryForId(Article.class, entryID);
                    if (article != null) {
                        articles.add(article);
                    }
                }
                return articles;
            }

            @Override
            protected void onPostExecute(List<Article> articles) {
                // This is cleared so loadMarquee and onDestroy do not cancel a finished task.
                marqueeTask = null;
                for (Article article : articles) {
                    View item = marquee.createMarqueeItem();
                    final MarqueeItemViewHolder tag = (MarqueeItemViewHolder) item.getTag();
                    tag.title.setText(article.getTitle());
                    // Child 0 shows until the image loads, then child 1.
                    tag.toggle.setDisplayedChild(0);
                    if (PLUtil.validateString(article.getImageURL())) {
                        PLBitmapLoader.getLoader(article.getImageURL(), marquee.getMeasuredWidth(), marquee.getMeasuredHeight())
                                .intoImageView(tag.background)
                                .load(new PLUtil.BitmapLoadedCallback() {
                                    @Override
                                    public void bitmapLoaded(String url, Bitmap bitmap) {
                                        tag.toggle.setDisplayedChild(1);
                                    }
                                });
                    }
                    marquee.addItem(item);
                    marqueeArticleIDs.add(article.getId());
                }

                marquee.setVisibility(articles.isEmpty() ? View.GONE : View.VISIBLE);
                if (!articles.isEmpty()) {
                    marquee.startFlipping();
                }
            }
        };
        PLUtil.executePooledAsyncTask(marqueeTask);
    }

    /**
     * Opens the top story on show, paging through all of them.
     */
    @Override
    public void marqueeClicked(Marquee m) {
        int index = m.getDisplayedTopStoryIndex();
        // An index past the stored IDs opens nothing.
        if (index < marqueeArticleIDs.size()) {
            Intent i = new Intent(this, ArticleViewPager.class);
            i.putExtra("entryID", marqueeArticleIDs.get(index));
            // A copy is passed because marqueeArticleIDs is cleared and refilled on each reload.
            i.putIntegerArrayListExtra("topStories", new ArrayList<>(marqueeArticleIDs));
            startActivity(i);
        }
    }

    /**
     * Tells the server this device no longer belongs to the user, clears the login and goes back
     * to the start, where the launcher decides between login and home.
     */
    private void logOut() {
        // This is set before any work, so a broadcast arriving meanwhile is ignored.
        loggingOut = true;
        PLUtil.analyticsTrackEvent(this, "Logged out");

        PLUtil.execute(new Runnable() {
            @Override
            public void run() {
                // The device token is released before clearLogin runs, while the auth token is
                // still stored. Both run off the main thread.
                Api.GcmTokenLogout();
                clearLogin();

                PLUtil.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(HomeScreen.this, SplashScreen.class);
                        // Every activity of the task is removed, so back cannot return to screens
                        // opened while logged in.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Removes what Login stored and what belongs to the logged-in user: the token and account
     * settings, the user's accounts in the database and the home info fetched for the user.
     */
    private static void clearLogin() {
        SettingsManager.delete(SettingsManager.Setting.AuthToken);
        SettingsManager.delete(SettingsManager.Setting.LoginID);
        SettingsManager.delete(SettingsManager.Setting.MyAccountID);
        SettingsManager.delete(SettingsManager.Setting.LoginOrganization);
        SettingsManager.delete(SettingsManager.Setting.Permissions);
        SettingsManager.delete(SettingsManager.Setting.GoogleToken);
        SettingsManager.delete(SettingsManager.Setting.MyOrgs);
        // The home-info flags go too, so the next request counts as one made without a login.
        SettingsManager.delete(SettingsManager.Setting.CanConfigureAlerts);
        SettingsManager.delete(SettingsManager.Setting.RequestedHomeInfoAfterLoggingIn);
        SettingsManager.delete(SettingsManager.Setting.LastHomeInfoRequestDateTime);

        // Each getHelper is paired with releaseHelper, or the helper's use count stays raised.
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
        db.clearLoggedInTables();
        OpenHelperManager.releaseHelper();

        // Without this, the next start would show the logged-out user's rows from the stored file.
        PLApplication.getContext().deleteFile(HOME_SCREEN_FILE);
    }
}
