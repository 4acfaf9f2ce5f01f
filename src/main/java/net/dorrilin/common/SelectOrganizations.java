/*
 * Lets the user pick one or more organizations from a grouped, checkable list and returns the
 * picked IDs as the activity result. onCreate reads options from intent extras, then loads
 * organizations asynchronously under the tag "SelectOrganizations", which onDestroy cancels. The
 * load callback drops organizations outside the optional filter and builds the adapter. The
 * adapter's setup turns organizations into ALL, HEADER and ORG rows. onItemSelected edits the
 * shared selectedOrgIDs set, refreshes the list and rewrites the result after each tap.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

public class SelectOrganizations extends PLRecyclerViewActivity {

	/**
	 * Row kinds. Each value's ordinal doubles as the RecyclerView view type, which
	 * onCreateViewHolder maps back to the enum.
	 */
	private enum RowType {
		ALL,
		HEADER,
		ORG
	}

	private SelectOrganizationsAdapter adapter;
	/**
	 * Holds the current picks. It starts as a copy of the "selectedOrgIDs" extra and is the only
	 * source of the returned result.
	 */
	private Set<Integer> selectedOrgIDs = new HashSet<>();
	private boolean allowMultipleSelect;
	/**
	 * Null until the adapter's setup runs, so the ALL branches in binding and selection depend on
	 * the adapter having been built.
	 */
	private Set<Integer> allOrgIDs;
	/**
	 * Stays null when the intent carries no "filteredOrgIDs" extra.
	 */
	private Set<Integer> filteredOrgIDs;
	private boolean allowSelectAll;
	private boolean groupByType;
	private boolean includeMyOrgs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// See if we need to enable multi-select
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			allowMultipleSelect = extras.getBoolean("allowMultipleSelect", false);

			// Select-all defaults to the multi-select setting, so a caller that enables
			// multi-select gets the All row unless it turns it off.
			allowSelectAll = extras.getBoolean("allowSelectAll", allowMultipleSelect);
			groupByType = extras.getBoolean("groupByType", true);
			includeMyOrgs = extras.getBoolean("includeMyOrgs", true);

			if (extras.containsKey("filteredOrgIDs")) {
				filteredOrgIDs = PLUtil.newHashSet(extras.getIntegerArrayList("filteredOrgIDs"));
			}

			ArrayList<Integer> origSelectedOrgIDs;
			if (extras.containsKey("selectedOrgIDs")) {
				origSelectedOrgIDs = extras.getIntegerArrayList("selectedOrgIDs");
				selectedOrgIDs = PLUtil.newHashSet(origSelectedOrgIDs);
			} else {
				selectedOrgIDs = new HashSet<>();
			}
			selectedOrgIDs = PLUtil.newHashSet(selectedOrgIDs);
		}

		// Show the loading cursor.
		showLoading(true);

		// Load the organizations.
		Organization.loadOrganizationsWithCompletion("SelectOrganizations", new Organization.OrganizationsLoadedCallback() {

			@Override
			public void organizationsLoaded(@Nullable List<Organization> orgs) {

				// Removal happens in place through the iterator, so the survivors keep their
				// loaded order. For example, filter {2,5} over orgs 1,2,3,5 leaves 2 and 5.
				if (PLUtil.validateCollection(filteredOrgIDs) && (orgs != null)) {
					for (Iterator<Organization> it = orgs.iterator(); it.hasNext(); ) {
						Organization org = it.next();
						if (!filteredOrgIDs.contains(org.getId())) {
							it.remove();
						}
					}
				}

				// Assuming the activity is still showing, add the organizations.
				if (PLUtil.validateCollection(orgs)) {
					// Make a new adapter and set it as the recyclerview adapter
					adapter = new SelectOrganizationsAdapter();
					adapter.setup(orgs);
					setAdapter(adapter);
				} else {
					// An empty result, including one emptied by the filter, shows empty text built
					// from the lowercased org label instead of a list.
					setEmptyText(getString(R.string.No_placeholder_found, PLUtil.getOrgLabel(true).toLowerCase()));
				}

				// Remove the loading cursor.
				showLoading(false);
			}
		});
	}

	@Override
	protected void onDestroy() {

		// Prevent invalid callbacks from executing
		Organization.cancelOrgLoadedCallback("SelectOrganizations");
		super.onDestroy();
	}

	public class SelectOrganizationsAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<RowType>, ViewHolder> {

		@Override
		public boolean isRowEnabled(int position) {

			// Headers cannot be tapped; ALL and ORG rows can.
			return getRow(position).type != RowType.HEADER;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {

			RecyclerViewRow<RowType> row = getRow(position);

			switch (row.type) {
				case ALL: {
					holder.checkedTextView.setText(R.string.All);
					// The All row is checked only when the selection equals the full ID set
					// exactly, so one missing or one extra ID leaves it unchecked.
					holder.checkedTextView.setChecked(allOrgIDs.equals(selectedOrgIDs));
					break;
				}
				case ORG: {
					Organization org = (Organization) row.data;
					holder.checkedTextView.setText(org.getName());
					holder.checkedTextView.setChecked(selectedOrgIDs.contains(org.getId()));
					PLUtil.setNetworkImageViewUrl(holder.imageView, org.getThumbnail());
					break;
				}
				case HEADER: {
					holder.header.setText(row.getAsCharSequence());
					break;
				}
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View view;
			ViewHolder holder = null;
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// viewType carries the RowType ordinal, so each enum value gets its own layout and
			// holder.
			RowType rowType = PLUtil.enumFromOrdinal(viewType, RowType.class);

			switch (rowType) {
				case ALL: {
					view = inflater.inflate(R.layout.new_list_row_checkable_right, parent, false);
					holder = new ViewHolder(view, rowType);
					break;
				}
				case ORG: {
					view = inflater.inflate(R.layout.new_list_row_oneline_leftimage_checkable_nopad, parent, false);
					holder = new ViewHolder(view, rowType);
					break;
				}
				case HEADER: {
					view = inflater.inflate(R.layout.new_list_header, parent, false);
					holder = new ViewHolder(view, rowType);
					break;
				}
			}

			return holder;
		}

		public void setup(List<Organization> orgs) {

			// Each call rebuilds rows and allOrgIDs from scratch.
			rows.clear();
			allOrgIDs = new HashSet<>();
			for (Organization org : orgs) {
				allOrgIDs.add(org.getId());
			}

			// Add the "All" header
			if (allowSelectAll && (orgs.size() > 1)) {
				// The All row appears only when select-all is enabled and there are at least two
				// orgs. With a single org there is no All row.
				rows.add(RecyclerViewRow.wrap(RowType.ALL, allOrgIDs.equals(selectedOrgIDs)));
			}

			// TODO: Check if there are multiple types of organizations
			if (groupByType) {
				// The sorted list mixes CharSequence section titles with Organization entries.
				// Each becomes a HEADER or ORG row in order, and any other type is skipped.
				List<Object> sortedItems = Organization.getSortedOrgListFromOrgs(orgs, includeMyOrgs);

				// Make new rows for organizations by type
				for (Object item : sortedItems) {

					if (item instanceof CharSequence) {
						rows.add(RecyclerViewRow.wrap(RowType.HEADER, item));
					} else if (item instanceof Organization) {
						rows.add(RecyclerViewRow.wrap(RowType.ORG, item));
					}
				}
			} else if (includeMyOrgs) {
				// Orgs whose IDs are in the saved MyOrgs setting go under the first header and all
				// others under the second. Each group is sorted by name with the login org first.
				Set<Integer> myOrgIDs = SettingsManager.getIntegerSet(SettingsManager.Setting.MyOrgs);

				List<Organization> myOrgs = new ArrayList<>();
				List<Organization> otherOrgs = new ArrayList<>();

				for (Organization org : orgs) {
					if (myOrgIDs.contains(org.getId())) {
						myOrgs.add(org);
					} else {
						otherOrgs.add(org);
					}
				}

				Organization.sortOrganizationsByNameLoginOrgFirst(myOrgs);
				Organization.sortOrganizationsByNameLoginOrgFirst(otherOrgs);

				// Make new rows for my organizations and other organizations
				rows.add(RecyclerViewRow.wrap(RowType.HEADER, getString(R.string.My_placeholder, PLUtil.getOrgLabel(true))));
				rows.addAll(RecyclerViewRow.wrapList(RowType.ORG, myOrgs));
				rows.add(RecyclerViewRow.wrap(RowType.HEADER, getString(R.string.Other_placeholder, PLUtil.getOrgLabel(true))));
				rows.addAll(RecyclerViewRow.wrapList(RowType.ORG, otherOrgs));
			} else {
				// rows can only be non-empty here when the All row was added. In that case one
				// label header separates it from the orgs; otherwise the list starts directly with
				// orgs.
				if (!rows.isEmpty()) {
					rows.add(RecyclerViewRow.wrap(RowType.HEADER, PLUtil.getOrgLabel(true)));
				}

				Organization.sortOrganizationsByNameLoginOrgFirst(orgs);
				rows.addAll(RecyclerViewRow.wrapList(RowType.ORG, orgs));
			}

			notifyDataSetChanged();
		}
	}

	private class ViewHolder extends PLHeaderItemRecyclerViewHolder<RecyclerViewRow<RowType>> {

		NetworkImageView imageView;
		TextView header;
		CheckedTextView checkedTextView;

		/**
		 * Only the views for the given row type are looked up. Fields for the other types stay
		 * null, which is why binding switches on the same type.
		 */
		ViewHolder(View view, RowType rowType) {

			super(view);
			switch (rowType) {
				case ALL: {
					this.checkedTextView = (CheckedTextView) view;
					break;
				}
				case ORG: {
					imageView = (NetworkImageView) view.findViewById(R.id.image);
					checkedTextView = (CheckedTextView) view.findViewById(android.R.id.text1);
					// The default and error images are the same drawable, so both a missing and a
					// failed thumbnail show the generic organization image.
					imageView.setDefaultImageResId(R.drawable.organization_default);
					imageView.setErrorImageResId(R.drawable.organization_default);
					break;
				}
				case HEADER: {
					this.header = (TextView) view;
					break;
				}
			}
		}

		@NonNull
		@Override
		protected PLRecyclerViewAdapter<RecyclerViewRow<RowType>, ?> getAdapter() {

			return adapter;
		}

		@Override
		protected boolean rowIsHeader(@NonNull RecyclerViewRow<RowType> row) {

			return row.type == RowType.HEADER;
		}
	}

	@Override
	public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long id) {

		RecyclerViewRow<RowType> row = adapter.getRow(position);

		switch (row.type) {
			case ALL: {
				// All works as a toggle: a full selection is cleared, and anything else is filled
				// out to every ID. For example, with orgs {1,2,3}, picks {1} become {1,2,3}, and
				// tapping again gives {}.
				if (allOrgIDs.equals(selectedOrgIDs)) {
					selectedOrgIDs.clear();
				} else {
					selectedOrgIDs.addAll(allOrgIDs);
				}

				// The whole list is refreshed because the All row's check can change along with
				// the tapped row.
				adapter.notifyDataSetChanged();
				updateResult();
				break;
			}
			case ORG: {
				Organization org = (Organization) row.data;
				Integer orgID = org.getId();
				if (selectedOrgIDs.contains(orgID)) {
					selectedOrgIDs.remove(orgID);
				} else {
					// In single-select mode, picking a new org first drops the old one. Picks {3}
					// followed by a tap on 7 give {7}, and tapping 7 again empties the set.
					if (!allowMultipleSelect) {
						selectedOrgIDs.clear();
					}
					selectedOrgIDs.add(orgID);
				}

				adapter.notifyDataSetChanged();
				updateResult();
				break;
			}
		}
	}

	private void updateResult() {

		// Update the activity result
		Intent i = new Intent();
		// RESULT_OK is set after every change, so leaving the screen at any point returns the
		// current picks, even an empty list.
		i.putIntegerArrayListExtra("selectedOrgIDs", PLUtil.newArrayList(selectedOrgIDs));
		setResult(RESULT_OK, i);
	}
}
