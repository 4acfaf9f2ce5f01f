/*
 * Shows a help list of standards-based grade ratings grouped under headers. onCreate attaches an
 * empty RatingsAdapter and starts LoadRatingsTask. The task fetches the ratings JSON off the UI
 * thread and flattens each group into a header row followed by one item row per rating, then
 * passes the list to the adapter. RatingsViewHolder inflates a different layout for each row type
 * and keeps only the views that type uses.
 */
package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandardsBasedGradesHelpActivity extends PLRecyclerViewActivity {
	/**
	 * Kept so onDestroy can cancel a fetch that is still in flight.
	 */
	private LoadRatingsTask mLoadRatingsTask;
	private RatingsAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.grades_help_title);

		mAdapter = new RatingsAdapter();
		listView.setAdapter(mAdapter);

		mLoadRatingsTask = new LoadRatingsTask();
		PLUtil.executePooledAsyncTask(mLoadRatingsTask);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A cancelled AsyncTask skips onPostExecute, so a late result cannot touch the views or
		// adapter of a destroyed activity.
		if (PLUtil.asyncTaskIsRunning(mLoadRatingsTask)) {
			mLoadRatingsTask.cancel(true);
		}
	}

	@Override
	public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder holder, int position, long id) {
		// no op
	}

	private class LoadRatingsTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Blocks this background thread until the request finishes; a null result is handled
			// in onPostExecute by skipping row building.
			return Api.StandardsGradesRatingsGet(new VolleyFuture<>()).getOrNull();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);

			if (result != null) {
				List<HeaderItemRow<JSONObject>>rows = new ArrayList<>();

				try {
					// Expected shape is {"groups":[{"name":...,"ratings":[{...}]}]}; two groups
					// with two and three ratings give seven rows: header, 2 items, header, 3
					// items.
					JSONArray groups = result.getJSONArray("groups");
					for (int i = 0; i < groups.length(); i++) {
						JSONObject group = groups.getJSONObject(i);
						String groupName = group.getString("name");

						rows.add(HeaderItemRow.<JSONObject>headerRow(groupName));

						JSONArray ratings = group.getJSONArray("ratings");
						for (int j = 0; j < ratings.length(); j++) {
							JSONObject rating = ratings.getJSONObject(j);
							rows.add(HeaderItemRow.itemRow(rating));
						}
					}
				} catch (JSONException e) {
					PLLog.error("Error reading in standards ratings help", e);
				}

				// Runs even after a JSONException, so the rows parsed before the malformed entry
				// are still shown.
				mAdapter.setRows(rows);
			}

			// Reached for both null and parsed results, so the loading indicator is hidden once
			// the fetch completes.
			showLoading(false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showLoading(true);
		}
	}

	private class RatingsAdapter extends PLRecyclerViewAdapter<HeaderItemRow<JSONObject>, RatingsViewHolder> {

		@Override
		public void onBindViewHolder(RatingsViewHolder holder, int position) {
			HeaderItemRow<JSONObject> row = getRow(position);

			// A holder has only the views for its own row type set, so the view type chosen for a
			// position must match this row's type or these fields are null.
			switch (row.type) {
				case HEADER:
					holder.headerTextView.setText(row.getHeader());
					break;

				case ITEM:
					JSONObject item = row.getItem();
					assert item != null;

					holder.abbreviationTextView.setText(item.optString("abbreviation"));
					PLUtil.setTextViewBackgroundDrawableColor(holder.abbreviationTextView, item.optString("color"));

					holder.labelTextView.setText(item.optString("name"));

					// Descriptions are keyed by language ID and the device language is preferred.
					// With keys "en-US" and "es" and any other device language, the "en-US" text
					// is used; if "en-US" is also absent, optString returns an empty string.
					String description = null;
					JSONObject descriptions = item.optJSONObject("description");
					if (descriptions != null) {
						String langID = PLUtil.getLanguageID();
						if (!descriptions.has(langID)) {
							langID = "en-US";
						}
						description = descriptions.optString(langID);
					}

					// Visibility is set in both branches because holders are recycled and would
					// otherwise keep the previous row's description.
					if (PLUtil.validateString(description)) {
						holder.descriptionTextView.setVisibility(View.VISIBLE);
						holder.descriptionTextView.setText(description);
					} else {
						holder.descriptionTextView.setVisibility(View.GONE);
					}
					break;
			}
		}

		@Override
		public RatingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RatingsViewHolder vh = null;

			// viewType carries a RowType ordinal, mapped back here to choose the layout.
			HeaderItemRow.RowType rowType = HeaderItemRow.rowTypeFromOrdinal(viewType);
			LayoutInflater mandatoryInflater = LayoutInflater.from(parent.getContext());
			switch (rowType) {
				case HEADER:
					vh = new RatingsViewHolder(mandatoryInflater.inflate(
							R.layout.new_list_header_light, parent, false), rowType);
					break;
				case ITEM:
					vh = new RatingsViewHolder(mandatoryInflater.inflate(
							R.layout.list_row_standards_help, parent, false), rowType);
					break;
			}

			return vh;
		}
	}

	private class RatingsViewHolder extends PLHeaderItemRecyclerViewHolder<HeaderItemRow<JSONObject>> {
		TextView headerTextView;
		TextView abbreviationTextView;
		TextView labelTextView;
		TextView descriptionTextView;

		RatingsViewHolder(View v, HeaderItemRow.RowType rowType) {
			super(v);
			switch (rowType) {
				case HEADER:
					// The header layout's root view is itself the TextView.
					headerTextView = (TextView) v;
					break;
				case ITEM:
					abbreviationTextView = (TextView) v.findViewById(R.id.abbreviation);
					labelTextView = (TextView) v.findViewById(R.id.label);
					descriptionTextView = (TextView) v.findViewById(android.R.id.text1);
					break;
			}
		}

		@Override
		@NonNull
		protected PLRecyclerViewAdapter<HeaderItemRow<JSONObject>, ?> getAdapter() {
			// The base holder reaches its rows through the activity's adapter field, set in
			// onCreate.
			return mAdapter;
		}

		@Override
		protected boolean rowIsHeader(@NonNull HeaderItemRow<JSONObject> row) {
			return row.isHeader();
		}
	}
}
