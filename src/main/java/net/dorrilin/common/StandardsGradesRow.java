package net.dorrilin.common;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * One display row for a standard or sub-standard; only expanded changes after construction.
 */
public class StandardsGradesRow {
	final boolean header;
	final String label;
	final String color;
	final String abbreviation;
	@ColorInt
	final int colorInt;
	boolean expanded = false;

	StandardsGradesRow(@NonNull JSONObject row) {
		// headers always have subs
		header = row.has("subs");
		label = row.optString("label", "");
		color = row.optString("color", "");
		abbreviation = row.optString("abbreviation", "");

		if (PLUtil.validateString(color)) {
			// A color string that Color.parseColor cannot read throws IllegalArgumentException,
			// which falls back to 0 here.
			int parsed;
			try {
				parsed = Color.parseColor(color);
			} catch (IllegalArgumentException e) {
				parsed = 0;
			}
			colorInt = parsed;
		} else {
			colorInt = 0;
		}
	}

	void toggleExpanded() {
		expanded = !expanded;
	}
}
