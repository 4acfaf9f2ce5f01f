/*
 * Drives the community stream end to end under Robolectric against the StandIn server, each test
 * starting from a fresh install with the stream's static caches emptied. Sources are followed
 * either through the SourceSelection screen or directly through SelectOrgsSourcesTask, then
 * CommunityStream is opened and both what its adapter shows and what the StreamItem table stores
 * are checked. The helpers lay the RecyclerView out at a fixed size so view holders exist, read
 * each card's StreamItem.Type from the adapter's view type, and load pages by laying out until the
 * loading bar stays gone. A tapped view is checked through the intent it started, and ad counts
 * are read back from the server's advertisements API.
 */
package com.melnofen.community.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.AdvertisementDetail;
import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.StreamItem;
import net.dorrilin.common.util.RecyclerViewRow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

/** The community stream, from the launcher against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPackageMonitor.class)
public class CommunityStreamTest {
    /**
     * Height that layOut gives the list, so that cards far down are bound as well and their
     * holders can be fetched; binding the last card is what lets pageToEnd trigger the next page.
     */
    private static final int TALL = 60000;

    /**
     * Runs once for the class; the server's data is then reset before every test in fresh.
     */
    @BeforeClass
    public static void server() {
        StandIn.ensureRunning();
    }

    /** A fresh install and process (the stream caches organizations and sources in statics). */
    @Before
    public void fresh() {
        StandIn.reset();
        // Clearing app data alone would leave the statics below filled by an earlier test in the
        // same process.
        Robo.freshInstall();
        // Each name is a static SparseArray field of StreamItem read by reflection; emptying them
        // makes the stream look its organizations and sources up again.
        for (String cache : new String[] { "cachedOrgs", "cachedFeeds", "cachedCalendars", "cachedMediaSources" }) {
            ReflectionHelpers.<SparseArray<?>>getStaticField(StreamItem.class, cache).clear();
        }
    }

    /** Whether the row is ticked already (the calendars of the user's organizations are followed as they are stored). */
    private static boolean ticked(RecyclerView rows, int position) {
        // Without a measure and layout the holder at the position is null and the cast below
        // fails; 480 by 4000 pixels is enough height for the source rows.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        return ((android.widget.CheckedTextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(android.R.id.text1)).isChecked();
    }

    @Test
    public void followingSourcesReloadsTheStreamWhichPagesToItsEnd() {
        ActivityController<CommunityStream> controller = Robo.openStream();
        CommunityStream stream = controller.get();
        RecyclerView list = (RecyclerView) stream.findViewById(android.R.id.list);
        // Card count before anything is followed, the baseline that the first loaded page must
        // exceed.
        int before = list.getAdapter().getItemCount();
        Robo.screenshot(stream, "stream-start");

        // The settings item opens the source choice; the user follows all on offer but notifications.
        stream.onOptionsItemSelected(shadowOf(stream).getOptionsMenu().findItem(R.id.ab_settings));
        // The stream stays paused while the source screen is in front and is resumed only after
        // the choice is saved.
        controller.pause();
        // nextStarted gives the intent the settings item started, so SourceSelection is built with
        // the extras the stream passed it.
        ActivityController<SourceSelection> sources = Robolectric.buildActivity(SourceSelection.class, Robo.nextStarted(stream)).setup();
        RecyclerView rows = (RecyclerView) sources.get().findViewById(android.R.id.list);
        // The rows load asynchronously, so the test waits until the adapter holds more than ten
        // rows.
        Robo.waitUntil("sources", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 10);
        PLRecyclerViewAdapter<?, ?> adapter = (PLRecyclerViewAdapter<?, ?>) rows.getAdapter();
        String header = "";
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows that are not enabled are section headers; the last one seen names the section
            // of the rows below it, which is how the Notifications rows are skipped.
            if (!adapter.isRowEnabled(i)) {
                header = String.valueOf(((RecyclerViewRow<?>) adapter.getRow(i)).getAsCharSequence());
            } else if (!header.equals(stream.getString(R.string.source_selection_notifications)) && !ticked(rows, i)) {
                // Only rows not yet ticked are tapped, so the calendars already followed are left
                // as they are.
                Robo.tapRow(rows, i);
            }
        }
        // Pausing the source screen is what saves the choice; the wait polls MarketplaceOrgIDs
        // because the save finishes on another thread.
        sources.pause();
        Robo.waitUntil("followed", () -> !SettingsManager.getIntegerSet(SettingsManager.Setting.MarketplaceOrgIDs).isEmpty());
        controller.resume();
        // The resumed stream reloads with the new sources; streamLoaded waits for that load.
        Robo.streamLoaded(stream);
        int firstPage = list.getAdapter().getItemCount();
        assertTrue(firstPage > before);
        // Ads land at random slots, so pages are compared by their other cards.
        int firstPageItems = firstPage - count(types(list), StreamItem.Type.ADVERTISEMENT);
        assertTrue(types(list).contains(StreamItem.Type.FEED_ENTRY));

        // Scrolling to the end loads the next pages until the server has no more.
        int pages = pageToEnd(stream);
        assertTrue(pages >= 1);
        assertTrue(list.getAdapter().getItemCount() > firstPage);
        List<StreamItem.Type> types = types(list);
        // Every StreamItem.Type, ads included, must appear once paging is complete.
        for (StreamItem.Type type : StreamItem.Type.values()) {
            assertTrue(type + " shown", types.contains(type));
        }
        // No item twice: the stored items are those shown.
        Robo.waitUntil("stored", () -> count("SELECT COUNT(*) FROM StreamItem") == types.size() - count(types, StreamItem.Type.ADVERTISEMENT));
        Robo.screenshot(stream, "stream-followed");

        // Refresh starts again from the first page.
        stream.onOptionsItemSelected(new RoboMenuItem(R.id.ab_refresh));
        Robo.streamLoaded(stream);
        // The refresh drops the later pages, leaving the same non-ad cards as the first load.
        assertEquals(firstPageItems, list.getAdapter().getItemCount() - count(types(list), StreamItem.Type.ADVERTISEMENT));

        // A refresh that the server does not answer keeps the stored cards, and shows them.
        Robo.waitUntil("stored", () -> count("SELECT COUNT(*) FROM StreamItem") == firstPageItems);
        // Pointing the common PLUtil at a host the server does not answer makes the next request
        // fail; the class is named in full because this package has its own PLUtil.
        net.dorrilin.common.PLUtil.setVirtualHost("offline.qa.example");
        stream.onOptionsItemSelected(new RoboMenuItem(R.id.ab_refresh));
        Robo.streamLoaded(stream);
        assertEquals(firstPageItems, count("SELECT COUNT(*) FROM StreamItem"));
        assertTrue(types(list).contains(StreamItem.Type.FEED_ENTRY));

        // A closed stream no longer hears that its sources changed.
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(stream).sendBroadcastSync(new Intent("BROADCAST_NEWS_CHANGED"));
        assertFalse(ReflectionHelpers.<Boolean>getField(stream, "needsRefresh"));
    }

    @Test
    public void eachCardShowsItsFieldsAndOpensItsScreen() {
        // Following first means the stream's first load already includes every source type.
        follow();
        CommunityStream stream = Robo.openStream().get();
        // All pages are loaded so that card can find each type, whichever page it comes on.
        pageToEnd(stream);
        RecyclerView list = (RecyclerView) stream.findViewById(android.R.id.list);

        View feed = card(list, StreamItem.Type.FEED_ENTRY);
        assertNotEquals("", text(feed, R.id.card_title));
        // tap clicks the view and returns the next intent the stream started.
        Intent article = tap(stream, feed, R.id.stream_post_text);
        assertEquals(ArticleViewPager.class.getName(), article.getComponent().getClassName());
        int entryID = article.getIntExtra("entryID", -1);
        // The article pager receives a list holding only the tapped entry's ID.
        assertEquals(Arrays.asList(entryID), article.getIntegerArrayListExtra("topStories"));
        // The share button starts a chooser; the shared text sits in the intent wrapped in
        // EXTRA_INTENT and must end with a line holding the link.
        Intent share = tap(stream, feed, R.id.social_share_button).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("\nhttp"));

        View status = card(list, StreamItem.Type.ORG_STATUS);
        assertNotEquals("", text(status, R.id.stream_org_status_name));
        Intent org = tap(stream, status, R.id.stream_org_status_rect);
        assertEquals(OrganizationInfo.class.getName(), org.getComponent().getClassName());

        View event = card(list, StreamItem.Type.CALENDAR_EVENT);
        Intent detail = tap(stream, event, R.id.stream_calendar_detail_view);
        assertEquals(CalendarEventDetail.class.getName(), detail.getComponent().getClassName());
        assertNotEquals("", detail.getStringExtra("eventID"));

        View message = card(list, StreamItem.Type.INBOX_MESSAGE);
        Intent read = tap(stream, message, R.id.stream_message_subject);
        assertEquals(MessageViewPager.class.getName(), read.getComponent().getClassName());
        assertNotEquals(0, read.getIntExtra("id", 0));

        View market = card(list, StreamItem.Type.MARKETPLACE);
        Intent buy = tap(stream, market, R.id.top_row);
        assertEquals(CustomLink.class.getName(), buy.getComponent().getClassName());
        // The marketplace link opens in CustomLink with the user's login ID in its URL.
        assertTrue(buy.getStringExtra("url").contains("loginID="));

        View flyer = card(list, StreamItem.Type.FLYER);
        Intent pdf = tap(stream, flyer, R.id.stream_post_image);
        // Either launch form is accepted: an intent typed as PDF, or a URL ending in .pdf.
        assertTrue(pdf.toString(), "application/pdf".equals(pdf.getType()) || pdf.getStringExtra("url").endsWith(".pdf"));

        layOut(list);
        // Only an academic alert whose subtitle is visible is tapped, and only the first such one.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View alert = list.findViewHolderForAdapterPosition(i).itemView;
            if (types(list).get(i) == StreamItem.Type.ACADEMIC_ALERT && alert.findViewById(R.id.stream_alert_subtitle).getVisibility() == View.VISIBLE) {
                Intent account = tap(stream, alert, R.id.stream_alert_body);
                // The account screen is reached either with an assignment or marked as opened from
                // an alert.
                assertTrue(account.hasExtra("assignment") || account.getBooleanExtra("fromAlert", false));
                break;
            }
        }

        View ad = card(list, StreamItem.Type.ADVERTISEMENT);
        assertEquals(stream.getString(R.string.Sponsor), text(ad, R.id.card_subtitle));
        Intent adDetail = tap(stream, ad, R.id.stream_ad_title);
        assertEquals(AdvertisementDetail.class.getName(), adDetail.getComponent().getClassName());
        int adID = adDetail.getIntExtra("adID", 0);
        // The visit button opens the same link that the detail screen was given as adLink.
        Intent visit = tap(stream, ad, R.id.stream_ad_visit_button);
        assertEquals(CustomLink.class.getName(), visit.getComponent().getClassName());
        assertEquals(adDetail.getStringExtra("adLink"), visit.getStringExtra("url"));
        // After the title tap and the visit tap the server must hold one tap and one conversion
        // for this ad.
        Robo.waitUntil("visit tracked", () -> ad(adID).optInt("taps") == 1 && ad(adID).optInt("conversions") == 1);
    }

    @Test
    public void cardsComeStatusFirstThenNewestWithOneAdPerFrequencyAndOneImpressionEach() {
        follow();
        CommunityStream stream = Robo.openStream().get();
        RecyclerView list = (RecyclerView) stream.findViewById(android.R.id.list);

        // Each run of frequency + 1 cards holds one ad, never the first card.
        List<StreamItem.Type> types = types(list);
        // For example a frequency of 5 gives runs of 6 cards, each holding exactly one ad; a
        // shorter run left at the end is not checked.
        int slots = Advertisement.getFrequency(Advertisement.Location.STREAM) + 1;
        assertTrue(slots > 1);
        // An ad never opens the stream.
        assertNotEquals(StreamItem.Type.ADVERTISEMENT, types.get(0));
        for (int start = 0; start + slots <= types.size(); start += slots) {
            assertEquals(types.toString(), 1, count(types.subList(start, start + slots), StreamItem.Type.ADVERTISEMENT));
        }

        pageToEnd(stream);
        layOut(list);
        types = types(list);
        types.removeIf(type -> type == StreamItem.Type.ADVERTISEMENT);
        // Waits until every shown non-ad card is stored before reading the table.
        Robo.waitUntil("stored", () -> count("SELECT COUNT(*) FROM StreamItem") == types(list).size() - count(types(list), StreamItem.Type.ADVERTISEMENT));
        // Statuses first, then newest first, in the server's order where times are equal.
        List<StreamItem.Type> stored = new ArrayList<>();
        // `group` = 'status' is 1 for statuses, so DESC puts them first; time DESC then orders
        // newest first, and group and key break ties.
        Cursor c = DatabaseUtil.executeSelectQuery("SELECT `group` FROM StreamItem ORDER BY `group` = 'status' DESC, time DESC, `group`, `key`");
        while (c.moveToNext()) {
            stored.add(StreamItem.Type.fromGroup(c.getString(0)));
        }
        c.close();
        // The shown non-ad cards must follow exactly the stored order.
        assertEquals(stored, types);

        // Every ad was bound more than once; each was counted once.
        assertEquals(1, ad(801).optInt("impressions"));
        assertEquals(1, ad(802).optInt("impressions"));
    }

    @Test
    public void itemsOfOrganizationsNotStoredAreLeftOutUntilTheyAre() {
        // The stream opened before the organizations are stored (no home screen yet).
        Robo.chooseDistrict("alpha.qa.example");
        Robo.nextStarted(Robo.logIn("kmiller", "parent-01"));
        // The stream is built straight from an application intent without passing through home, so
        // no organizations are stored yet.
        ActivityController<CommunityStream> controller = Robolectric.buildActivity(CommunityStream.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CommunityStream.class)).setup();
        CommunityStream stream = controller.get();
        Robo.streamLoaded(stream);
        RecyclerView list = (RecyclerView) stream.findViewById(android.R.id.list);
        assertEquals(0, list.getAdapter().getItemCount());
        // With no cards the list's empty view shows no_stream_items.
        assertEquals(stream.getString(R.string.no_stream_items), text(stream.getWindow().getDecorView(), android.R.id.empty));

        // Once home has stored them, a refresh shows their statuses and items.
        Robo.start(HomeScreen.class, new Intent());
        Robo.waitUntil("organizations", () -> DatabaseUtil.queryForId(Organization.class, 103) != null);
        // Only a refresh brings the now stored organizations' statuses and alerts in.
        stream.onOptionsItemSelected(new RoboMenuItem(R.id.ab_refresh));
        Robo.streamLoaded(stream);
        assertTrue(types(list).contains(StreamItem.Type.ORG_STATUS));
        assertTrue(types(list).contains(StreamItem.Type.ACADEMIC_ALERT));
    }

    // ------------------------------------------------------------------ helpers

    /** Follows news, sports, calendars, media, flyers and marketplace as the source choice saves them. */
    private static void follow() {
        // Source type to the IDs followed under it, in the form SourceSelection saves.
        Map<SourceSelection.SourceType, List<Integer>> chosen = new EnumMap<>(SourceSelection.SourceType.class);
        chosen.put(SourceSelection.SourceType.NEWS, Arrays.asList(11, 12, 15, 16, 17));
        chosen.put(SourceSelection.SourceType.SPORTS, Arrays.asList(13));
        chosen.put(SourceSelection.SourceType.CALENDAR, Arrays.asList(21, 22, 23));
        chosen.put(SourceSelection.SourceType.MEDIA, Arrays.asList(41, 42, 43));
        chosen.put(SourceSelection.SourceType.FLYERS, Arrays.asList(100, 101, 103));
        chosen.put(SourceSelection.SourceType.MARKETPLACE, Arrays.asList(101));
        // The callback is empty because completion is detected by polling MarketplaceOrgIDs below.
        PLUtil.executePooledAsyncTask(new PLUtil.SelectOrgsSourcesTask(chosen, new PLCallback<Void, Void>() {
            @Override
            public void onPostExecute(Void result) {
            }
        }));
        Robo.waitUntil("followed", () -> !SettingsManager.getIntegerSet(SettingsManager.Setting.MarketplaceOrgIDs).isEmpty());
    }

    /** Lays out every card until binding the last one loads nothing more; returns the pages loaded. */
    private static int pageToEnd(CommunityStream stream) {
        RecyclerView list = (RecyclerView) stream.findViewById(android.R.id.list);
        int pages = 0;
        while (true) {
            // Laying out binds every card; binding the last one starts a page load and shows the
            // loading bar.
            layOut(list);
            if (stream.findViewById(R.id.loading_bar).getVisibility() == View.GONE) {
                // A bar still gone after layout means nothing more was requested, so paging is
                // over.
                return pages;
            }
            // Waits for the requested page, counts it, and lays out again to bind its cards.
            Robo.streamLoaded(stream);
            pages++;
        }
    }

    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(TALL, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, TALL);
    }

    private static List<StreamItem.Type> types(RecyclerView list) {
        List<StreamItem.Type> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // View types are taken as ordinals of StreamItem.Type.
            types.add(StreamItem.Type.values()[list.getAdapter().getItemViewType(i)]);
        }
        return types;
    }

    private static int count(List<StreamItem.Type> types, StreamItem.Type type) {
        return java.util.Collections.frequency(types, type);
    }

    private static int count(String sql) {
        Cursor c = DatabaseUtil.executeSelectQuery(sql);
        // The queries used return a single row with one number.
        c.moveToNext();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** The first card of the type, laid out. */
    private static View card(RecyclerView list, StreamItem.Type type) {
        layOut(list);
        // indexOf gives the first card of the type, -1 when none is shown, which the assertion
        // rejects.
        int position = types(list).indexOf(type);
        assertTrue(type + " shown", position >= 0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Intent tap(CommunityStream stream, View card, int id) {
        card.findViewById(id).performClick();
        return Robo.nextStarted(stream);
    }

    private static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    /** The ad as the server now holds it, with its tracking counts. */
    private static JSONObject ad(int id) {
        JSONArray ads = Robo.<JSONObject>ask(l -> net.dorrilin.common.Api.AdvertisementsGet(l)).optJSONArray("ads");
        int i = 0;
        // Walks the server's ads until the ID matches, so the ad must be among them.
        while (ads.optJSONObject(i).optInt("id") != id) {
            i++;
        }
        return ads.optJSONObject(i);
    }
}
