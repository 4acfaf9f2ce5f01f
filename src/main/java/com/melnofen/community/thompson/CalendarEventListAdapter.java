/*
 * Turns a map of days to calendar events into a flat list of header, event and loading rows for a
 * RecyclerView, and binds each row to its layout. A caller fills eventMap, sets the flags, then
 * calls update(). update() rebuilds the inherited rows list, records where today's header sits,
 * notifies the view and scrolls. onCreateViewHolder picks a layout by row type, and
 * onBindViewHolder fills it with a date or date-time for header rows and a CalendarEvent for event
 * rows. When groupByTime is on, the events of each day are split under one header per start time.
 */
package com.melnofen.community.thompson;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.ListRecyclerView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class CalendarEventListAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<Calendar.CalendarEventRowType>, Calendar.CalendarEventViewHolder> {

    /**
     * Used by onBindViewHolder to build each event's time string.
     */
    private Context context;

    /** Populate this map with events */
    public Map<LocalDate, List<CalendarEvent>> eventMap;

    /**
     * Notified from onBindViewHolder for every row as it is bound, with the row's position and the
     * current total row count.
     */
    public interface CalendarScrollObserver {
        void calendarEventListWillDisplayItem(CalendarEventListAdapter adapter, int position, int total);
    }
    public CalendarScrollObserver scrollObserver;
    /**
     * When set, update() reads the first visible position from it and scrolls it afterwards; when
     * null, update() does no scrolling.
     */
    public ListRecyclerView listView;

    /**
     * One-shot flag: when true, the next update() keeps the first visible row position instead of
     * jumping to today's header, and update() then clears it.
     */
    public boolean restoreScrollPosition;

    /** When true, a loading row is appended after the events */
    public boolean loading;

    /** Index of today's header row */
    public int todaysIndex = -1;

    /** Group events by identical times */
    public boolean groupByTime = SettingsManager.getBoolean(SettingsManager.Setting.GroupEventsByTime, false);


    /**
     * groupByTime is read from settings once, when the adapter is built, so a later change of the
     * setting takes effect only if the field is reassigned before update().
     */
    public CalendarEventListAdapter(Context context) {
        this.context = context;
    }


    @Override
    public Calendar.CalendarEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is used as an ordinal of CalendarEventRowType, so it must follow the order
        // of that enum's constants.
        Calendar.CalendarEventRowType rowType = Calendar.CalendarEventRowType.values()[viewType];
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;

        switch (rowType) {
            case HEADER:
                v = inflater.inflate(R.layout.new_list_header, parent, false);
                break;
            case HEADER_TODAY:
                v = inflater.inflate(R.layout.new_list_header_highlighted, parent, false);
                break;
            case LOADING:
                v = inflater.inflate(R.layout.list_row_loading, parent, false);
                break;
            case EVENT:
                v = inflater.inflate(R.layout.event_row, parent, false);
                break;
            default:
                // A row type with no layout here yields no holder.
                return null;
        }

        return new Calendar.CalendarEventViewHolder(v, rowType, this);
    }


    @Override
    public void onBindViewHolder(Calendar.CalendarEventViewHolder holder, int position) {
        if (scrollObserver != null) scrollObserver.calendarEventListWillDisplayItem(this, position, getItemCount());

        RecyclerViewRow<Calendar.CalendarEventRowType> r = getRow(position);

        switch (r.type) {
            case HEADER:
            case HEADER_TODAY:
                // Day headers carry a LocalDate and show only the date, placed at the start of
                // that day in the login org's time zone; time headers from grouped mode carry a
                // DateTime and also show the hour and minute.
                if (r.data instanceof LocalDate) {
                    LocalDate day = (LocalDate) r.data;
                    holder.header.setText(DateUtil.formatDateTime(day.toDateTimeAtStartOfDay(PLUtil.getLoginOrgTimezone()), "EEEE, MMMM d, yyyy"));
                }
                else {
                    DateTime day = (DateTime) r.data;
                    holder.header.setText(DateUtil.formatDateTime(day, "EEEE, MMMM d, yyyy h:mm a"));
                }
                break;

            case EVENT:
                CalendarEvent event = (CalendarEvent) r.data;
                // MULTIPLY tints the circle drawable with the event's calendar color.
                holder.circle.getDrawable().setColorFilter(event.getCalendarColor(), PorterDuff.Mode.MULTIPLY);
                holder.time.setText(Calendar.getEventDateString(context, event));
                holder.summary.setText(event.getSummary());
                break;
        }
    }


    /**
     * Rebuilds every row from eventMap, which must be non-null. Entries are expected in ascending
     * date order, as a TreeMap gives, because today's header is inserted before the first later
     * date found.
     */
    public void update() {
        int restorePosition = -1;

        if (restoreScrollPosition && listView != null) {
            // Captured before rows are cleared, because the old positions no longer apply once the
            // rows are rebuilt.
            restorePosition = listView.findFirstVisibleItemPosition();
        }

        rows.clear();

        Set<Map.Entry<LocalDate, List<CalendarEvent>>> entries = eventMap.entrySet();
        // todaysIndex also marks whether today has been placed yet, so it is reset before the
        // loop.
        todaysIndex = -1;

        LocalDate now = LocalDate.now();

            for (Map.Entry<LocalDate, List<CalendarEvent>> entry : entries) {
                LocalDate curDate = entry.getKey();

                // When today has events, todaysIndex points at the next row added for it, which is
                // a plain header rather than a today header.
                if (curDate.isEqual(now)) {
                    // today is already in the map
                    todaysIndex = getItemCount();

                } else if (todaysIndex == -1 && curDate.compareTo(now) == 1) {
                    // find and add todays header row if it's not already in the map
                    todaysIndex = getItemCount();
                    // With only yesterday and tomorrow in the map, the rows become yesterday's
                    // header and events, then today's header, then tomorrow's header and events.
                    rows.add(Calendar.CalendarEventRow.todayHeaderRow(now));
                }

                if (groupByTime) {
                    // group events by identical times
                    TreeMap<DateTime, List<CalendarEvent>> map = new TreeMap<>();

                    for (CalendarEvent cv : entry.getValue()) {
                        // The hour and minute are taken in the org time zone and placed on curDate
                        // in that zone, the one the header is formatted in, so events at the same
                        // local time share one header.
                        DateTime start = cv.getStart().withZone(PLUtil.getLoginOrgTimezone());
                        DateTime key;
                        // All-day events are keyed at midnight, so they share a group with events
                        // starting at 00:00.
                        if (cv.isAllDay()) {
                            key = curDate.toDateTimeAtStartOfDay(PLUtil.getLoginOrgTimezone());
                        } else {
                            // The key uses the map's date rather than the event's own start date
                            // and drops seconds. Events starting at 9:30:00 and 9:30:45 share one
                            // header, and an event at 14:00 gets a later header because TreeMap
                            // orders keys by instant.
                            key = new DateTime(curDate.getYear(), curDate.getMonthOfYear(), curDate.getDayOfMonth(), start.getHourOfDay(), start.getMinuteOfHour(), PLUtil.getLoginOrgTimezone());
                        }

                        List<CalendarEvent> events = map.get(key);
                        if (events == null) {
                            events = new ArrayList<>();
                            map.put(key, events);
                        }
                        events.add(cv);
                    }

                    // put rows in order (sorted by time)
                    for (Map.Entry<DateTime, List<CalendarEvent>> e : map.entrySet()) {
                        rows.add(Calendar.CalendarEventRow.headerRow(e.getKey()));
                        for (CalendarEvent cv: e.getValue()) {
                            rows.add(Calendar.CalendarEventRow.eventRow(cv));
                        }
                    }
                }

                else {
                    // don't group by time, add list of events
                    rows.add(Calendar.CalendarEventRow.headerRow(curDate));
                    for (CalendarEvent cv : entry.getValue()) {
                        rows.add(Calendar.CalendarEventRow.eventRow(cv));
                    }
                }
            }

            // add todays header row if it's not already in the map
            if (todaysIndex == -1 && entries.size() > 0) {
                todaysIndex = getItemCount();
                rows.add(Calendar.CalendarEventRow.todayHeaderRow(now));
            }

            // The loading row is likewise added only when there are events.
            if (entries.size() > 0 && loading) {
                rows.add(Calendar.CalendarEventRow.loadingRow());
            }

            // Without a restore request the list jumps to today's header; todaysIndex stays -1
            // only when there are no rows.
            if (!restoreScrollPosition) {
                restorePosition = todaysIndex;
            }
            restoreScrollPosition = false;

            // Notified before scrolling so the list knows the new row count.
            notifyDataSetChanged();
            if (listView != null) listView.scrollToPosition(restorePosition);
    }

}
