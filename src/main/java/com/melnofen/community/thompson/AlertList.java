/*
 * Shows one kind of alert as a list, chosen by the "alertType" intent extra, and opens a detail
 * screen when a row is tapped. initialize reads the type, sets the screen title and starts
 * LoadAlertsTask. That task fetches the alerts in the background and builds AlertListAdapter from
 * the rows; back on the UI thread it installs the adapter and marks the alerts read. The adapter
 * gives each row one, two or three text lines, depending on whether the alert is an assignment and
 * whether it belongs to the signed-in account, and it reports that line count as the view type.
 * The cafeteria flag and link, set during setup and loading, change both how rows are drawn and
 * what a tap does.
 */
package com.melnofen.community.thompson;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.AccountClass;
import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertList extends PLRecyclerViewActivity
{
	/**
	 * Alert kind from the launching intent. It selects the API request, the JSON array read from
	 * the response and both titles; when it is null, no load is started.
	 */
	private String mAlertType;
	private AlertListAdapter mAlertListAdapter;
	private LoadAlertsTask mLoadAlertsTask;
	/**
	 * True only for the "CafeteriaBalance" type. It switches rows to balance display and sends
	 * taps to the cafeteria link or the account screen.
	 */
	private boolean isCafeteriaBalance;
	/**
	 * Filled by the load task from the first "alertDetail" entry; it stays null when the response
	 * has no link.
	 */
	private String cafeteriaLink;
	
	/**
	 * Relies on mAlertType already being read by initialize. An unlisted type leaves the suffix
	 * empty, giving "Alert List - ".
	 */
	@Override
	protected String getAnalyticsViewTitle()
	{
		String title = "";
		switch (mAlertType)
		{
			case "ClassGradeUpdate":
				title = "Class grade update";
				break;
			case "AssignmentUpdate":
				title = "Assignment update";
				break;
			case "MissingAssignment":
				title = "Missing assignment";
				break;
			case "LowAssignmentScore":
				title = "Low score";
				break;
			case "ClassGradeDropped":
				title = "Class grade drop";
				break;
			case "CafeteriaBalance":
				title = "Cafeteria balance";
				break;
		}
		
		return "Alert List" + " - " + title;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		initialize();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels with interruption so a blocking request in doInBackground can end. A cancelled
		// task skips onPostExecute and so does not touch the destroyed activity.
		if (mLoadAlertsTask != null) mLoadAlertsTask.cancel(true);
	}
	
	@Override
	public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemID)
	{
		AlertListAdapter adapter = (AlertListAdapter) recyclerView.getAdapter();
		JSONObject jsonObject = adapter.getItem(index);
		// Cafeteria taps open the returned cafeteria link, or the student's account screen when
		// there is no link.
		if (isCafeteriaBalance)
		{
			if (PLUtil.validateString(cafeteriaLink))
			{
				PLUtil.visitWebsite(cafeteriaLink, this);
			} else
			{
				Intent intent = new Intent(this, AccountInfo.class);
				intent.putExtra("accountID", jsonObject.optInt("studentAccountID"));
				startActivity(intent);
			}
		} else
		{
			// Assignment rows pass their whole JSON to the assignment screen. Class rows pass the
			// account ID, the JSON and a flag marking the screen as opened from an alert.
			boolean isAssignment = jsonObject.optBoolean("isAssignment", false);
			if (isAssignment)
			{
				Intent intent = new Intent(this, AccountAssignment.class);
				intent.putExtra("assignment", jsonObject.toString());
				startActivity(intent);
			} else
			{
				Intent intent = new Intent(this, AccountClass.class);
				intent.putExtra("accountID", jsonObject.optInt("studentAccountID"));
				intent.putExtra("class", jsonObject.toString());
				intent.putExtra("fromAlert", true);
				startActivity(intent);
			}
		}
	}
	
	private void initialize()
	{
		// Without an "alertType" extra, nothing is loaded and the title is left unchanged.
		mAlertType = getIntent().getStringExtra("alertType");
		if (mAlertType != null)
		{
			// Set before the load starts, so the adapter and tap handler already see it when rows
			// arrive.
			isCafeteriaBalance = "CafeteriaBalance".equals(mAlertType);
			String title = "";
			switch (mAlertType)
			{
				case "ClassGradeUpdate":
					title = getString(R.string.alert_description_class_grade_update);
					break;
				case "AssignmentUpdate":
					title = getString(R.string.alert_description_assignment_update);
					break;
				case "MissingAssignment":
					title = getString(R.string.alert_description_missing_assignment);
					break;
				case "LowAssignmentScore":
					title = getString(R.string.alert_description_low_score);
					break;
				case "ClassGradeDropped":
					title = getString(R.string.alert_description_class_grade_drop);
					break;
				case "CafeteriaBalance":
					title = getString(R.string.alert_description_cafeteria_balance);
					break;
			}
			// An unlisted type sets an empty title.
			setTitle(title);
			
			// Kept in a field so onDestroy can cancel it.
			mLoadAlertsTask = new LoadAlertsTask();
			PLUtil.executeSerialAsyncTask(mLoadAlertsTask);
		}
	}
	
	private class LoadAlertsTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Set only when the request itself fails; a JSON parse error leaves it false.
		 */
		private boolean mLoadFailed;
		
		@Override
		protected void onPreExecute()
		{
			showLoading(true);
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			List<JSONObject> rows = new ArrayList<>();
			// Blocks on a future instead of using a callback, which is only valid here on the
			// background thread.
			ApiJsonObjectRequest request = Api.AlertsGet(mAlertType, new VolleyFuture<JSONObject>());
			try
			{
				JSONObject root = request.get();
				try
				{
					// Alerts sit under "alerts" in an array keyed by the alert type itself; for
					// example, type "MissingAssignment" reads root.alerts.MissingAssignment. A
					// JSONException stops parsing but keeps the rows already added.
					JSONArray alerts = root.getJSONObject("alerts").getJSONArray(mAlertType);
					for (int i = 0; i < alerts.length(); i++)
					{
						JSONObject alert = alerts.getJSONObject(i);
						rows.add(alert);
					}
					// Only the first detail entry is read. A missing or empty "alertDetail" array
					// throws after the rows are collected, so the list still shows.
					JSONObject details = root.getJSONArray("alertDetail").getJSONObject(0);
					cafeteriaLink = details.optString("cafeteriaLink", null);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			} catch (InterruptedException | ExecutionException e)
			{
				e.printStackTrace();
				mLoadFailed = true;
			}
			
			// Built even when the load fails, so onPostExecute always gets an adapter, empty if
			// nothing loaded.
			mAlertListAdapter = new AlertListAdapter(rows);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v)
		{
			setAdapter(mAlertListAdapter);
			showLoading(false);
			// Alerts of this type are marked read only after the list is shown, and only when the
			// request itself did not fail.
			if (!mLoadFailed) Api.AlertsMarkAsRead(mAlertType, new VolleyListener<>());
		}
	}
	
	/**
	 * Binds alert JSON rows to one-, two- or three-line layouts. It holds its own list, filled
	 * from the one passed in.
	 */
	class AlertListAdapter extends RecyclerView.Adapter<AlertListAdapter.ViewHolder>
	{
		
		List<JSONObject> rows = new ArrayList<>();
		
		public AlertListAdapter(List<JSONObject> orgList)
		{
			rows.addAll(orgList);
		}
		
		class ViewHolder extends PLRecyclerViewHolder
		{
			TextView detail;
			TextView mainText;
			TextView secondLine;
			TextView thirdLine;
			
			/**
			 * The switch falls through on purpose. Three lines look up text3, text2 and text1; two
			 * lines skip text3; one line finds only text1. Each case also finds the detail view,
			 * and fields not looked up stay null.
			 */
			public ViewHolder(View itemView, int numLines)
			{
				super(itemView);
				switch (numLines)
				{
					case 3:
						this.thirdLine = (TextView) itemView.findViewById(R.id.text3);
					case 2:
						this.secondLine = (TextView) itemView.findViewById(android.R.id.text2);
					case 1:
						this.mainText = (TextView) itemView.findViewById(android.R.id.text1);
						this.detail = (TextView) itemView.findViewById(R.id.detailText);
						break;
				}
			}
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int numLines)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			ViewHolder holder = null;
			switch (numLines)
			{
				case 1:
					holder = new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline_rightdetail, parent, false), numLines);
					break;
				case 2:
					holder = new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline_rightdetail, parent, false), numLines);
					break;
				case 3:
					holder = new ViewHolder(inflater.inflate(R.layout.new_list_row_threeline_rightdetail, parent, false), numLines);
					break;
			}
			return holder;
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, int position)
		{
			JSONObject jsonObject = rows.get(position);
			
			// This must match the same test in getItemViewType, or a row could write to a line its
			// holder never looked up.
			boolean isMe = PLUtil.getMyAccountID() == jsonObject.optInt("studentAccountID");
			boolean isAssignment = jsonObject.optBoolean("isAssignment", false);
			
			// Holders are reused across rows of the same line count, so old text is cleared before
			// the new row is filled.
			if (holder.thirdLine != null) holder.thirdLine.setText("");
			if (holder.secondLine != null) holder.secondLine.setText("");
			String studentName = jsonObject.optString("studentName");
			
			if (isCafeteriaBalance)
			{
				String orgName = jsonObject.optString("orgName");
				if (isMe)
				{
					holder.mainText.setText(orgName);
				} else
				{
					holder.mainText.setText(studentName);
					holder.secondLine.setText(orgName);
				}
			} else
			{
				String courseName = jsonObject.optString("courseName");
				if (isAssignment)
				{
					String assignmentName = jsonObject.optString("description");
					// Uses the assignment "type" when there is no description.
					if (!PLUtil.validateString(assignmentName)) assignmentName = jsonObject.optString("type");
					
					if (isMe)
					{
						holder.mainText.setText(courseName);
						holder.secondLine.setText(assignmentName);
					} else
					{
						holder.mainText.setText(studentName);
						holder.secondLine.setText(courseName);
						holder.thirdLine.setText(assignmentName);
					}
				} else
				{
					if (isMe)
					{
						holder.mainText.setText(courseName);
					} else
					{
						holder.mainText.setText(studentName);
						holder.secondLine.setText(courseName);
					}
				}
			}
			
			String detail;
			if (isCafeteriaBalance)
			{
				// The balance is prefixed with a dollar sign; for example, "12.50" shows "$12.50".
				detail = "$" + jsonObject.optString("balance");
			} else
			{
				if (isAssignment)
				{
					// Assignments prefer a non-empty score and fall back to the grade.
					if (PLUtil.validateString(jsonObject.optString("score")))
					{
						detail = jsonObject.optString("score");
					} else
					{
						detail = jsonObject.optString("grade");
					}
				} else
				{
					detail = jsonObject.optString("gradeDisplay");
				}
			}
			
			// An empty detail is removed with GONE, so it takes no space in the row.
			if (PLUtil.validateString(detail))
			{
				holder.detail.setText(detail);
				holder.detail.setVisibility(View.VISIBLE);
			} else
			{
				holder.detail.setVisibility(View.GONE);
			}
			
		}
		
		@Override
		public int getItemCount()
		{
			return rows.size();
		}
		
		public JSONObject getItem(int position)
		{
			return rows.get(position);
		}
		
		/**
		 * Counts text lines for each row: 1 for the course or organization, plus 1 for an
		 * assignment, plus 1 when the alert is for another account. For example, another student's
		 * assignment gives 3, and the user's own class alert gives 1.
		 */
		@Override
		public int getItemViewType(int position)
		{
			JSONObject jsonObject = getItem(position);
			
			boolean isMe = PLUtil.getMyAccountID() == jsonObject.optInt("studentAccountID");
			boolean isAssignment = jsonObject.optBoolean("isAssignment", false);
			
			int lines = 1; //one line for the class or org name
			if (isAssignment) lines++;//one more line for the assignment name
			if (!isMe) lines++;//one more line for the student name
			
			return lines;
		}
	}
}
