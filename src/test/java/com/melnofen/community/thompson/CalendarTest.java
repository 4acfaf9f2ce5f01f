/*
 * Robolectric test of the native Calendar screen, run against the StandIn server. The server is
 * started once for the class, and before each test both the server and the app are reset. The test
 * logs in and seeds one stored event that the server no longer lists. It then picks a calendar,
 * uses waitForDot to reach the board meeting's day, and checks the day list, the agenda view and
 * which months were fetched. It checks the months by looking up the per-month keys built by key()
 * in the update-time preferences.
 */
package com.melnofen.community.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.widget.CalendarMonthView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import standin.StandIn;

/** Native calendar, from the launcher against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarTest {
    @BeforeClass
    public static void server() {
        // Runs once for the whole class, so the server is shared by every test in it.
        StandIn.ensureRunning();
    }

    @Before
    public void reset() {
        // The server is reset before the install, so each test starts from the same server data
        // and an empty app.
        StandIn.reset();
        Robo.freshInstall();
    }

    /**
     * The meeting's start and the agenda header are both computed in this fixed zone, so the
     * expected "6:00 PM" text does not depend on the JVM's default zone.
     */
    private static final DateTimeZone CHICAGO = DateTimeZone.forID("America/Chicago");

    /** Pages to the day's month when needed and waits for the dot on the day. */
    private static CalendarMonthView waitForDot(Calendar cal, LocalDate day) {
        ViewPager pager = (ViewPager) cal.findViewById(R.id.pager);
        // The pager is assumed to open on the current month, so it turns one page only when the
        // day falls in a later month; for example, today on the 30th plus two days lands in next
        // month.
        if (!day.withDayOfMonth(1).equals(LocalDate.now().withDayOfMonth(1))) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
        // A one-element array lets the lambda below store the view it finds, because a lambda can
        // only capture effectively final locals.
        CalendarMonthView[] month = new CalendarMonthView[1];
        Robo.waitUntil("the dot on " + day, () -> {
            // Every child page is scanned, because the pager keeps neighbouring months as children
            // too; matching is by month of year only, and the last matching child wins.
            for (int i = 0; i < pager.getChildCount(); i++) {
                CalendarMonthView v = (CalendarMonthView) pager.getChildAt(i);
                if (v.getMonth().getMonthOfYear() == day.getMonthOfYear() && v.getTextView(day) != null && v.getTextView(day).showingDot()) {
                    month[0] = v;
                }
            }
            return month[0] != null;
        });
        return month[0];
    }

    @Test
    public void monthPagerDayListAgendaAndMonthLoadingAfterChoosingACalendar() throws Exception {
        Robo.chooseDistrict("bravo.qa.example");
        Robo.nextStarted(Robo.logIn("bravo.parent", "parent-02"));
        // Stored before: an event this month that the server no longer lists.
        String today = LocalDate.now() + " 10:00:00";
        // Its calendarID 221 is the same ID used in key(), and its ID "gone" is what the agenda
        // check below expects to be absent.
        DatabaseUtil.createOrUpdate(CalendarEvent.fromJSON(new JSONObject().put("eventInstanceID", "gone").put("calendarID", 221)
                .put("startDateTime", today).put("endDateTime", today).put("summary", "Cancelled")));
        Calendar cal = Robo.follow(CalendarScreens.openFromHome("Calendar"));
        // No calendar is selected yet, so the month's empty text shows no_calendars.
        assertEquals(cal.getString(R.string.no_calendars), ((TextView) cal.findViewById(R.id.monthEmptyTextView)).getText().toString());

        CalendarScreens.selectCalendars(cal, "Bravo District Calendar");
        // The board meeting is two days on at 6 PM in the district's zone.
        DateTime start = LocalDate.now(CHICAGO).plusDays(2).toDateTime(new LocalTime(18, 0), CHICAGO);
        // Deriving the day from the Chicago start keeps the dot, the day list and the header on
        // the same calendar date.
        LocalDate day = start.toLocalDate();
        waitForDot(cal, day).getTextView(day).performClick();
        RecyclerView dayList = (RecyclerView) cal.findViewById(R.id.day_events);
        // The wait is for exactly one row: the meeting, with no leftover stored event on that day.
        Robo.waitUntil("the day's list", () -> dayList.getAdapter() != null && dayList.getAdapter().getItemCount() == 1);
        assertEquals("Bravo board meeting 6:00 PM - 7:00 PM", CalendarScreens.rows(dayList).get(0));
        Robo.screenshot(cal, "calendar_month");

        // The first load takes months -3..+1 and drops what the server no longer lists.
        SharedPreferences stamps = PLUtil.getUpdatedTimes();
        // This is the first day of the month three months back; offsets 0 to 4 cover months -3 to
        // +1, and offset 5 is the next month, which must not be stored yet.
        LocalDate first = LocalDate.now().withDayOfMonth(1).minusMonths(3);
        for (int i = 0; i < 5; i++) {
            assertTrue("month " + i, stamps.contains(key(first.plusMonths(i))));
        }
        assertFalse(stamps.contains(key(first.plusMonths(5))));
        RecyclerView all = (RecyclerView) cal.findViewById(R.id.all_events);
        // indexOf returns -1 when no row contains the text, so the stored event was dropped by the
        // load.
        assertEquals(-1, CalendarScreens.indexOf(all, "gone"));

        // Agenda: today's highlighted header first, the event under its local time (grouped by time).
        cal.onOptionsItemSelected(new RoboMenuItem(R.id.ab_switch));
        List<String> rows = CalendarScreens.rows(all);
        assertEquals(Calendar.CalendarEventRowType.HEADER_TODAY.ordinal(), all.getAdapter().getItemViewType(0));
        // The header has a full day and month name, the day, the year and a 12-hour time, and the
        // meeting's row must come straight after it.
        String header = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy h:mm a").withZone(CHICAGO).print(start);
        assertEquals("Bravo board meeting 6:00 PM - 7:00 PM", rows.get(rows.indexOf(header) + 1));
        Robo.screenshot(cal, "calendar_agenda");

        // Scrolling the agenda to its end loads the further months up to all sixteen.
        CalendarScreens.waitUntilLoaded(cal);
        // Offset 15 from three months back is twelve months ahead, the last of the sixteen months.
        assertTrue(stamps.contains(key(first.plusMonths(15))));
    }

    private static String key(LocalDate month) {
        // The month number is Joda's 1-based value without padding, so March of year Y gives
        // "calendar-221-Y-3".
        return "calendar-221-" + month.getYear() + "-" + month.getMonthOfYear();
    }
}
