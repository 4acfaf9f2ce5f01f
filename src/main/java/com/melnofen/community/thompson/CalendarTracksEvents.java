/*
 * Shows the events of one calendar track, given by the trackID intent extra, in a list grouped by
 * day. LoadEvents runs on a background thread inside a database transaction and takes the track's
 * JSON either fresh from the API or from the settings cache. It saves each calendar and event to
 * the database, groups the events into a date-ordered map and builds a CalendarEventListAdapter
 * from it. onPostExecute installs that adapter or shows an error, and showLoading switches the
 * ViewFlipper between list, loading and empty views. Tapping an event row opens its detail screen.
 */
package com.melnofen.community.thompson;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.j256.ormlite.dao.Dao;

import hugo.weaving.DebugLog;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarTracksEvents extends PLActivity implements OnRecyclerViewItemSelectedListener {
    @Override
    protected String getAnalyticsViewTitle() { return "Tracks - Events"; }

    private ListRecyclerView recyclerView;
    private ViewFlipper viewFlipper;

    /**
     * Defaults to -1 when the intent has no trackID; it keys the API request, the cached JSON and
     * the staleness check.
     */
    private int trackID;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_list);
        TextView emptyText = (TextView) findViewById(android.R.id.empty);
        viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        recyclerView = (ListRecyclerView) findViewById(android.R.id.list);
        recyclerView.setOnItemSelectedListener(this);

        trackID = getIntent().getIntExtra("trackID", -1);

        emptyText.setText(getString(R.string.No_events));

        // The load starts as soon as the views are set up, and the task is registered through
        // addTask.
        addTask(new LoadEvents().execute());
    }


    @Override
    public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long itemID) {
        CalendarEventListAdapter adapter = (CalendarEventListAdapter) recyclerView.getAdapter();
        RecyclerViewRow<Calendar.CalendarEventRowType> r = adapter.getRow(position);

        // Header and loading rows share the list but open nothing.
        if (r.type == Calendar.CalendarEventRowType.EVENT) {
            Intent intent = new Intent(this, CalendarEventDetail.class);
            intent.putExtra("eventID", ((CalendarEvent)r.data).getId());
            startActivity(intent);
        }
    }


    @Override
    public void showLoading(boolean show) {
        // ViewFlipper children: 0 is the list, 1 the loading view and 2 the empty text.
        if (show) {
            viewFlipper.setDisplayedChild(1);
        } else {
            // The empty view needs an installed adapter with no rows; after a failed load there is
            // no adapter, so the list child stays shown behind the error.
            if (recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() == 0) {
                viewFlipper.setDisplayedChild(2);
            } else {
                viewFlipper.setDisplayedChild(0);
            }
        }
    }


    private class LoadEvents extends AsyncTask<Integer, List, CalendarEventListAdapter> {

        @Override
        @DebugLog
        protected CalendarEventListAdapter doInBackground(final Integer... params) {
            return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<CalendarEventListAdapter>() {
                                    @Nullable
                                    @Override
                                    public CalendarEventListAdapter databaseTransaction(@NonNull Data db) throws SQLException {
                                        final CalendarEventListAdapter adapter;

                                        // load json
                                        JSONObject jsonObject = null;
                                        // The network is used only when the cached copy is stale;
                                        // request.get() blocks until the response arrives, which
                                        // is why this runs in doInBackground.
                                        if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDAR_TRACKS_EVENTS, trackID)) {
                                            final ApiJsonObjectRequest request = Api.CalendarTracksEventsGet(trackID, new VolleyFuture<JSONObject>());
                                            try {
                                                jsonObject = request.get();
                                                // The fresh JSON is cached and the timestamp set
                                                // only after a successful response, so a failed
                                                // fetch leaves the resource stale and the next load
                                                // tries again.
                                                SettingsManager.setJsonObjectV(SettingsManager.Setting.TracksEventsV, trackID, jsonObject);
                                                PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDAR_TRACKS_EVENTS, trackID);
                                            } catch (InterruptedException | ExecutionException e) {
                                                // An interrupted or failed request ends the load
                                                // with null, which onPostExecute shows as an error.
                                                return null;
                                            }
                                        } else {
                                            jsonObject = SettingsManager.getJsonObjectV(SettingsManager.Setting.TracksEventsV, trackID);
                                        }

                                        if (jsonObject == null) {
                                            return null;
                                        }

                                        JSONObject jCalendars = jsonObject.optJSONObject("calendars");
                                        JSONArray jEvents = jsonObject.optJSONArray("calendarEvents");
                                        // Both keys are required: calendars is an object keyed by
                                        // calendar ID, and calendarEvents is an array of events.
                                        if (jCalendars == null || jEvents == null) {
                                            return null;
                                        }

                                        Dao<Cal, Integer> calIntegerDao = db.getCalendars();

                                        String calID;
                                        // Caches calendars by ID for this load, so each calendar
                                        // goes through insertOrUpdate once even when many events
                                        // share it.
                                        Map<String, Cal> calendarMap = new HashMap<>();

                                        adapter = new CalendarEventListAdapter(CalendarTracksEvents.this);

                                        // events grouped by day, shared with the adapter
                                        TreeMap<LocalDate, List<CalendarEvent>> eventMap = new TreeMap<>();
                                        // A TreeMap keeps the days in ascending order, which
                                        // update() relies on to place today's header.
                                        adapter.eventMap = eventMap;

                                        for (int i = 0; i < jEvents.length(); i++) {
                                            JSONObject jEvent = jEvents.optJSONObject(i);

                                            // Array entries that are not objects are skipped.
                                            if (jEvent != null) {
                                                // find the calendar for this event from the json map
                                                calID = jEvent.optString("calendarID");
                                                Cal cal = calendarMap.get(calID);
                                                if (cal == null) {
                                                    JSONObject jCal = jCalendars.optJSONObject(calID);
                                                    cal = Cal.insertOrUpdate(jCal, calIntegerDao);
                                                    calendarMap.put(calID, cal);
                                                }

                                                CalendarEvent event = CalendarEvent.fromJSON(jEvent, cal);
                                                // Each event is saved to the database before it is
                                                // added to the day map, all inside the same
                                                // transaction.
                                                db.getEvents().createOrUpdate(event);
                                                event.populateEventMap(eventMap);
                                            }
                                        }

                                        // Rows are built here on the background thread; the
                                        // adapter has no listView, so update() does no scrolling.
                                        adapter.update();

                                        return adapter;
                                    }
                                }
            );
        }


        @Override
        protected void onPostExecute(CalendarEventListAdapter adapter) {
            if (adapter == null) {
                showError(getString(R.string.error_occurred));
            } else {
                recyclerView.setAdapter(adapter);
            }

            // Called on both paths so the loading view is always replaced.
            showLoading(false);
        }
    }
}
