/*
 * Shows the calendar tracks stored as a JSON array in settings as a two-line list, and opens the
 * event list for a track when one is tapped. onCreate copies each array element into a list that
 * the private adapter both displays and returns from getItem. onItemSelected therefore reads the
 * same object that was shown at that position.
 */
package com.melnofen.community.thompson;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarTracks extends PLRecyclerViewActivity {

    @Override
    protected String getAnalyticsViewTitle() { return "Tracks"; }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setEmptyText(getString(R.string.No_calendar_tracks_found));

        // populate adapter from SettingsManager JSON
        List<JSONObject> rows = new ArrayList<>();
        // A missing setting leaves the list empty, so the empty text is shown.
        JSONArray calendarTracks = SettingsManager.getJsonArray(SettingsManager.Setting.CalendarTracks);

        if (calendarTracks != null) {
            for (int i = 0; i < calendarTracks.length(); i++) {
                JSONObject jsonObject = calendarTracks.optJSONObject(i);
                rows.add(jsonObject);
            }
        }

        setAdapter(new TracksListAdapter(rows));

        // The data is read synchronously from settings, so the loading state is cleared right
        // away.
        showLoading(false);
    }


    @Override
    public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long itemID) {
        JSONObject jsonObject = ((TracksListAdapter) getAdapter()).getItem(position);

        Intent intent = new Intent(CalendarTracks.this, CalendarTracksEvents.class);
        // CalendarTracksEvents reads trackID; optInt gives 0 when the track has no id.
        intent.putExtra("title", jsonObject.optString("name"));
        intent.putExtra("trackID", jsonObject.optInt("id"));
        startActivity(intent);
    }


    private class TracksListAdapter extends RecyclerView.Adapter<TrackViewHolder> {

        List<JSONObject> rows;

        public TracksListAdapter(List<JSONObject> rows) {
            this.rows = rows;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        public JSONObject getItem(int position) {
            return rows.get(position);
        }

        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_twoline_rightdetail, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackViewHolder holder, int position) {
            JSONObject jsonObject = rows.get(position);
            holder.line1.setText(jsonObject.optString("name"));
            // eventCount is read as a string and inserted into the events placeholder text.
            holder.line2.setText(getString(R.string.events_placeholder, jsonObject.optString("eventCount")));
        }
    }



    private static class TrackViewHolder extends PLRecyclerViewHolder {
        TextView line1;
        TextView line2;


        public TrackViewHolder(View itemView) {
            super(itemView);
            // The row layout is expected to hold TextViews with the platform's text1 and text2
            // ids.
            line1 = (TextView) itemView.findViewById(android.R.id.text1);
            line2 = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }
}
