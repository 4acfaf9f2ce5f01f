/*
 * Flattens standards JSON into a list of rows bound to one shared layout. Each standard becomes a
 * row followed directly by one row per entry in its "subs" array, and only that single level is
 * read. A row counts as a header when its JSON has "subs", and binding styles the label, color bar
 * and abbreviation badge from that flag and the row's color.
 */
package net.dorrilin.common;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandardsGradesAdapter extends PLRecyclerViewAdapter<StandardsGradesRow, StandardsGradesViewHolder> {

	/**
	 * For [{A, subs:[B, C]}, {D}] the rows are A, B, C, D. A JSONException stops the build before
	 * setRows, leaving the previous rows in place.
	 */
	public void buildRows(@NonNull JSONArray standards) {
		List<StandardsGradesRow> rows = new ArrayList<>();

		try {
			for (int i = 0; i < standards.length(); i++) {
				JSONObject parent = standards.getJSONObject(i);

				StandardsGradesRow row = new StandardsGradesRow(parent);
				rows.add(row);

				// subs next
				JSONArray subs = parent.optJSONArray("subs");
				if (subs != null) {
					for (int j = 0; j < subs.length(); j++) {
						JSONObject sub = subs.getJSONObject(j);
						rows.add(new StandardsGradesRow(sub));
					}
				}
			}

			setRows(rows);
		} catch (JSONException e) {
			PLLog.error("Error reading standards grades", e);
		}
	}

	/**
	 * Builds the same rows as the array form for a single standard: the standard, then its subs.
	 */
	public void buildRows(@NonNull JSONObject standards) {
		List<StandardsGradesRow> rows = new ArrayList<>();

		try {
			StandardsGradesRow row = new StandardsGradesRow(standards);
			rows.add(row);

			// subs next
			JSONArray subs = standards.optJSONArray("subs");
			if (subs != null) {
				for (int j = 0; j < subs.length(); j++) {
					JSONObject sub = subs.getJSONObject(j);
					rows.add(new StandardsGradesRow(sub));
				}
			}

			setRows(rows);
		} catch (JSONException e) {
			PLLog.error("Error reading standards grades", e);
		}
	}

	@Override
	public void onBindViewHolder(StandardsGradesViewHolder holder, int position) {
		StandardsGradesRow row = getRow(position);

		holder.labelTextView.setText(row.label);
		if (row.header) {
			// The text appearance is reset on every bind so a recycled holder does not carry a
			// header's large style onto an item row.
			holder.labelTextView.setTextAppearance(PLApplication.getContext(), R.style.TextAppearance_ParentLink_Large);
			holder.labelTextView.setTextColor(PLUtil.getColor(R.color.Gray));
		} else {
			holder.labelTextView.setTextAppearance(PLApplication.getContext(), R.style.TextAppearance_ParentLink_Detail);
		}

		// don't allow multiple lines if we aren't expanded
		holder.labelTextView.setSingleLine(!row.expanded);

		// A row with a color fills the bar with its parsed value, which is 0 if parsing failed. An
		// item without a color gets dark gray, and a header without one hides the bar but keeps
		// its space.
		if (PLUtil.validateString(row.color)) {
			holder.colorView.setBackgroundColor(row.colorInt);
			holder.colorView.setVisibility(View.VISIBLE);
		} else if (!row.header) {
			holder.colorView.setBackgroundColor(PLUtil.getColor(R.color.DarkGray));
			holder.colorView.setVisibility(View.VISIBLE);
		} else {
			holder.colorView.setVisibility(View.INVISIBLE);
		}

		if (PLUtil.validateString(row.abbreviation)) {
			holder.abbreviationTextView.setVisibility(View.VISIBLE);
			holder.abbreviationTextView.setText(row.abbreviation);
			// The badge background takes the raw color string rather than the parsed colorInt.
			PLUtil.setTextViewBackgroundDrawableColor(holder.abbreviationTextView, row.color);
		} else {
			holder.abbreviationTextView.setVisibility(View.GONE);
		}
	}

	@Override
	public StandardsGradesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new StandardsGradesViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_row_standards_grades, parent, false));
	}
}
