/*
 * Robolectric tests of calendar tracks, run against the StandIn server, which is reset along with
 * the app before each test. The first test opens the track list from the home screen, follows a
 * track into its events, and checks the IDs carried by the intents each tap starts. The second
 * test opens the events screen directly for track 31. It shows that a stored copy is reused while
 * its update time is kept, and refetched once that time is cleared. It also shows that an unknown
 * track brings up a dialog.
 */
package com.melnofen.community.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import net.dorrilin.common.SettingsManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/** Calendar tracks and their events, from the launcher against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarTracksTest {
    @BeforeClass
    public static void server() {
        StandIn.ensureRunning();
    }

    @Before
    public void reset() {
        StandIn.reset();
        Robo.freshInstall();
    }

    /**
     * Both the tracks screen and the events screen keep their rows under android.R.id.list, so one
     * lookup serves either.
     */
    private static RecyclerView list(android.app.Activity a) {
        return (RecyclerView) a.findViewById(android.R.id.list);
    }

    @Test
    public void tracksFromTheHomeInfoOpenTheirEvents() {
        Robo.chooseDistrict("alpha.qa.example");
        CalendarTracks tracks = Robo.follow(CalendarScreens.openFromHome("Tracks"));
        RecyclerView list = list(tracks);
        // Index 1 is checked, so "District Meetings" is expected as the second row.
        assertTrue(CalendarScreens.rows(list).get(1).startsWith("District Meetings"));
        Robo.screenshot(tracks, "tracks");

        CalendarScreens.tapText(list, "Eagles Football");
        Intent open = Robo.nextStarted(tracks);
        // The tapped track's ID travels as the int extra "trackID", which the second test sets by
        // hand.
        assertEquals(31, open.getIntExtra("trackID", 0));
        CalendarTracksEvents events = Robo.follow(open);
        CalendarScreens.waitForText(list(events), "Varsity football vs. Bravo High");
        CalendarScreens.waitForText(list(events), "Region playoff game");
        Robo.screenshot(events, "track_events");

        CalendarScreens.tapText(list(events), "Region playoff game");
        // An event's ID is passed as a String extra, not an int.
        assertEquals("2303", Robo.nextStarted(events).getStringExtra("eventID"));
    }

    @Test
    public void trackEventsAreCachedWhileFreshAndAFailedLoadShowsAnError() throws Exception {
        Robo.chooseDistrict("alpha.qa.example");
        Intent open = new Intent().putExtra("trackID", 31);
        CalendarScreens.waitForText(list(Robo.start(CalendarTracksEvents.class, open)), "Region playoff game");

        // While fresh the stored answer is shown, without asking the server.
        JSONObject stored = SettingsManager.getJsonObjectV(SettingsManager.Setting.TracksEventsV, 31);
        stored.getJSONArray("calendarEvents").getJSONObject(0).put("summary", "Stored copy");
        SettingsManager.setJsonObjectV(SettingsManager.Setting.TracksEventsV, 31, stored);
        CalendarScreens.waitForText(list(Robo.start(CalendarTracksEvents.class, open)), "Stored copy");

        // Once stale it is fetched again.
        PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDAR_TRACKS_EVENTS, 31);
        RecyclerView fetched = list(Robo.start(CalendarTracksEvents.class, open));
        CalendarScreens.waitForText(fetched, "Region playoff game");
        // Only the absence of the edited summary is checked, which shows the stored copy was
        // replaced by the server's answer.
        assertTrue(CalendarScreens.rows(fetched).stream().noneMatch(r -> r.startsWith("Stored copy")));

        // A track the server does not know.
        Robo.start(CalendarTracksEvents.class, new Intent().putExtra("trackID", 99));
        // Any dialog counts here, since only its presence is checked.
        Robo.waitUntil("an error", () -> ShadowDialog.getLatestDialog() != null);
    }
}
