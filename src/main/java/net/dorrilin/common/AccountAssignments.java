/*
 * Lists an account's assignments under header rows, in a mode chosen by intent extras: upcoming or
 * missing assignments grouped by day, or one class and term split into upcoming, missing and all
 * sections. When the account is ready, accountLoaded builds rows from JSON cached on the account,
 * or starts LoadAssignmentsTask if that cache is absent or stale. The task fetches from Api, saves
 * the result on the account and in the database, and hands rows to the adapter on the UI thread.
 * The persisted reverse-sort flag changes row order only in the class view.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountAssignments extends PLAccountActivity
{
	/**
	 * Mode flags; where both are set, onCreate, row building and caching all give upcoming
	 * precedence.
	 */
	private boolean missing;
	private boolean upcoming;
	private boolean reverseSort;

	/**
	 * Zero means no class was passed; a nonzero value selects the class view and its per-term
	 * cache.
	 */
	private int classID;
	private int termID;

	private AssignmentsListAdapter adapter;
	private ListRecyclerView listView;

	/**
	 * Kept so onDestroy can cancel a fetch still running when the activity goes away.
	 */
	private AsyncTask loadAssignmentsTask;

	@Override
	protected String getAnalyticsViewTitle()
	{
		// Checks class first, then missing, so these names follow a different precedence from the
		// on-screen title set in onCreate.
		return classID != 0? "Class Assignments" : missing? "Missing Assignments" : "Upcoming Assignments";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recycler_list);

		missing = getIntent().getBooleanExtra("missing", false);
		upcoming = getIntent().getBooleanExtra("upcoming", false);
		// Read from settings so the sort direction survives across launches.
		reverseSort = SettingsManager.getBoolean(SettingsManager.Setting.AssignmentsReverseSort, false);
		classID = getIntent().getIntExtra("classID", 0);
		termID = getIntent().getIntExtra("termID", 0);

		listView = (ListRecyclerView)findViewById(android.R.id.list);
		listView.setAddDividers(true);

		adapter = new AssignmentsListAdapter();
		listView.setAdapter(adapter);

		setTitle(upcoming? R.string.Upcoming_Assignments : missing? R.string.Missing_Assignments : R.string.Assignments);
		TextView emptyView = (TextView)findViewById(android.R.id.empty);
		emptyView.setText(upcoming? R.string.No_upcoming_assignments : missing? R.string.No_missing_assignments : R.string.No_assignments);
		viewFlipper = (ViewFlipper)findViewById(R.id.flipper);
		listView.setEmptyViewFlipper(viewFlipper);
		listView.setOnItemSelectedListener(new OnRecyclerViewItemSelectedListener() {
			@Override
			public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id)
			{
				// Taps on header rows are ignored; only item rows open the detail screen.
				HeaderItemRow<JSONObject> row = adapter.getRow(position);
				if( row.isItem() )
				{
					JSONObject assignment = row.getItem();
					Intent intent = new Intent(AccountAssignments.this, AccountAssignment.class);
					// The assignment is passed as JSON text, since a JSONObject cannot itself be
					// an intent extra.
					intent.putExtra("assignment", assignment.toString());
					startActivity(intent);
				}
			}
		});
		// The loading state stays until accountLoaded builds rows or the load task finishes.
		showLoading(true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no rows or dialog
		// reach a destroyed activity.
		if( loadAssignmentsTask != null )
			loadAssignmentsTask.cancel(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// The reverse-sort item is offered only in the class view and only once the adapter holds
		// more than one row; invalidateOptionsMenu re-runs this after rows load.
		if (!upcoming && !missing && adapter != null && adapter.getItemCount() > 1)
		{
			menu.add(0, R.id.menu_switch, 0, R.string.Reverse_sort_order).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if( item.getItemId() == R.id.menu_switch )
		{
			// The flag is flipped and saved before rows are rebuilt, so the new order is used at
			// once and on later launches.
			reverseSort = !reverseSort;
			SettingsManager.setBoolean(SettingsManager.Setting.AssignmentsReverseSort, reverseSort);
			List<HeaderItemRow<JSONObject>> rows = null;
			// Rows are rebuilt from the account's cached JSON, with no network request;
			// day-grouped rows do not read the flag, so their order stays the same.
			if( upcoming || missing )
				rows = getDaysRows(upcoming ? account.getUpcomingAssignments() : account.getMissingAssignments());
			else
				rows = getCombinedRows();
			// A null result means the cached JSON failed to parse, and the current rows are kept.
			if( rows != null )
				adapter.setRows(rows);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void accountLoaded()
	{
		// Fetches when the cached data for the active mode is missing or invalid, or its last
		// update is stale; each mode keeps its own staleness key, with class and term as the key
		// in the class view.
		if( (upcoming && (!PLUtil.validateString(account.getUpcomingAssignments()) ||
				PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_ASSIGNMENTS, accountID, "upcoming"))) ||
				(missing && (!PLUtil.validateString(account.getMissingAssignments()) ||
						PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_ASSIGNMENTS, accountID, "missing"))) ||
				(classID != 0 && (account.getClassAssignment(classID, termID) == null ||
						PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_ASSIGNMENTS, accountID, classID, termID))) )
		{
			// Stored so onDestroy can cancel it.
			loadAssignmentsTask = new LoadAssignmentsTask().execute();
		}
		else
		{
			List<HeaderItemRow<JSONObject>> rows = null;
			if( upcoming || missing )
				rows = getDaysRows(upcoming ? account.getUpcomingAssignments() : account.getMissingAssignments());
			else
				rows = getCombinedRows();

			showLoading(false);

			if (rows != null)
			{
				adapter.setRows(rows);
				// The menu depends on the row count, so it is rebuilt after rows change.
				invalidateOptionsMenu();
			}
		}
	}

	@Nullable
	private List<HeaderItemRow<JSONObject>> getDaysRows(String assignmentsString)
	{
		try
		{
			// Any parse failure is logged and turned into a null result.
			return getDaysRows(new JSONObject(assignmentsString));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Nullable
	private List<HeaderItemRow<JSONObject>> getDaysRows(JSONObject assignments)
	{
		try
		{
			List<HeaderItemRow<JSONObject>> rows = new ArrayList<>();

			// Expects "order" as an array of date keys and "assignments" as an object mapping each
			// key to an array. With keys d1 holding two assignments and d2 holding one, the rows
			// are: header d1, item, item, header d2, item. If any key is missing, the exception
			// makes the whole result null.
			JSONArray order = assignments.getJSONArray("order");
			JSONObject values = assignments.getJSONObject("assignments");

			for(int i = 0; i < order.length(); i++)
			{
				String dateTime = order.getString(i);
				// Each header shows its day as a formatted date, e.g. weekday, month, day and
				// year.
				rows.add(HeaderItemRow.<JSONObject>headerRow(DateUtil.formatDateTime(DateUtil.parseDateTime(dateTime), "EEE, MMM d, yyyy")));
				JSONArray dayAssignments = values.getJSONArray(dateTime);
				for(int j = 0; j < dayAssignments.length(); j++)
					rows.add(HeaderItemRow.itemRow(dayAssignments.getJSONObject(j)));
			}

			return rows;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Nullable
	private List<HeaderItemRow<JSONObject>> getCombinedRows()
	{
		// Reads the class and term entry cached on the account; "all" is required, while
		// "upcoming" and "missing" are optional arrays.
		JSONObject assignments = account.getClassAssignment(classID, termID);
		try
		{
			List<HeaderItemRow<JSONObject>> rows = new ArrayList<>();

			JSONArray all = assignments.getJSONArray("all");
			JSONArray upcoming = assignments.optJSONArray("upcoming");
			JSONArray missing = assignments.optJSONArray("missing");

			// A section appears only when the account has that feature enabled and the array is
			// non-empty.
			if( account.upcomingAssignmentsEnabled() && upcoming != null && upcoming.length() > 0 )
			{
				rows.add(HeaderItemRow.<JSONObject>headerRow(getString(R.string.Upcoming)));
				for(int i = 0; i < upcoming.length(); i++)
					rows.add(HeaderItemRow.itemRow(upcoming.getJSONObject(reverseSort? upcoming.length() - 1 - i : i)));
			}
			if( account.missingAssignmentsEnabled() && missing != null && missing.length() > 0 )
			{
				rows.add(HeaderItemRow.<JSONObject>headerRow(getString(R.string.Missing)));
				for(int i = 0; i < missing.length(); i++)
					rows.add(HeaderItemRow.itemRow(missing.getJSONObject(reverseSort? missing.length() - 1 - i : i)));
			}
			if(all != null && all.length() > 0)
			{
				// The "All" header is added only after an earlier section, so a class with only
				// "all" items shows a flat list.
				if( rows.size() > 0 )
					rows.add(HeaderItemRow.<JSONObject>headerRow(getString(R.string.All)));
				for(int i = 0; i < all.length(); i++)
					rows.add(HeaderItemRow.itemRow(all.getJSONObject(reverseSort? all.length() - 1 - i : i)));
			}

			return rows;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Fetches and parses off the UI thread; a null result means the request, parse or save failed.
	 */
	private class LoadAssignmentsTask extends AsyncTask<Void, Void, List<HeaderItemRow<JSONObject>>>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showLoading(true);
		}

		@Override
		protected List<HeaderItemRow<JSONObject>> doInBackground(Void... nothing)
		{
			// Blocks this background thread until the request completes; a null response is
			// treated as failure.
			JSONObject assignments = Api.accountAssignments(accountID, upcoming, missing, classID, termID, new VolleyFuture<JSONObject>()).getOrNull();
			if( assignments != null )
			{
				List<HeaderItemRow<JSONObject>> rows;
				if( upcoming || missing )
				{
					// Parsing happens before caching, so only data that produced rows is saved to
					// the account.
					rows = getDaysRows(assignments);
					if( rows != null )
					{
						if( upcoming )
							account.setUpcomingAssignments(assignments.toString());
						else if( missing )
							account.setMissingAssignments(assignments.toString());
						// The update time is recorded only if the database write succeeds;
						// otherwise the data stays stale and is fetched again next time.
						if (DatabaseUtil.update(account))
							PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT_ASSIGNMENTS, accountID, upcoming ? "upcoming" : "missing");
						return rows;
					}
				}
				else
				{
					// In the class view the response is stored first, because getCombinedRows
					// reads it back from the account.
					account.setClassAssignment(assignments, classID, termID);
					rows = getCombinedRows();
					if( rows != null )
					{
						if (DatabaseUtil.update(account))
							PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT_ASSIGNMENTS, accountID, classID, termID);
						return rows;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<HeaderItemRow<JSONObject>> rows)
		{
			// Every failure path leads to the same error dialog.
			showLoading(false);
			if (rows == null)
			{
				PLUtil.getAlertDialogBuilder(AccountAssignments.this)
						.setTitle(R.string.error)
						.setMessage(getString(R.string.unable_to_retrieve, "class information"))
						.setNeutralButton(android.R.string.ok, null)
						.show();
			}
			else
			{
				adapter.setRows(rows);
				invalidateOptionsMenu();
			}
		}
	}

	private class AssignmentsListAdapter extends PLRecyclerViewAdapter<HeaderItemRow<JSONObject>, AssignmentsListAdapter.ViewHolder>
	{
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// viewType is turned back into a row type; headers use a light header layout, items a
			// two-line layout with a right-hand detail.
			HeaderItemRow.RowType rowType = HeaderItemRow.rowTypeFromOrdinal(viewType);
			View v;
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			switch(rowType)
			{
				case HEADER:
					v = inflater.inflate(R.layout.new_list_header_light, parent, false);
					return new ViewHolder(v, rowType);
				case ITEM:
					v = inflater.inflate(R.layout.new_list_row_twoline_rightdetail, parent, false);
					return new ViewHolder(v, rowType);
			}
			return null;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position)
		{
			HeaderItemRow<JSONObject> row = getRow(position);
			switch(row.type)
			{
				case HEADER:
					holder.text1.setText(row.getHeader());
					break;
				case ITEM:
					JSONObject assignment = row.getItem();
					// An assignment with no usable description shows its type instead.
					String description = assignment.optString("description");
					if (PLUtil.validateString(description))
						holder.text1.setText(description);
					else
						holder.text1.setText(assignment.optString("type"));
					// The class view shows the score and a short due date; the day-grouped views
					// show the course name with an empty detail.
					if (classID != 0)
					{
						String grade = assignment.optString("score");
						String due = assignment.optString("dueDate");
						if (PLUtil.validateString(grade))
						{
							holder.text2.setText(grade);
							// Visibility is set on both branches because holders are reused, and a
							// hidden second line must not stay hidden for a row that has one.
							holder.text2.setVisibility(View.VISIBLE);
						}
						else
						{
							holder.text2.setVisibility(View.GONE);
						}
						if (PLUtil.validateString(due))
						{
							DateTime dt = DateUtil.parseDateTime(assignment.optString("dueDate"));
							holder.detailText.setText(DateUtil.formatDateTime(dt, "MMM d"));
						}
						else
						{
							// Cleared so a reused holder does not keep an earlier row's date.
							holder.detailText.setText("");
						}
					}
					else
					{
						String className = assignment.optString("courseName");
						if (PLUtil.validateString(className))
						{
							holder.text2.setText(className);
							holder.text2.setVisibility(View.VISIBLE);
						}
						else holder.text2.setVisibility(View.GONE);
						// Cleared for the same reuse reason, since these views never show a
						// detail.
						holder.detailText.setText("");
					}
					break;
			}
		}

		class ViewHolder extends PLHeaderItemRecyclerViewHolder<HeaderItemRow<JSONObject>>
		{
			/**
			 * For headers the whole inflated view is the TextView, so text2 and detailText stay
			 * null and onBindViewHolder touches them only for items.
			 */
			final HeaderItemRow.RowType rowType;
			TextView text1;
			TextView text2;
			TextView detailText;

			public ViewHolder(View itemView, HeaderItemRow.RowType rowType)
			{
				super(itemView);
				this.rowType = rowType;
				switch(rowType)
				{
					case HEADER:
						text1 = (TextView)itemView;
						break;
					case ITEM:
						text1 = (TextView)itemView.findViewById(android.R.id.text1);
						text2 = (TextView)itemView.findViewById(android.R.id.text2);
						detailText = (TextView)itemView.findViewById(R.id.detailText);
						break;
				}
			}

			/**
			 * Used by the base holder to tell header rows from item rows.
			 */
			@Override
			protected boolean rowIsHeader(@NonNull HeaderItemRow<JSONObject> row)
			{
				return row.isHeader();
			}

			/**
			 * Gives the base holder the activity's adapter so it can look up rows.
			 */
			@NonNull
			@Override
			protected PLRecyclerViewAdapter<HeaderItemRow<JSONObject>, ?> getAdapter()
			{
				return adapter;
			}
		}

	}
}
