/*
 * Robolectric test that resets the StandIn server and the app install before each test, then walks
 * from Alpha's web calendar to the integrated calendar and opens the board meeting's detail. From
 * there it checks the My Events toggle, add-to-device, the website, account and agenda links, and
 * notes. Notes are saved to the database, returned to the detail as an activity result and shared
 * from Settings. openBoardMeeting hands back the Calendar screen and the tapped CalendarEvent
 * through one-element arrays, because the test needs them after the detail opens.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.melnofen.community.thompson.Calendar;
import com.melnofen.community.thompson.CalendarEventListAdapter;
import com.melnofen.community.thompson.CalendarScreens;
import com.melnofen.community.thompson.CalendarWeb;
import com.melnofen.community.thompson.R;
import com.melnofen.community.thompson.Robo;
import com.melnofen.community.thompson.Settings;
import com.melnofen.community.thompson.ShadowPackageMonitor;

import net.dorrilin.common.model.CalendarEvent;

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

import standin.StandIn;

/** Event detail and notes, from the launcher against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPackageMonitor.class)
public class CalendarEventDetailTest {
    @BeforeClass
    public static void server() {
        StandIn.ensureRunning();
    }

    @Before
    public void reset() {
        // The server is reset and the app reinstalled before every test, so starred events and
        // notes from one test do not reach the next.
        StandIn.reset();
        Robo.freshInstall();
    }

    /** Alpha opens its web calendar; switch to the integrated one, pick a calendar, tap the board meeting. */
    private static CalendarEventDetail openBoardMeeting(Calendar[] calendar, CalendarEvent[] event) {
        Robo.chooseDistrict("alpha.qa.example");
        CalendarWeb web = Robo.follow(CalendarScreens.openFromHome("Calendar"));
        web.onOptionsItemSelected(new RoboMenuItem(R.id.ab_switch_calendars));
        Calendar cal = Robo.follow(Robo.nextStarted(web));
        // The Calendar screen goes out through the array so the test can later switch it to My
        // Events.
        calendar[0] = cal;
        CalendarScreens.selectCalendars(cal, "District Calendar");
        RecyclerView all = (RecyclerView) cal.findViewById(R.id.all_events);
        // Waits for the row of event 2102 to appear and returns its position; that row's data is
        // the CalendarEvent handed back to the caller.
        int at = CalendarScreens.waitForEventRow(all, "2102");
        event[0] = (CalendarEvent) ((CalendarEventListAdapter) all.getAdapter()).getRow(at).data;
        Robo.tapRow(all, at);
        CalendarEventDetail detail = Robo.follow(Robo.nextStarted(cal));
        CalendarScreens.tapText(list(detail), "Board of Education meeting");
        return detail;
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(android.R.id.list);
    }

    private static void tap(Activity a, String text) {
        CalendarScreens.tapText(list(a), text);
    }

    @Test
    public void detailStarsAddsToDeviceOpensAccountsDocumentsUrlAndKeepsNotes() {
        Calendar[] cal = new Calendar[1];
        CalendarEvent[] event = new CalendarEvent[1];
        // cal and event are filled by openBoardMeeting.
        CalendarEventDetail detail = openBoardMeeting(cal, event);
        // A device calendar app takes the event.
        CalendarScreens.installAppFor(event[0].getAddToDeviceIntent());
        // The detail is started again from its own intent, so it is built after a device calendar
        // app has been installed for the event's add-to-device intent.
        detail = Robo.follow(detail.getIntent());
        tap(detail, "Actions");
        Robo.screenshot(detail, "event_detail");

        tap(detail, "Add to My Events");
        // The first tap stars event 2102 and the second tap below unstars it, so the same row
        // toggles membership.
        assertTrue(CalendarEvent.getMyEvents().contains("2102"));
        // My events lists it at once.
        cal[0].onOptionsItemSelected(new RoboMenuItem(R.id.ab_switch));
        RecyclerView mine = (RecyclerView) cal[0].findViewById(R.id.my_events);
        // The My Events row text joins the title with the time range, and the row is expected
        // without reopening the screen.
        Robo.waitUntil("my events", () -> CalendarScreens.rows(mine).contains("Board of Education meeting 7:00 PM - 9:00 PM"));
        tap(detail, "Add to My Events");
        assertFalse(CalendarEvent.getMyEvents().contains("2102"));

        tap(detail, "Add to device calendar");
        assertEquals(Intent.ACTION_INSERT, Robo.nextStarted(detail).getAction());
        tap(detail, "Visit event website");
        assertEquals("http://alpha.qa.example/files/web/board-meeting.html", Robo.nextStarted(detail).getStringExtra("url"));
        tap(detail, "Dr. Susan Reyes");
        Intent account = Robo.nextStarted(detail);
        assertEquals(AccountInfo.class.getName(), account.getComponent().getClassName());
        // The organiser row opens AccountInfo for account 2001.
        assertEquals(2001, account.getIntExtra("accountID", 0));
        tap(detail, "Agenda");
        assertEquals("http://alpha.qa.example/files/pdf/board-agenda.pdf", Robo.nextStarted(detail).getStringExtra("url"));

        // Notes are saved, summarised on the detail and shared from Settings.
        tap(detail, "Add notes");
        Intent open = Robo.nextStarted(detail);
        // Robolectric does not launch the started intent, so the notes screen is built from it by
        // hand; setup() runs it through create, start and resume.
        ActivityController<CalendarEventNotes> c = Robolectric.buildActivity(CalendarEventNotes.class, open).setup();
        ((EditText) c.get().findViewById(R.id.notes)).setText("Ask about the bus budget");
        Robo.screenshot(c.get(), "event_notes");
        c.get().onBackPressed();
        // The assertion follows the pause, so the notes must be in the database once Back and
        // pause have run.
        c.pause();
        assertEquals("Ask about the bus budget", DatabaseUtil.queryForId(CalendarEvent.class, "2102").getNotes());

        // The notes screen's result is delivered to the detail as if the notes screen had
        // finished, so the detail can show the notes summary tapped next.
        shadowOf(detail).receiveResult(open, Activity.RESULT_OK, shadowOf(c.get()).getResultIntent());
        tap(detail, "My notes");

        Settings settings = Robo.follow(CalendarScreens.openFromHome("Settings"));
        tap(settings, "Send my event notes");
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser does.
        Intent share = Robo.nextStarted(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Board of Education meeting"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Ask about the bus budget"));
    }
}
