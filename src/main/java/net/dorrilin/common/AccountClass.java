/*
 * Shows the details of one class for the loaded account, starting from the class JSON passed in
 * the "class" intent extra. Once the account loads, accountLoaded either renders straight from
 * that JSON or runs LoadClassTask to fetch a fresh copy, cache it in the account's stored classes
 * JSON and then render. setupPage turns classObj into a flat list of typed ClassInfoRow objects
 * for ClassInfoAdapter, and each row type picks its own layout and view-holder fields through the
 * enum ordinal. Taps from the outer list and from every nested standards list go to
 * onItemSelected. classObj is shared state: onCreate sets it, the background task replaces it, and
 * the menu and page code read it.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.dao.Dao;

import hugo.weaving.DebugLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountClass extends PLAccountActivity implements OnRecyclerViewItemSelectedListener
{
	/**
	 * Set together with termID from the extra's "classID" in onCreate (0 when absent); it is used
	 * for the fetch, the cache lookup and the child screens.
	 */
	int classID;
	int termID;
	JSONObject classObj;
	/**
	 * Kept so onDestroy can cancel a fetch that is still running.
	 */
	private AsyncTask loadClassTask;
	private ClassInfoAdapter mAdapter;
	/**
	 * When true, accountLoaded renders the passed JSON directly and never checks staleness or
	 * fetches.
	 */
	private boolean fromAlert;

	protected String getAnalyticsViewTitle()
	{		
		return "Class Info";		
	}	

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.recycler_list);
		
		// A missing extra is thrown as a JSONException so it takes the same catch path as bad JSON
		// and leaves classObj null.
		String classJson = getIntent().getStringExtra("class");
		fromAlert = getIntent().getBooleanExtra("fromAlert", false);

		try
		{
			if(classJson == null)
				throw new JSONException("Missing class extra");
			classObj = new JSONObject(classJson);
			classID = classObj.optInt("classID");
			termID = classObj.optInt("termID");
		}
		catch(JSONException e)
		{
			PLLog.printStackTrace(e);
		}
		
		// The list and loading state are still set up after the error, so the later fetch in
		// accountLoaded can still fill the page.
		if(classObj == null)
			showError(getString(R.string.unable_to_retrieve, "class information"));

		ListRecyclerView mRecyclerView = findViewById(android.R.id.list);
		mRecyclerView.setAddDividers(true);
		mAdapter = new ClassInfoAdapter();
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setOnItemSelectedListener(this);
		
		// The loading state ends only in setupPage's callback or in LoadClassTask's error branch.
		showLoading(true);
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Cancelling also stops the loop over cached classes in doInBackground, which checks
		// isCancelled on each pass.
		if(PLUtil.asyncTaskIsRunning(loadClassTask))
			loadClassTask.cancel(true);
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		menu.add(0, R.id.menu_send, 0, R.string.Email_teacher).setIcon(R.drawable.ic_message_unread).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// The help item depends on classObj at creation time; setupPage calls
		// invalidateOptionsMenu so the menu is rebuilt after a fetched class arrives.
		if(classObj != null && classObj.has("standards"))
			menu.add(0, R.id.menu_help, 0, R.string.Help).setIcon(R.drawable.ic_menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return true;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.menu_send);
		if(item != null)
		{
			// The email item is both hidden and disabled unless classObj has a valid
			// teacherContactEmail, so the dialog below always has an address to use.
			final boolean show = classObj != null && PLUtil.validateString(classObj.optString("teacherContactEmail"));
			item.setEnabled(show);
			item.setVisible(show);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		
		int itemID = item.getItemId();
		
		if(itemID == R.id.menu_send)
		{
			PLUtil.getAlertDialogBuilder(this).setTitle(R.string.Contact_teacher)
				.setItems(new String[]{getString(R.string.Email)}, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						PLUtil.analyticsTrackEvent(AccountClass.this, "Email");
						PLUtil.sendEmail(classObj.optString("teacherContactEmail"), AccountClass.this);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
		}
		else if(itemID == R.id.menu_help)
		{
			Intent i = new Intent(this, StandardsBasedGradesHelpActivity.class);
			startActivity(i);
		}
		else
		{
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}

	protected void accountLoaded()
	{
		// optLong gives 0 when the key is missing, and the check below treats 0 as never fetched.
		// Without a class (bad extra) it is fetched, and LoadClassTask shows the error.
		long lastFetched = classObj == null ? 0 : classObj.optLong("lastFetched");
		// Example: if lastFetched is 0 because the key is missing, the second condition is false,
		// so the class is fetched unless fromAlert is set.
		if(fromAlert || (lastFetched != 0 && !PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_CLASS, new DateTime(lastFetched))))
		{
			setupPage();
		}
		else
		{
			loadClassTask = PLUtil.executeSerialAsyncTask(new LoadClassTask());
		}
	}


	/**
	 * This listener is set both on the outer list and on each nested standards list (see
	 * onBindViewHolder), so the holder's type decides which adapter the parent holds.
	 */
	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder clickedView, int position, long id) {
		if (clickedView instanceof StandardsGradesViewHolder) {
			StandardsGradesAdapter standardsAdapter = (StandardsGradesAdapter) parent.getAdapter();
			standardsAdapter.getRow(position).toggleExpanded();
			// Rebinding the changed row makes the expanded or collapsed state show.
			standardsAdapter.notifyItemChanged(position);
		} else if (clickedView instanceof ClassInfoViewHolder) {
			ClassInfoAdapter adapter = (ClassInfoAdapter) parent.getAdapter();
			ClassInfoRow row = adapter.getRow(position);
			if (row.onClickListener != null) {
				row.onClickListener.onClick(clickedView.itemView);
			}
		}
	}

	/**
	 * View types are ClassInfoRowType ordinals; onCreateViewHolder turns the ordinal back into the
	 * enum, so both directions stay consistent with the enum's order.
	 */
	private class ClassInfoAdapter extends PLRecyclerViewAdapter<ClassInfoRow, ClassInfoViewHolder> {

		@Override
		public void onBindViewHolder(ClassInfoViewHolder holder, int position) {
			ClassInfoRow row = getRow(position);
			switch (row.rowType) {
				case HEADER:
					holder.textView.setText(row.text);
					break;
				case PROFILE:
					// Clearing the URL when there is none stops a recycled holder from keeping an
					// earlier teacher picture, and the default image is shown instead.
					if (PLUtil.validateString(row.imageUrl)) {
						holder.networkImageView.setImageUrl(row.imageUrl, NetworkUtil.getSharedImageLoader());
					} else {
						holder.networkImageView.setImageUrl(null, null);
					}
					holder.textView.setText(row.text);
					break;
				case CLASS_INFO:
					holder.imageView.setImageResource(row.drawableRes);
					holder.textView.setText(row.text);
					break;
				case STANDARDS_OVERALL:
					holder.textView.setText(row.text);
					holder.abbreviationTextView.setText(row.overallRating);
					PLUtil.setTextViewBackgroundDrawableColor(holder.abbreviationTextView, row.overallRatingColor);
					break;
				case STANDARDS:
					// The nested adapter is rebuilt from this row's standards JSON on every bind,
					// because holders are reused across rows.
					holder.standardsGradesAdapter.buildRows(row.standards);
					holder.standardsRecyclerView.setOnItemSelectedListener(AccountClass.this);
					break;
				case UPDATED:
					holder.textView.setText(row.updated);
					break;
			}
		}

		@Override
		public ClassInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			ClassInfoRowType rowType = PLUtil.enumFromOrdinal(viewType, ClassInfoRowType.class);
			ClassInfoViewHolder holder = null;
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			switch (rowType) {
				case HEADER:
					holder = new ClassInfoViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), rowType);
					break;
				case PROFILE:
					holder = new ClassInfoViewHolder(inflater.inflate(R.layout.list_row_profileheader, parent, false), rowType);
					break;
				case CLASS_INFO:
					holder = new ClassInfoViewHolder(inflater.inflate(R.layout.new_list_row_drawable, parent, false), rowType);
					break;
				case STANDARDS_OVERALL:
					holder = new ClassInfoViewHolder(inflater.inflate(R.layout.list_row_standards_overall, parent, false), rowType);
					break;
				case STANDARDS:
					holder = new ClassInfoViewHolder(inflater.inflate(R.layout.list_row_standards, parent, false), rowType);
					break;
				case UPDATED:
					holder = new ClassInfoViewHolder(inflater.inflate(R.layout.list_row_centered_wrap, parent, false), rowType);
					break;
			}

			return holder;
		}

		@Override
		public int getItemViewType(int position) {
			return getRow(position).rowType.ordinal();
		}

		@Override
		public boolean isRowEnabled(int position) {
			// Only the navigation rows built by drawableRow are selectable, and those are the only
			// rows with an onClickListener.
			return getRow(position).rowType == ClassInfoRowType.CLASS_INFO;
		}
	}

	/**
	 * Only the fields for the holder's row type are assigned and the rest stay null, so binding
	 * must use the same row type that created the holder.
	 */
	private class ClassInfoViewHolder extends PLRecyclerViewHolder
	{
		ClassInfoRowType rowType;
		TextView textView;
		NetworkImageView networkImageView;
		ImageView imageView;
		TextView abbreviationTextView;
		ListRecyclerView standardsRecyclerView;
		StandardsGradesAdapter standardsGradesAdapter;

		ClassInfoViewHolder(View itemView, ClassInfoRowType rowType) {
			super(itemView);
			this.rowType = rowType;

			switch (rowType) {
				case HEADER:
					textView = (TextView) itemView;
					break;
				case PROFILE:
					networkImageView = itemView.findViewById(R.id.profileImage);
					// The same fallback picture is used while loading and when loading fails.
					networkImageView.setDefaultImageResId(R.drawable.account_default_full);
					networkImageView.setErrorImageResId(R.drawable.account_default_full);
					textView = itemView.findViewById(R.id.headerText);
					break;
				case CLASS_INFO:
					imageView = itemView.findViewById(R.id.image);
					textView = itemView.findViewById(android.R.id.text1);
					break;
				case STANDARDS_OVERALL:
					textView = itemView.findViewById(R.id.label);
					abbreviationTextView = itemView.findViewById(R.id.abbreviation);
					break;
				case STANDARDS:
					standardsRecyclerView = itemView.findViewById(android.R.id.list);
					standardsGradesAdapter = new StandardsGradesAdapter();
					standardsRecyclerView.setAdapter(standardsGradesAdapter);
					standardsRecyclerView.setBackgroundResource(android.R.color.transparent);
					break;
				case UPDATED:
					textView = itemView.findViewById(android.R.id.text1);
					break;
			}
		}

		/**
		 * Dividers are drawn except on headers, the updated row and any row right before a header.
		 * Example: PROFILE, CLASS_INFO, HEADER, STANDARDS decorates PROFILE and STANDARDS only,
		 * and a null next row counts as not a header.
		 */
		@Override
		public boolean shouldDecorate() {
			final boolean updated = rowType == ClassInfoRowType.UPDATED;
			final boolean isHeader = rowType == ClassInfoRowType.HEADER;
			final ClassInfoRow nextRow = getNextItem(mAdapter);
			final boolean nextIsHeader = nextRow != null && nextRow.rowType == ClassInfoRowType.HEADER;
			return !isHeader && !nextIsHeader && !updated;
		}
	}

	/**
	 * One row class serves every row type; each factory fills only the fields that
	 * onBindViewHolder reads for that type.
	 */
	private static class ClassInfoRow {
		final ClassInfoRowType rowType;
		CharSequence text;
		@DrawableRes int drawableRes;
		View.OnClickListener onClickListener;
		String updated;
		String overallRating;
		String overallRatingColor;
		JSONObject standards;
		String imageUrl;

		ClassInfoRow(ClassInfoRowType rowType) {
			super();
			this.rowType = rowType;
		}

		static ClassInfoRow drawableRow(@DrawableRes int drawable, String text, View.OnClickListener onClickListener) {
			ClassInfoRow row = new ClassInfoRow(ClassInfoRowType.CLASS_INFO);
			row.drawableRes = drawable;
			row.text = text;
			row.onClickListener = onClickListener;
			return row;
		}

		/**
		 * The detail lines appear in this order, and each only if present: teacher, room, grade,
		 * score.
		 */
		static ClassInfoRow profileRow(JSONObject obj, @Nullable String teacherProfilePicUrl) {
			Context c = PLApplication.getContext();
			ClassInfoRow row = new ClassInfoRow(ClassInfoRowType.PROFILE);
			String teacherName = obj.optString("teacherName");
			String grade = obj.optString("grade");
			String score = obj.optString("score");
			String percent = obj.optString("percent");
			String room = obj.optString("room");

			List<String> detailList = new ArrayList<>();
			if (PLUtil.validateString(teacherName)) {
				detailList.add(teacherName);
			}
			if (PLUtil.validateString(room)) {
				detailList.add(c.getString(R.string.Room_placeholder, room));
			}
			if (PLUtil.validateString(grade)) {
				// The grade label depends on the class's masteryLevelGrades flag, which defaults
				// to false.
				boolean masteryLevelGrade = obj.optBoolean("masteryLevelGrades", false);
				int masteryResId = masteryLevelGrade ? R.string.Grade_Mastery_Level_colon : R.string.Overall_Grade_colon;
				detailList.add(c.getString(masteryResId) + ' ' + grade);
			}
			// Score and percent together give "label score (percent)", for example 45/50 (90%);
			// percent alone gives "label percent"; score alone adds nothing.
			if (PLUtil.validateString(score)) {
				if (PLUtil.validateString(percent)) {
					detailList.add(String.format("%1$s %2$s (%3$s)", c.getString(R.string.Score_colon), score, percent));
				}
			} else if (PLUtil.validateString(percent)) {
				detailList.add(String.format("%1$s %2$s", c.getString(R.string.Score_colon), percent));
			}

			// The course name becomes the first styled line, and the details are joined with
			// newlines as the second part.
			row.text = PLUtil.apply2LineStyle(obj.optString("courseName"), Joiner.on("\n").join(detailList));
			row.imageUrl = teacherProfilePicUrl;
			return row;
		}

		static ClassInfoRow lastUpdatedRow(String updated) {
			ClassInfoRow row = new ClassInfoRow(ClassInfoRowType.UPDATED);
			row.updated = PLApplication.getContext().getString(R.string.Updated_placeholder, updated);
			return row;
		}

		static ClassInfoRow headerRow(CharSequence text) {
			ClassInfoRow row = new ClassInfoRow(ClassInfoRowType.HEADER);
			row.text = text;
			return row;
		}

		static ClassInfoRow overallStandardsRow(JSONObject classObj) {
			ClassInfoRow row = new ClassInfoRow(ClassInfoRowType.STANDARDS_OVERALL);
			row.text = PLApplication.getContext().getString(R.string.Overall);
			row.overallRating = classObj.optString("overallRating");
			// When no color is given, the default is fully transparent ARGB, so the badge shows no
			// color.
			row.overallRatingColor = classObj.optString("overallRatingColor", "#00000000");
			return row;
		}

		static ClassInfoRow standardsRow(JSONObject standards) {
			ClassInfoRow row = new ClassInfoRow(ClassInfoRowType.STANDARDS);
			row.standards = standards;
			return row;
		}
	}

	private enum ClassInfoRowType {
		HEADER,
		PROFILE,
		CLASS_INFO,
		STANDARDS_OVERALL,
		STANDARDS,
		UPDATED
	}

	/**
	 * Looks up the teacher account from teacherAccountID, or 0 when it is missing, and builds
	 * every row inside the callback. A null teacher just means the profile row has no picture URL.
	 */
	private void setupPage()
	{
		int teacherID = classObj.optInt("teacherAccountID", 0);
		Account.loadAccountWithCompletion(teacherID, new PLUtil.Callback<Account>() {
			@Override
			public void onSuccess(Account teacher) {
				super.onSuccess(teacher);
				String teacherProfilePicUrl = teacher != null ? teacher.getProfilePicUrl() : null;

				List<ClassInfoRow> rows = new ArrayList<>();
				rows.add(ClassInfoRow.profileRow(classObj, teacherProfilePicUrl));
		
				//don't show if we won't be able to show the page anyways
				if(account.canViewAssignments())
					rows.add(ClassInfoRow.drawableRow(R.drawable.account_assignments, getString(R.string.Assignments),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									launchAssignments(v);
								}
							}));
				
				if (account.canViewAttendance())
					rows.add(ClassInfoRow.drawableRow(R.drawable.account_attendance, getString(R.string.Attendance),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									launchAttendance(v);
								}
							}));

				if(PLUtil.validateString(classObj.optString("url"))) {
					rows.add(ClassInfoRow.drawableRow(R.drawable.account_globe, getString(R.string.Class_Website),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									launchClassWebsite(v);
								}
							}));
				}

				// The standards section is a header, then an overall rating row only if
				// "overallRating" exists, then one row for each standards array entry.
				if(classObj.has("standards")){
					rows.add(ClassInfoRow.headerRow(getString(R.string.standards_grades_header)));
					
					if(classObj.has("overallRating")){
						rows.add(ClassInfoRow.overallStandardsRow(classObj));
					}
					
					JSONArray standards = classObj.optJSONArray("standards");
					for (int i = 0; i < standards.length(); i++) {
						rows.add(ClassInfoRow.standardsRow(standards.optJSONObject(i)));
					}
				}
				
				if(PLUtil.validateString(classObj.optString("gradeLastUpdated"))){
					String lastUpdated = classObj.optString("gradeLastUpdated");
					// The stored timestamp is parsed and then shown as a short date and time in
					// the login organization's time zone.
					DateTime lastUpdateddt = DateUtil.parseDateTime(lastUpdated);
					String fStr =  DateUtil.formatDateTime(lastUpdateddt, DateTimeFormat.shortDateTime().withZone(PLUtil.getLoginOrgTimezone()));
					rows.add(ClassInfoRow.lastUpdatedRow(fStr));
				}

				// The menu is rebuilt after the rows are set so the email and help items match the
				// classObj that was just rendered.
				mAdapter.setRows(rows);
				invalidateOptionsMenu();
				showLoading(false);
			}
		});
	}
	
	/**
	 * Uses the classID and termID read in onCreate, not values from any fetched copy of the class.
	 */
	public void launchAssignments(View v)
	{	
		Intent intent = getAccountIntent(AccountAssignments.class);
		intent.putExtra("classID", classID);
		intent.putExtra("termID", termID);
		startActivity(intent);
	}	
	
	public void launchAttendance(View v)
	{
		Intent intent = getAccountIntent(AccountAttendance.class);
		intent.putExtra("classID",classID);
		intent.putExtra("termID",termID);
		startActivity(intent);
	}
	
	public void launchClassWebsite(View v)
	{
		PLUtil.visitWebsite(classObj.optString("url"), this);
	}

	/**
	 * Fetches the class off the main thread and, inside a database transaction, writes the result
	 * into the account's cached classes JSON.
	 */
	class LoadClassTask extends AsyncTask<Void, Void, Void>
	{		
		@Override
		@DebugLog
		protected Void doInBackground(Void... params)
		{
			// When the result is null, nothing is cached and classObj keeps its current value.
			final JSONObject result = Api.accountClass(accountID, classID, termID, new VolleyFuture<JSONObject>()).getOrNull();
			
			if(result != null){
				DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>()
				{
					@Override
					@Nullable
	                public Object databaseTransaction(@NonNull Data data) throws SQLException
					{
						Dao<Account,Integer> accounts = data.getAccounts();
						
						try
						{	
							// A response with a "RecordNotFound" key leaves both classObj and the
							// cache unchanged.
							if(!result.has("RecordNotFound"))
							{
								
								// classObj is replaced here on the background thread, before the
								// cache is updated, so onPostExecute sees the fetched copy.
								classObj = result;
								
								// The cached structure is an object whose "classes" object maps
								// each termID string to an array of class objects; a missing key
								// throws and is rethrown below.
								JSONObject classes = new JSONObject(account.getClasses());
								JSONObject allClasses = classes.getJSONObject("classes");
								JSONArray classesList = allClasses.getJSONArray(String.valueOf(termID));
								
								for(int i=0;i<classesList.length() && !isCancelled();i++)
								{
									// This local classObj hides the field and refers to the cached
									// entry being compared.
									JSONObject classObj = classesList.getJSONObject(i);
									
									if(classObj.getInt("classID") == classID)
									{
										// The fetch time is stamped before the cached entry is
										// replaced, so a later accountLoaded can skip fetching
										// while the data is not stale.
										result.put("lastFetched", DateTime.now().getMillis());
										classesList.put(i, result);
										account.setClasses(classes.toString());									
										accounts.update(account);
										break;
									}
								}
							}
						}
						catch(JSONException e)
						{
							PLLog.printStackTrace(e);
							//a SQLException is the only official exception we can throw that both the block and caller are aware of
							throw new SQLException("JSONException", e);
						}
						return null;
					}
				});
			}
			
			return null;
		}
		
		protected void onPostExecute(Void result)
		{
			// A null classObj here means neither the extra nor the fetch gave a class, so an error
			// dialog replaces the page.
			if(classObj == null)
			{
				PLUtil.getAlertDialogBuilder(AccountClass.this).setTitle(R.string.error).setMessage(getString(R.string.unable_to_retrieve, "class information")).setNeutralButton(android.R.string.ok, null).show();
				showLoading(false);
			}
			else
			{
				setupPage();
			}
		}
	}	
}
