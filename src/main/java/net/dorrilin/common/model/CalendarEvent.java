/*
 * Holds one event instance from the server, stored in the "CalendarEvent" table under its
 * eventInstanceID and linked to its Cal. updateFromJSON parses the JSON and stores start and end
 * as epoch milliseconds: all-day events are read in UTC and timed events in the login
 * organization's timezone. populateEventMap and the two stream-string helpers reuse that same zone
 * rule, so they must change together with it. getStart and getEnd return the stored instants as
 * UTC DateTimes, which are then grouped by day, turned into an insert intent for the device
 * calendar, or formatted for display. Equality and hashing use only the id, while ordering uses
 * only the start time.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.SettingsManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

@DatabaseTable(tableName = "CalendarEvent")
public class CalendarEvent implements PLFilter.PLFilterable, Comparable<CalendarEvent>, Serializable
{
    // Fields
    @DatabaseField(id = true, columnName = "_id")
    private String id;
    /**
     * Auto-refreshed on read; getCalendarColor reads its color directly.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "calendarID")
    private Cal calendar;
    @DatabaseField
    private boolean allDay;
    @DatabaseField
    private String description;
    /**
     * Epoch milliseconds of the end instant; the zone is not stored, and the day logic treats this
     * end as exclusive.
     */
    @DatabaseField
    private long end;
    @DatabaseField
    private String eventUrl;
    @DatabaseField
    private String location;
    @DatabaseField
    private String rrule;
    @DatabaseField
    private long start;
    @DatabaseField
    private String summary;
    @DatabaseField
    private String accounts;
    @DatabaseField
    private String documents;
    @DatabaseField
    private String notes;

    public CalendarEvent() {}

    @Override
    public String toString() {
        return String.format("<CalendarEvent:%s>", id);
    }

    // JSON
    //////////////////////////////////////////////////////////////////////////////////////////////
    @NonNull
    public static CalendarEvent fromJSON(@NonNull JSONObject jEvent) { return CalendarEvent.fromJSON(jEvent, null); }
    @NonNull
    public static CalendarEvent fromJSON(@NonNull JSONObject jEvent, @Nullable Cal cal) {
        CalendarEvent event = new CalendarEvent();
        event.updateFromJSON(jEvent, cal);
        return event;
    }

    public void updateFromJSON(@NonNull JSONObject event) { updateFromJSON(event, null); }
    public void updateFromJSON(@NonNull JSONObject event, @Nullable Cal cal) {
        // A missing key gives "", and all events with that id would then count as equal.
        this.id = event.optString("eventInstanceID");

        if (cal == null) {
            this.calendar = DatabaseUtil.queryForId(Cal.class, event.optInt("calendarID"));

            // If for some reason we don't have this calendar, add a dummy one
            if (this.calendar == null) {
                // Placeholder holding only the id, so the foreign key points at an existing row;
                // it has no name or organization until calendar JSON with that id updates it.
                this.calendar = new Cal();
                this.calendar.setId(event.optInt("calendarID"));
                DatabaseUtil.create(this.calendar);
            }
        } else {
            this.calendar = cal;
        }

        // Must be read before the dates, because it chooses the parsing zone.
        this.allDay = event.optBoolean("allDay");

        DateTime startDT;
        DateTime endDT;
        // An IllegalArgumentException from either call sends both dates to the fallback, so start
        // and end are always parsed the same way.
        try {
            // All day events are parsed in UTC, others in the organization's timezone
            DateTimeZone tz = this.allDay ? DateTimeZone.UTC : PLUtil.getLoginOrgTimezone();
            startDT = DateUtil.parseDateTime(event.optString("startDateTime"), tz);
            endDT = DateUtil.parseDateTime(event.optString("endDateTime"), tz);
        } catch (IllegalArgumentException ignored) {
            // If that fails, attempt to parse a simple datetime
            startDT = DateUtil.parseDateTime(event.optString("startDateTime"), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);
            endDT = DateUtil.parseDateTime(event.optString("endDateTime"), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);

            // All day events not at midnight are shifted to the organization's date in UTC
            if (this.allDay && startDT.getHourOfDay() != 0) {
                // Example, with the organization at UTC-5: a start of 05:00 UTC becomes 00:00
                // local, and withZoneRetainFields keeps that 00:00 on the same date in UTC. An end
                // of 05:00 UTC on the next day becomes 00:00 UTC, and the minus one second moves
                // it to 23:59:59 of the last day. Only the start's hour decides whether both
                // shifts happen.
                startDT = startDT.withZone(PLUtil.getLoginOrgTimezone()).withZoneRetainFields(DateTimeZone.UTC);
                endDT = endDT.withZone(PLUtil.getLoginOrgTimezone()).withZoneRetainFields(DateTimeZone.UTC).minusSeconds(1);
            }
        }

        // Only the instant is kept, so the zone chosen above matters only for how the wall-clock
        // text was read.
        this.start = startDT.getMillis();
        this.end = endDT.getMillis();
        // optString gives "" for missing keys, so these text fields are not null after parsing.
        this.summary = event.optString("summary");
        this.description = event.optString("description");
        this.location = event.optString("location");
        this.rrule = event.optString("rrule");
        this.accounts = event.optString("accounts");
        this.documents = event.optString("documents");
        this.eventUrl = event.optString("eventUrl");
    }

    public int getCalendarColor() { return calendar.getColor(); }

    /**
     * Adds the event to every day from its start day to its end day, inclusive. The do-while
     * guarantees at least the start day even when end precedes start. An end at exactly midnight
     * is exclusive and does not add that day. Duplicates are skipped through equals, which compares only id.
     */
    public void populateEventMap(Map<LocalDate, List<CalendarEvent>> eventsMap)
    {
        // Same zone rule as parsing, so an all-day event's UTC midnight stays on its own date.
        DateTimeZone zone = this.isAllDay() ? DateTimeZone.UTC : PLUtil.getLoginOrgTimezone();

        // Want times to be at 00:00:00 for parsing of days
        DateTime iter = getStart().withZone(zone).withTimeAtStartOfDay();
        // Subtracting 1 ms makes the end exclusive. Example: a timed event from 22:00 to 02:00 the
        // next day gives start day 1 and end day 2, so both days are added; a 09:00 to 10:00 event
        // adds only its own day.
        DateTime end = getEnd().withZone(zone).minusMillis(1).withTimeAtStartOfDay();

        // Iterate from start day to end day
        do
        {
            // Get calendar day
            LocalDate day = new LocalDate(iter.getYear(), iter.getMonthOfYear(), iter.getDayOfMonth());

            // Add as appropriate
            if (eventsMap.containsKey(day))
            {
                // contains relies on equals, which compares only the id.
                if (!eventsMap.get(day).contains(this))
                    eventsMap.get(day).add(this);
            }
            else
            {
                eventsMap.put(day, new ArrayList<CalendarEvent>());
                eventsMap.get(day).add(this);
            }

            // Advance iterator
            iter = iter.plusDays(1);
        } while(!iter.isAfter(end));
    }

    /**
     * Builds an intent that opens the device calendar app's new-event screen already filled in;
     * nothing is inserted until the user saves.
     */
    public Intent getAddToDeviceIntent()
    {
        // Get start and end time
        DateTime startDT = getStart().withZone(DateTimeZone.UTC);
        DateTime endDT = getEnd().withZone(DateTimeZone.UTC);

        // Get times in milliseconds
        long start;
        long end;

        // All day events are a special case
        if (isAllDay())
        {
            // Set to midnight UTC
            startDT = startDT.withTimeAtStartOfDay();
            // Example: a one-day event stored from day 1 00:00 to day 2 00:00 gives start and end
            // both day 1, so the end stays equal to the start. A two-day event ending at day 3
            // 00:00 gives day 2, which differs from the start, so it becomes day 3 00:00, an
            // exclusive end.
            endDT = endDT.minusSeconds(1).withTimeAtStartOfDay();

            // If it is a multi-day event, then add a day to endDT
            if (!startDT.isEqual(endDT)) endDT = endDT.plusDays(1);

            // We want the same date but now in the local timezone
            startDT = startDT.withZoneRetainFields(DateTimeZone.getDefault());
            endDT = endDT.withZoneRetainFields(DateTimeZone.getDefault());

            // No need to convert to UTC, we want local timezone at midnight (for insertion into calendar app)
            start = startDT.getMillis();
            end = endDT.getMillis();
        }
        else
        {
            // Timed events pass their instants unchanged; the zone sent below only affects how
            // they are shown.
            start = startDT.getMillis();
            end = endDT.getMillis();
        }

        // Get organization timezone
        DateTimeZone timezone = DateUtil.getLoginOrgTimezone();

        // Create calendar event intent
        Intent intent;
        // From Ice Cream Sandwich on, the CalendarContract insert contract is used; older releases
        // get ACTION_EDIT on the event item type with literal extra names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            intent = new Intent(Intent.ACTION_INSERT);
            intent.setData(CalendarContract.Events.CONTENT_URI);
            intent.putExtra(CalendarContract.Events.ALL_DAY, isAllDay());
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
            intent.putExtra(CalendarContract.Events.TITLE, getSummary());
            intent.putExtra(CalendarContract.Events.DESCRIPTION, getDescription());
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, getLocation());
            intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, timezone.getID());
            // The rule is added only when PLUtil.validateString accepts it.
            if (PLUtil.validateString(this.rrule)) {
                intent.putExtra(CalendarContract.Events.RRULE, this.rrule);
            }
        }
        else
        {
            intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra("title", summary);
            intent.putExtra("description", description);
            intent.putExtra("beginTime", start);
            intent.putExtra("endTime", end);
            intent.putExtra("allDay", allDay);
            intent.putExtra("eventLocation", location);
            intent.putExtra("eventTimezone", timezone.getID());
            if (PLUtil.validateString(this.rrule)) {
                intent.putExtra("rrule", this.rrule);
            }
        }

        return intent;
    }

    /* Getters & Setters */
    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public Cal getCalendar() {
        return calendar;
    }

    public void setCalendar(Cal calendar) {
        this.calendar = calendar;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DateTime getEnd() {
        // The stored millis are wrapped in UTC; callers switch to the zone they need.
        return new DateTime(end, DateTimeZone.UTC);
    }

    public void setEventUrl(String eventUrl) { this.eventUrl = eventUrl; }
    public String getEventUrl() { return this.eventUrl; }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public DateTime getStart() {
        return new DateTime(start, DateTimeZone.UTC);
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getAccounts() { return accounts; }

    public String getDocuments() { return documents; }

    /* PLFilter.PLFilterable */

    @Override
    public String getFilterString() {
        return summary;
    }

    /* Comparable */

    @Override
    public int compareTo(@NonNull CalendarEvent another)
    {
        // Orders by start only, so two different events with the same start compare as 0, which
        // does not match equals.
        return getStart().compareTo(another.getStart());
    }

    /* hashCode */

    @Override
    public int hashCode()
    {
        // Uses the id alone, matching equals.
        return id.hashCode();
    }

    /* equals */

    @Override
    public boolean equals(Object other)
    {
        return other instanceof CalendarEvent && this.id.equals(((CalendarEvent) other).id);
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    // My Events
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public static Set<String> getMyEvents()
    {
        // The whole set is read from and written to settings at once; setMyEvents replaces it
        // entirely.
        return SettingsManager.getStringSet(SettingsManager.Setting.MyEvents);
    }

    public static void setMyEvents(Set<String> myEvents)
    {
        SettingsManager.setStringSet(SettingsManager.Setting.MyEvents, myEvents);
    }

    public static String getStreamDateString(Context context, DateTime start, DateTime end, boolean allDay)
    {
        // Get timezone
        DateTimeZone tz = allDay ? DateTimeZone.UTC : PLUtil.getLoginOrgTimezone();

        // Build string
        String string;
        // One minute is taken off the end so that an end at midnight counts as the previous day.
        // Example: an all-day event from 00:00 to 00:00 the next day shows as a single date.
        if (DateUtil.isSameDate(start, end.minusMinutes(1), tz))
        {
            string = DateUtil.formatDateTime(start, "EEEE, MMMM d, yyyy", tz);
        }
        else if (allDay)
        {
            DateTimeFormatter format = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy").withZone(tz);
            // Two full dates joined by the time_range string resource.
            string = context.getString(R.string.time_range, DateUtil.formatDateTime(start, format), DateUtil.formatDateTime(end, format));
        }
        else
        {
            DateTimeFormatter format = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a").withZone(tz);
            // A timed event spanning days shows a date and time on both sides.
            string = context.getString(R.string.time_range, DateUtil.formatDateTime(start, format), DateUtil.formatDateTime(end, format));
        }

        return string;
    }

    public static String getStreamTimeString(Context context, DateTime start, DateTime end, boolean allDay)
    {
        // Get timezone
        DateTimeZone tz = allDay ? DateTimeZone.UTC : PLUtil.getLoginOrgTimezone();

        // Build string
        String string;
        // Same midnight-end rule as getStreamDateString.
        if (DateUtil.isSameDate(start, end.minusMinutes(1), tz))
        {
            if (allDay)
            {
                string = context.getString(R.string.all_day);
            }
            else
            {
                DateTimeFormatter format = DateTimeFormat.forPattern("h:mm a").withZone(tz);
                // A zero-length event shows one time instead of a range.
                if (start.getMillis() == end.getMillis())
                    string = DateUtil.formatDateTime(start, format);
                else
                    string = context.getString(R.string.time_range, DateUtil.formatDateTime(start, format), DateUtil.formatDateTime(end, format));
            }
        }
        else if (allDay)
        {
            // All-day events spanning several days still show the all_day text; their dates come
            // from getStreamDateString.
            string = context.getString(R.string.all_day);
        }
        else
        {
            DateTimeFormatter format = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy").withZone(tz);
            // Timed events spanning several days show their dates without times.
            string = context.getString(R.string.time_range, DateUtil.formatDateTime(start, format), DateUtil.formatDateTime(end, format));
        }

        return string;
    }
}
