package net.dorrilin.common;

import android.view.View;
import android.widget.TextView;

import net.dorrilin.common.widget.PLRecyclerViewHolder;

/**
 * One row of a {@link StandardsGradesAdapter}: the standard's label, its colour bar and its
 * abbreviation badge.
 */
public class StandardsGradesViewHolder extends PLRecyclerViewHolder {
	public final TextView labelTextView;
	public final View colorView;
	public final TextView abbreviationTextView;

	/**
	 * Each view is looked up once here. A row layout lacking one of these ids leaves that field
	 * null.
	 */
	public StandardsGradesViewHolder(View itemView) {
		super(itemView);
		labelTextView = (TextView) itemView.findViewById(R.id.label);
		colorView = itemView.findViewById(R.id.color);
		abbreviationTextView = (TextView) itemView.findViewById(R.id.abbreviation);
	}
}
