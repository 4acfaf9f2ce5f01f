/*
 * Shows events from the user's selected calendars either as a pager of month grids with a list for
 * the chosen day, or as one scrolling list; with the my-events setting on, the month pager is
 * replaced by a list of the user's own events. Months are fetched in batches by LoadEvents tasks:
 * each task calls the API for its months, brings the local database in line with the reply, then
 * queries the database for the whole window. Results are merged into mDateMap, which the month
 * grids, the day list and the full list all read. Per-page load state lives in mLoadedMonthsList,
 * and loadEvents is the only place new tasks start. Broadcasts trigger a full reload when the
 * calendar selection changes, or a rebuild of the my-events list.
 */
package com.melnofen.community.thompson;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.viewpagerindicator.TitlePageIndicator;

import hugo.weaving.DebugLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.CalendarMonthView;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as data source and delegate for every month grid, page listener for the pager, and scroll
 * observer for the full event list, so all of these callbacks share the fields below.
 */
public class Calendar extends PLActivity
		implements CalendarMonthView.CalendarMonthViewDelegate, CalendarMonthView.CalendarMonthViewDataSource,
		ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, CalendarEventListAdapter.CalendarScrollObserver
{
	/**
	 * Number of month pages. Page 0 is three months before the current month, so pages run from
	 * three months back to twelve months ahead.
	 */
	private static final int MONTH_COUNT = 16;
	/**
	 * Page of the current month, because mStart is the first of the month three months back.
	 */
	private static final int CUR_MONTH_INDEX = 3;
	/**
	 * NOT_LOADED, LOADING and LOADED are the per-page states stored in mLoadedMonthsList; a new
	 * int array starts with every page NOT_LOADED.
	 */
	private static final int NOT_LOADED = 0;
	private static final int LOADING = 1;
	private static final int LOADED = 2;

	private boolean mListShown = false;
	/**
	 * True while a LoadEvents task is still outstanding for some month; scroll loading is held off
	 * while it is set.
	 */
	private boolean mEventsLoading = false;
	/**
	 * Set once all MONTH_COUNT pages are LOADED; after that, scroll loading stops and the cleanup
	 * task runs.
	 */
	private boolean mDoneLoading = false;
	private boolean myEventsEnabled = false;
	/**
	 * Empty for the plain calendar; any other value makes settings open the cafeteria source type
	 * and keys the per-category settings.
	 */
	private String mCategory = "";
	private String mTitle = "";

	/**
	 * Calendar IDs passed to the database query's IN clause; set by updateEmptyListText, and an
	 * empty set when nothing is selected.
	 */
	private Set<Integer> mSelectedCalendars;
	/**
	 * Day kept selected across month pages; its day-of-month is carried over when the page
	 * changes.
	 */
	private LocalDate mCurrentDay = LocalDate.now();
	/**
	 * Events grouped by day, filled by each event's populateEventMap; sorted keys let the list
	 * adapter walk days in order.
	 */
	private TreeMap<LocalDate, List<CalendarEvent>> mDateMap = new TreeMap<>();
	private TreeMap<LocalDate, List<CalendarEvent>> mMyEventsDateMap = new TreeMap<>();
	/**
	 * First day of the month three months back; page titles, page months and the cleanup cutoff
	 * are all derived from it.
	 */
	private LocalDate mStart = LocalDate.now().withDayOfMonth(1).minusMonths(3);
	private MonthPagerAdapter mMonthPagerAdapter;
	private ViewPager mMonthViewPager;
	private ViewSwitcher mListViewSwitcher;
	private ViewSwitcher mViewSwitcher;
	private ViewSwitcher mMonthViewSwitcher;
	private ViewSwitcher mMonthEventListViewSwitcher;
	private ViewSwitcher mMonthLoadingViewSwitcher;
	private CalendarEventListAdapter mCompleteEventListAdapter;
	private CalendarEventListAdapter mMyEventsListAdapter;
	private ListRecyclerView mEventList;
	private ListRecyclerView mDayEvents;
	private CalendarsChangedReceiver mReceiver = new CalendarsChangedReceiver();
	private MyEventsChangedReceiver mMyEventsReceiver = new MyEventsChangedReceiver();
	/**
	 * Every LoadEvents task started, kept so onDestroy can cancel any that are still running.
	 */
	private ArrayList<LoadEvents> mLoadEventsTaskList = new ArrayList<>();
	private CleanupEventsTask mCleanupEventsTask;
	/**
	 * Load state per page, indexed the same as the pager positions.
	 */
	private int[] mLoadedMonthsList = new int[MONTH_COUNT];
	/**
	 * Last map of calendar ID to the event-instance IDs the server still lists, written by the
	 * background task.
	 */
	private JSONObject validEvents;

	@Override
	protected String getAnalyticsViewTitle() {
		return "Calendar";
	}

	@Override
	public void calendarEventListWillDisplayItem(CalendarEventListAdapter adapter, int index, int count)
	{
		// Only the full list triggers this, and only when display reaches the last ten rows; with
		// 50 rows, showing row 40 asks for the next unloaded months.
		if (adapter == mCompleteEventListAdapter && !mDoneLoading && !mEventsLoading && index >= count - 10) {
			mCompleteEventListAdapter.restoreScrollPosition = true;
			// -1 means "next unloaded months" rather than a specific page.
			loadEvents(-1); // scroll loading
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myEventsEnabled = SettingsManager.getBoolean(SettingsManager.Setting.MyEventsEnabled, false);
		// The my-events layout has no month pager, so every later use of the month views is
		// guarded by myEventsEnabled.
		setContentView(myEventsEnabled ? R.layout.calendar_my_events : R.layout.calendar);

		mCategory = getIntent().getExtras().containsKey("calendarCategory") ? getIntent().getExtras().getString
					("calendarCategory") : "";
		mTitle = getIntent().getExtras().containsKey("title") ? getIntent().getExtras().getString("title") : "";
		// The list-or-month choice is stored per category, defaulting to the list when my-events
		// is on.
		mListShown = SettingsManager.getBooleanV(SettingsManager.Setting.CalendarNativeListViewV, mCategory,
		                                         myEventsEnabled);
		analyticsSendView();

		mViewSwitcher = (ViewSwitcher) findViewById(R.id.native_calendar_view);
		mListViewSwitcher = (ViewSwitcher) findViewById(R.id.list_view_switcher);
		// Child 1 of this switcher is the list, child 0 the month pager or my-events view.
		mViewSwitcher.setDisplayedChild(mListShown ? 1 : 0);

		if (myEventsEnabled) {
			mMyEventsListAdapter = new CalendarEventListAdapter(this);
			mMyEventsListAdapter.eventMap = mMyEventsDateMap;
			ListRecyclerView listView = (ListRecyclerView) findViewById(R.id.my_events);
			listView.setAdapter(mMyEventsListAdapter);
			listView.setOnItemSelectedListener(new EventClickListener());
			listView.setEmptyView(findViewById(R.id.myEventsEmpty));
			// Filled synchronously from the local database; it does not wait for LoadEvents.
			initMyEvents();

			PLUtil.registerReceiver(mMyEventsReceiver, "BROADCAST_MY_EVENTS_CHANGED");
		}
		else {
			TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.tabs);
			mMonthPagerAdapter = new MonthPagerAdapter();
			mMonthViewPager = (ViewPager)findViewById(R.id.pager);
			mMonthViewPager.setAdapter(mMonthPagerAdapter);
			indicator.setViewPager(mMonthViewPager);
			indicator.setOnPageChangeListener(this);
			mMonthViewSwitcher = (ViewSwitcher) findViewById(R.id.month_view_switcher);
			mMonthLoadingViewSwitcher = (ViewSwitcher) findViewById(R.id.month_loading_empty_view_switcher);
			mMonthEventListViewSwitcher = (ViewSwitcher) findViewById(R.id.month_event_list_view_switcher);
			mDayEvents = (ListRecyclerView)findViewById(R.id.day_events);
			mDayEvents.setOnItemSelectedListener(new EventClickListener());
		}

		// The full list is built in both modes and reads mDateMap directly, so it sees events as
		// soon as onPostExecute merges them.
		mCompleteEventListAdapter = new CalendarEventListAdapter(this);
		mCompleteEventListAdapter.eventMap = mDateMap;
		mCompleteEventListAdapter.scrollObserver = this;

		mEventList = (ListRecyclerView) findViewById(R.id.all_events);
		mEventList.setAdapter(mCompleteEventListAdapter);
		mEventList.setOnItemSelectedListener(new EventClickListener());
		mEventList.setEmptyView(findViewById(R.id.listEmpty));
		mCompleteEventListAdapter.listView = mEventList;

		// Must run before the first load, because it sets mSelectedCalendars, which the query
		// reads.
		updateEmptyListText();

		PLUtil.registerReceiver(mReceiver, "BROADCAST_CALENDAR_CHANGED");

		if (!myEventsEnabled) {
			// Selecting the current page first means the pager's own instantiation of pages near
			// it finds those months already LOADING and starts no duplicate task.
			mMonthViewPager.setCurrentItem(CUR_MONTH_INDEX);
		}
		// Loads pages 0 to 4 as one batch, which also fills the list in my-events mode.
		loadEvents(CUR_MONTH_INDEX);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Kept so the switch item's title and icon can be changed when the view is toggled.
		action_menu = menu;

		if (myEventsEnabled) {
			// The title names the view the user will switch to, not the one shown.
			menu.add(Menu.NONE, R.id.ab_switch, Menu.NONE, mListShown ? R.string.My_events : R.string.All_events)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		else {
			menu.add(Menu.NONE, R.id.today, Menu.NONE, R.string.today)
			        .setIcon(R.drawable.ic_menu_today)
			        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(Menu.NONE, R.id.ab_switch, Menu.NONE, mListShown ? R.string.month : R.string.list)
			        .setIcon(mListShown ? R.drawable.ic_menu_calendar : R.drawable.ic_menu_agenda)
			        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.Settings)
		    .setIcon(R.drawable.ic_menu_preferences)
		    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Only offered when web calendars are enabled for this category; the label depends on
		// whether the category is empty.
		if (SettingsManager.getBooleanV(SettingsManager.Setting.WebCalendarsV, mCategory, false)) {
			menu.add(Menu.NONE, R.id.ab_switch_calendars, Menu.NONE, "".equals(mCategory) ?
					R.string.switch_to_web_calendars : R.string.switch_to_web_menus)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;

		switch (item.getItemId()) {
			case R.id.ab_settings: {
				Intent intent = new Intent(this, SourceSelection.class);
				// An empty category opens source selection for calendars; any other category opens
				// it for cafeterias.
				intent.putStringArrayListExtra("types",
					PLUtil.enumNames(new SourceSelection.SourceType[]{"".equals(mCategory) ?
							SourceSelection.SourceType.CALENDAR : SourceSelection.SourceType.CAFETERIA}));
				intent.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
				intent.putExtra("logo", R.drawable.ic_calendar);
				startActivityForResult(intent, 0);
				break;
			}
			case R.id.today: {
				selectToday();
				break;
			}
			case R.id.ab_switch: {
				mListShown = !mListShown;
				mViewSwitcher.setDisplayedChild(mListShown ? 1 : 0);
				analyticsSendView();
				if (myEventsEnabled) {
					// Title and icon again name the other view, matching what onCreateOptionsMenu
					// set.
					action_menu.findItem(R.id.ab_switch).setTitle(mListShown ? R.string.My_events : R.string.All_events);
				}
				else {
					action_menu.findItem(R.id.ab_switch).setTitle(mListShown ? R.string.month : R.string.list);
					action_menu.findItem(R.id.ab_switch).setIcon(mListShown ? R.drawable.ic_menu_calendar
							: R.drawable.ic_menu_agenda);
				}
				break;
			}
			case R.id.ab_switch_calendars: {
				// Records that the native view is no longer the default for this category before
				// switching to the web version and closing this one.
				SettingsManager.setBooleanV(SettingsManager.Setting.CalendarDefaultViewNativeV, mCategory, false);

				Intent intent = new Intent(this, CalendarWeb.class);
				intent.putExtra("calendarCategory", mCategory);
				intent.putExtra("title", mTitle);
				startActivity(intent);
				finish();
				break;
			}
			default: {
				rc = super.onOptionsItemSelected(item);
				break;
			}
		}
		return rc;
	}

	@Override
	protected void onPostResume() {
		if (!myEventsEnabled) {
			// Reapplies the current page after resume; skipped in my-events mode, where no pager
			// exists.
			mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem());
		}
		super.onPostResume();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

		lbm.unregisterReceiver(mReceiver);
		// The field is always created, so this also runs when my-events is off and the receiver
		// was never registered.
		if (mMyEventsReceiver != null) {
			lbm.unregisterReceiver(mMyEventsReceiver);
		}
		// Saves the list-or-month choice under this category for the next launch.
		SettingsManager.setBooleanV(SettingsManager.Setting.CalendarNativeListViewV, mCategory, mListShown);

		if (mLoadEventsTaskList != null) {
			for (LoadEvents loadEventsTask : mLoadEventsTaskList) {
				if (loadEventsTask != null) {
					// Load tasks may be interrupted; the cleanup task is cancelled without
					// interruption so a delete in progress can finish.
					loadEventsTask.cancel(true);
				}
			}
		}

		if (mCleanupEventsTask != null) {
			mCleanupEventsTask.cancel(false);
		}

		if (mMonthPagerAdapter != null) {
			// Only pages still instantiated are in views; destroyItem has already unregistered the
			// rest.
			for (CalendarMonthView monthView : mMonthPagerAdapter.views.values()) {
				monthView.unregisterLocaleChanged(this);
			}
		}

		super.onDestroy();
	}

	private void analyticsSendView() {
		PLUtil.analyticsSendView("Calendar - " + (mListShown ? "List" : "Month"));
	}

	private void initMyEvents() {
		// Rebuilt from scratch each time, so removed events disappear from the map.
		mMyEventsDateMap.clear();
		Set<String> myEventIDs = CalendarEvent.getMyEvents();
		List<CalendarEvent> myEvents = DatabaseUtil.getCalendarEvents(myEventIDs);
		if (myEvents != null) {
			for (CalendarEvent event : myEvents) {
				event.populateEventMap(mMyEventsDateMap);
			}
		}
		mMyEventsListAdapter.update();
	}

	// region CalendarMonthViewDataSource

	@Override
	public boolean dateHasEvents(LocalDate date) {
		// A day is marked only when its list exists and is non-empty.
		List<CalendarEvent> events = mDateMap.get(date);
		return events != null && !events.isEmpty();
	}

	// region CalendarMonthViewDelegate

	@Override
	public void dateSelected(LocalDate date) {
		// Stored first so onPageSelected can reuse the day after a page change.
		mCurrentDay = date;
		LocalDate currentPage = mMonthPagerAdapter.getCurrentMonth();
		// Month grids can show days from neighbouring months; tapping one moves to that month's
		// page instead of listing it. getCurrentMonth is always the first day, so "before" means
		// the previous month.
		if (date.isBefore(currentPage)) {
			mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem() - 1, true);
		}
		else if (date.isAfter(currentPage.dayOfMonth().withMaximumValue())) {
			mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem() + 1, true);
		}
		else {
			// A new adapter is built per selection from the current contents of mDateMap.
			mDayEvents.setAdapter(new DailyEventListAdapter(date));
			findViewById(R.id.dayEmpty).setVisibility(mDayEvents.getAdapter().getItemCount() == 0 ? View.VISIBLE :
					View.GONE);
		}
	}

	// region ViewPager.OnPageChangeListener

	@Override
	public void onPageScrolled(int i, float v, int i2) { }

	@Override
	public void onPageScrollStateChanged(int i) { }

	@Override
	public void onPageSelected(int i) {
		LocalDate currentMonth = mMonthPagerAdapter.getCurrentMonth();
		// A page not yet fetched starts a load and shows the loading child; onPostExecute calls
		// back here when done.
		if (mLoadedMonthsList[i] == NOT_LOADED) {
			mMonthEventListViewSwitcher.setDisplayedChild(0);
			loadEvents(i);
		}
		else {
			CalendarMonthView monthView = (CalendarMonthView)mMonthPagerAdapter.views.get(i);
			if (monthView == null) {
				// Fallback when the adapter no longer holds this page's view.
				monthView = (CalendarMonthView)mMonthViewPager.getChildAt(i);
			}
			if (monthView != null) {
				if (mLoadedMonthsList[i] == LOADED) {
					mMonthEventListViewSwitcher.setDisplayedChild(1);

					// Clamps the kept day to this month's length; day 31 carried into a 30-day
					// month becomes day 30.
					int currentDay = Math.min(mCurrentDay.getDayOfMonth(), currentMonth.dayOfMonth().getMaximumValue());
					mCurrentDay = currentMonth.withDayOfMonth(currentDay);
					monthView.setMonth(mCurrentDay.dayOfMonth().withMinimumValue());
					monthView.setSelectedDate(mCurrentDay);
					// Fills the day list the same way a tap would; the date is inside this month,
					// so no page change follows.
					dateSelected(mCurrentDay);
				}
				else {
					// Page is still LOADING, so the loading child stays up.
					mMonthEventListViewSwitcher.setDisplayedChild(0);
				}
			}
		}
	}

	// region AbsListView.OnScrollListener

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Triggers when the last visible row is within ten rows of the end, e.g. rows 35 to 40
		// visible out of 50; an empty list never triggers it.
		if (mListShown && totalItemCount != 0 && !mDoneLoading && !mEventsLoading && firstVisibleItem +
		                                                                             visibleItemCount >=
		                                                                             totalItemCount - 10)
		{
			mCompleteEventListAdapter.restoreScrollPosition = true;
			loadEvents(-1); // scroll loading
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { }

	// endregion

	private void loadEvents(int index) {
		// A specific page loads only if it is NOT_LOADED; -1 always goes on to choose pages
		// itself.
		if (index == -1 || mLoadedMonthsList[index] == NOT_LOADED) {
			ArrayList<Integer> monthIndexesToLoad = new ArrayList<>();

			// Opening on the current month fetches the three earlier months, this month and the
			// next one in one request.
			if (index == CUR_MONTH_INDEX) {
				monthIndexesToLoad.add(0);
				monthIndexesToLoad.add(1);
				monthIndexesToLoad.add(2);
				monthIndexesToLoad.add(3);
				monthIndexesToLoad.add(4);
			}
			else if (index == -1 && !mEventsLoading) { // load the next unloaded months
				// Picks the first NOT_LOADED page and the page after it, e.g. with pages 0 to 4
				// loaded it asks for 5 and 6.
				for (int i = 0; i < MONTH_COUNT; i++) {
					if (mLoadedMonthsList[i] == NOT_LOADED) {
						monthIndexesToLoad.add(i);
						if (i + 1 < MONTH_COUNT) {
							monthIndexesToLoad.add(i + 1);
						}

						break;
					}
				}
			}
			else {
				monthIndexesToLoad.add(index);
			}

			// Nothing is queued when -1 arrives during a load or when no page is NOT_LOADED.
			if (monthIndexesToLoad.size() > 0) {
				for (Integer monthIndex : monthIndexesToLoad) {
					// Marked LOADING before the task starts so repeated triggers skip these pages.
					mLoadedMonthsList[monthIndex] = LOADING;
				}

				mEventsLoading = true;

				LoadEvents loadEventsTask = new LoadEvents(monthIndexesToLoad);
				mLoadEventsTaskList.add(loadEventsTask);

				// Each batch runs as its own task; mEventsLoading stays set until onPostExecute
				// finds no page LOADING.
				PLUtil.executeSerialAsyncTask(loadEventsTask);
			}
		}
	}

	private void selectToday() {
		// With no today row, the list jumps to its last row.
		if (mCompleteEventListAdapter.todaysIndex != -1) {
			mEventList.scrollToPositionWithOffset(mCompleteEventListAdapter.todaysIndex, 0);
		}
		else {
			mEventList.scrollToPositionWithOffset(mCompleteEventListAdapter.getItemCount() - 1, 0);
		}

		mCurrentDay = LocalDate.now();

		// On the current page no page-change callback will fire, so today is selected directly;
		// otherwise changing pages lets onPageSelected select mCurrentDay, which now holds today.
		if (mMonthViewPager.getCurrentItem() == CUR_MONTH_INDEX) {
			LocalDate currentMonth = mMonthPagerAdapter.getCurrentMonth();
			LocalDate selected = currentMonth.withDayOfMonth(mCurrentDay.getDayOfMonth());
			((CalendarMonthView) mMonthPagerAdapter.views.get(CUR_MONTH_INDEX)).setSelectedDate(selected);
			dateSelected(selected);
		}
		else {
			mMonthViewPager.setCurrentItem(CUR_MONTH_INDEX);
		}
	}

	private void updateEmptyListText() {
		Set<Integer> selectedCalendars = SettingsManager.getIntegerSetV(SettingsManager.Setting
				.CalendarsSelectedNativeV, mCategory);

		// A usable selection keeps it and picks empty-list text by network state; no selection
		// leaves an empty set and the "no calendars" text.
		if (PLUtil.validateCollection(selectedCalendars)) {
			mSelectedCalendars = selectedCalendars;

			if (PLUtil.isNetworkOn()) {
				((TextView) findViewById(R.id.listEmpty)).setText(R.string.no_events);
				// The month empty view exists only in the non-my-events layout.
				if (!myEventsEnabled) {
					((TextView) findViewById(R.id.monthEmptyTextView)).setText(R.string.no_events);
				}
			}
			else {
				((TextView) findViewById(R.id.listEmpty)).setText(R.string.network_required);
				if (!myEventsEnabled) {
					((TextView) findViewById(R.id.monthEmptyTextView)).setText(R.string.network_required);
				}
			}
		}
		else {
			mSelectedCalendars = new HashSet<>();
			((TextView)findViewById(R.id.listEmpty)).setText(R.string.no_calendars);
			if (!myEventsEnabled) {
				((TextView) findViewById(R.id.monthEmptyTextView)).setText(R.string.no_calendars);
			}
		}
	}

	// runners

	private class CleanupEventsTask extends AsyncTask<Void, Void, Void> {
		// remove events from the database that ended before mStart
		@Override
		protected Void doInBackground(Void... params) {
			// Cutoff is midnight at the start of the earliest month, in the default time zone.
			long oldestEventTime = mStart.toDateTimeAtStartOfDay().getMillis();

			// Deletes every stored event whose end is before that cutoff, i.e. before the first
			// page.
			DatabaseUtil.deleteWhere("CalendarEvent", "end < '" + oldestEventTime + "'");

			return null;
		}
	}

	/**
	 * Returns "all day" text for all-day events, otherwise "start - end" in the organisation's
	 * time zone.
	 */
	public static String getEventDateString(Context context, CalendarEvent event) {
		String rc;
		DateTime start = event.getStart().withZone(DateTimeZone.UTC);
		DateTime end = event.getEnd().withZone(DateTimeZone.UTC);

		if (!event.isAllDay()) {
			DateTimeFormatter outputFormat;
			// One minute is taken off the end so an event ending exactly at midnight counts as the
			// same day; 22:00 to 00:00 prints only times, while one running into the next morning
			// prints weekday, day and month too.
			if (!DateUtil.isSameDate(start, end.minusMinutes(1), PLUtil.getLoginOrgTimezone())) {
				outputFormat = DateTimeFormat.forPattern("EEE, d MMM h:mm a").withZone(PLUtil.getLoginOrgTimezone());
			}
			else {
				outputFormat = DateTimeFormat.shortTime().withZone(PLUtil.getLoginOrgTimezone());
			}

			rc = String.format("%1$s - %2$s", DateUtil.formatDateTime(start, outputFormat),
					DateUtil.formatDateTime(end, outputFormat));
		}
		else {
			rc = context.getString(R.string.all_day);
		}
		return rc;
	}

	/**
	 * Fetches and stores the events of one batch of month pages, then returns those in the batch's
	 * window from the database; null means the request failed.
	 */
	private class LoadEvents extends AsyncTask<Void, Void, List<CalendarEvent>> {
		/**
		 * Calendars read during this task, keyed by ID, so each is queried from the database at
		 * most once.
		 */
		private SparseArray<Cal> cachedCalendars = new SparseArray<>();
		private ArrayList<Integer> mMonthIndexesToLoad = new ArrayList<>();

		public LoadEvents(ArrayList<Integer> monthIndexesToLoad) {
			mMonthIndexesToLoad = monthIndexesToLoad;
		}

		@Override
		@DebugLog
		protected List<CalendarEvent> doInBackground(Void... params) {
			// The API call, deletions, upserts and final query all run inside one database
			// transaction block.
			return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<List<CalendarEvent>>()
			{
				@Nullable
				@Override
				public List<CalendarEvent> databaseTransaction(@NonNull Data db) throws SQLException
				{
					ArrayList<LocalDate> monthsToLoad = new ArrayList<>();
					LocalDate start = null;
					LocalDate end = null;
					for (Integer monthIndex : mMonthIndexesToLoad) {
						// Page index to month, e.g. index 0 gives the first of the month three
						// months back and index 4 the next month.
						LocalDate monthDate = LocalDate.now().withDayOfMonth(1).plusMonths(monthIndex - CUR_MONTH_INDEX);
						monthsToLoad.add(monthDate);

						// start is the earliest first day; end becomes the last day of the month
						// that raised it, so pages 0 to 4 give a window from the first of page 0
						// to the last day of page 4.
						if (start == null || monthDate.isBefore(start)) {
							start = monthDate;
						}
						if (end == null || monthDate.isAfter(end)) {
							end = monthDate.dayOfMonth().withMaximumValue();
						}
					}

					ApiJsonObjectRequest req = Api.CalendarEventsForMonthsGet(monthsToLoad, mCategory,
						new VolleyFuture<JSONObject>(Calendar.this));

					JSONObject response;
					// Blocks this background thread until the request completes; an interruption
					// or failed request returns null, which onPostExecute treats as failure.
					try { response = req.get(); }
					catch (InterruptedException | ExecutionException e) { return null; }

					validEvents = response.optJSONObject("eventInstanceIDs");

					assert start != null;
					assert end != null;
					DateTime startDT = start.toDateTimeAtStartOfDay(DateTimeZone.UTC);
					// The upper bound is the midnight after the last day, so events on that day
					// still fall in range.
					DateTime endDT = end.plusDays(1).toDateTimeAtStartOfDay(DateTimeZone.UTC);

					if (validEvents != null && validEvents.length() > 0) {
						List<String> valid = new ArrayList<>();
						Iterator<String> iter = validEvents.keys();
						while (iter.hasNext()) {
							String calIDString = iter.next();
							// Each key is a calendar ID and its array lists the instance IDs the
							// server still has for the window.
							JSONArray valids = validEvents.optJSONArray(calIDString);
							for (int i = 0; i < valids.length(); i++) {
								valid.add(valids.optString(i));
							}

							DeleteBuilder<CalendarEvent, String> deleteBuilder = db.getEvents().deleteBuilder();
							// Removes this calendar's stored events that start inside the window
							// and are not in the server's list; events outside the window are left
							// alone.
							deleteBuilder.where().eq("calendarID", calIDString).and().notIn("_id", valid).and().between
									("start", startDT.getMillis(), endDT.getMillis());
							deleteBuilder.delete();

							// Cleared so the next calendar's IDs are not mixed with this one's.
							valid.clear();
						}
					}

					if (response.length() > 0) {
						JSONObject events = response.optJSONObject("events");
						if (events != null && events.length() != 0) {
							Iterator<String> iter = events.keys();
							while (iter.hasNext()) {
								JSONObject jEvent = events.optJSONObject(iter.next());
								int calID = jEvent.optInt("calendarID");
								Cal CalendarObj = cachedCalendars.get(calID);
								if (CalendarObj == null) {
									CalendarObj = db.getCalendars().queryForId(calID);
									cachedCalendars.put(calID, CalendarObj);
								}

								// Built with the calendar object so the event can carry calendar
								// details such as its colour.
								CalendarEvent event = CalendarEvent.fromJSON(jEvent, CalendarObj);
								// Inserts new events and overwrites ones already stored under the
								// same ID.
								db.getEvents().createOrUpdate(event);
							}
						}
					}

					// selected calendars AND (starts in range OR ends in range OR spans the whole range)
					PreparedQuery<CalendarEvent> query = db.getEvents().queryBuilder().orderBy("start", true)
					                                       .where().in("calendarID", mSelectedCalendars).between( "start", startDT.getMillis(), endDT.getMillis())
					                                       .between("end", startDT.getMillis(), endDT.getMillis()).lt("start", startDT.getMillis())
					                                       .gt("end", endDT.getMillis()).and(2).or(3).and(2).prepare();
					PLLog.debug("[Query] " + query.getStatement());

					return db.getEvents().query(query);
				}
			});
		}

		@Override
		protected void onPostExecute(List<CalendarEvent> events) {
			// Events are only added to mDateMap here; they are removed only when the
			// calendars-changed receiver clears it.
			if (events != null) {
				for (CalendarEvent event : events) {
					event.populateEventMap(mDateMap);
				}
			}

			boolean moreMonthsToLoad = false;
			for (Integer monthIndex : mMonthIndexesToLoad) {
				// A failed query leaves its months NOT_LOADED so a later page change or scroll asks again.
				mLoadedMonthsList[monthIndex] = events != null ? LOADED : NOT_LOADED;
			}
			boolean loadingAll = true;
			for (int i = 0; i < MONTH_COUNT; i++) {
				// Any page still LOADING means another task is outstanding, so mEventsLoading
				// stays on.
				if (mLoadedMonthsList[i] == LOADING) {
					moreMonthsToLoad = true;
				}
				if (mLoadedMonthsList[i] != LOADED) {
					loadingAll = false;
				}
			}

			// On failure the views and done state are left as they were.
			if (events == null) {
				mEventsLoading = moreMonthsToLoad;
				return;
			}

			// Also tells the list adapter to stop showing its loading row once all pages are in.
			mDoneLoading = loadingAll;
			mCompleteEventListAdapter.loading = !mDoneLoading;
			mEventsLoading = moreMonthsToLoad;
			if (mDoneLoading) {
				(mCleanupEventsTask = new CleanupEventsTask()).execute();
			}
			if (!myEventsEnabled) {
				// Refreshes the visible month page, which may be one this task just loaded.
				onPageSelected(mMonthViewPager.getCurrentItem());
			}
			mCompleteEventListAdapter.update();
			final boolean hasEvents = mDateMap.size() != 0;
			// All pages loaded and still nothing: shows the empty views.
			if (mDoneLoading && !hasEvents) {
				if (!myEventsEnabled) {
					mMonthLoadingViewSwitcher.setDisplayedChild(1);
				}
				mListViewSwitcher.setDisplayedChild(1);
			}
			else if (!hasEvents && !moreMonthsToLoad) { // we'll get it next time.
				// No events yet and no task outstanding, so the next unloaded months are
				// requested; this repeats until events appear or all pages are loaded.
				loadEvents(-1);
			}
			else if (hasEvents) { // we've got something.
				if (!myEventsEnabled) {
					mMonthViewSwitcher.setDisplayedChild(1);
				}
				mListViewSwitcher.setDisplayedChild(1);
			}
		}
	}

	private class CalendarsChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-reads the selected calendars before reloading, so the new query uses them.
			updateEmptyListText();
			mDateMap.clear();
			// All pages go back to NOT_LOADED so the current-month batch below can start again.
			mLoadedMonthsList = new int[MONTH_COUNT];
			if (!myEventsEnabled) {
				// With every page NOT_LOADED, this also starts a load for the visible page unless
				// it is the current month's.
				onPageSelected(mMonthViewPager.getCurrentItem());
				mMonthViewSwitcher.setDisplayedChild(0);
				mMonthEventListViewSwitcher.setDisplayedChild(0);
				mMonthLoadingViewSwitcher.setDisplayedChild(0);
			}
			loadEvents(CUR_MONTH_INDEX);
			mListViewSwitcher.setDisplayedChild(0);
		}
	}

	private class MonthPagerAdapter extends PagerAdapter {
		/**
		 * Pages currently instantiated, by position; destroyItem removes them.
		 */
		private Map<Integer, CalendarMonthView> views = new HashMap<>();

		@Override
		public int getCount() {
			return MONTH_COUNT;
		}

		@Override
		public String getPageTitle(int position) {
			// Titles follow the device locale, e.g. the full month name and four-digit year.
			return mStart.plusMonths(position).toString("MMMM yyyy", Locale.getDefault());
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LocalDate month = mStart.plusMonths(position);
			CalendarMonthView mv = new CalendarMonthView(Calendar.this, month);
			mv.setDataSource(Calendar.this);
			mv.setDelegate(Calendar.this);
			mv.registerLocaleChanged(Calendar.this);
			views.put(position, mv);
			container.addView(mv);
			// Has no effect when the page is already LOADING or LOADED.
			loadEvents(position);
			return mv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			CalendarMonthView monthView = (CalendarMonthView) object;
			monthView.unregisterLocaleChanged(Calendar.this);
			views.remove(position);
			container.removeView(monthView);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public LocalDate getCurrentMonth() {
			// Always the first day of the shown month, because mStart is a first day.
			return mStart.plusMonths(mMonthViewPager.getCurrentItem());
		}
	}

	private class MyEventsChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			initMyEvents();
		}
	}

	// end runners

	private class EventClickListener implements OnRecyclerViewItemSelectedListener
	{
		@Override
		public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long id)
		{
			// Header and loading rows leave this null, so tapping them opens nothing.
			CalendarEvent event = null;
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter instanceof CalendarEventListAdapter) {
				RecyclerViewRow<CalendarEventRowType> row = ((CalendarEventListAdapter)adapter).getRow(index);
				if (row.type == CalendarEventRowType.EVENT) {
					event = (CalendarEvent)row.data;
				}
			}
			else if (adapter instanceof DailyEventListAdapter) {
				// Every row in the day list is an event.
				event = ((DailyEventListAdapter)adapter).getEvent(index);
			}
			if (event != null) {
				final Intent intent = new Intent(recyclerView.getContext(), CalendarEventDetail.class);
				// The detail screen receives only the ID and loads the event from that.
				intent.putExtra("eventID", event.getId());
				startActivity(intent);
			}
		}
	}

	// data model & view model
	private class DailyEventListAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>,
			CalendarEventViewHolder> {

		/**
		 * Day whose events this adapter lists.
		 */
		LocalDate day;

		public DailyEventListAdapter(LocalDate key)
		{
			// A day with no entry gives an empty adapter, which shows the day's empty view.
			if (mDateMap.containsKey(key)) {
				addAll(RecyclerViewRow.wrapList(CalendarEventRowType.EVENT, mDateMap.get(key)));
			}

			day = key;
		}

		public CalendarEvent getEvent(int index)
		{
			return (CalendarEvent)getRow(index).data;
		}

		@Override
		public CalendarEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			final LayoutInflater li = LayoutInflater.from(parent.getContext());
			return new CalendarEventViewHolder(li.inflate(R.layout.event_row, parent, false),
				CalendarEventRowType.EVENT, this);
		}

		@Override
		public void onBindViewHolder(CalendarEventViewHolder holder, int position)
		{
			final CalendarEvent event = getEvent(position);
			// Tints the row's dot with the calendar's colour.
			holder.circle.getDrawable().setColorFilter(event.getCalendarColor(), PorterDuff.Mode.MULTIPLY);
			holder.time.setText(Calendar.getEventDateString(Calendar.this, event));
			holder.summary.setText(event.getSummary());
		}
	}

	/**
	 * Row kinds in the event lists, also passed as view types to the view holder.
	 */
	public enum CalendarEventRowType {
		HEADER,
		HEADER_TODAY,
		LOADING,
		EVENT
	}

	/**
	 * Factory methods that wrap values as typed rows for the list adapters.
	 */
	public static abstract class CalendarEventRow {

		public static RecyclerViewRow<CalendarEventRowType> todayHeaderRow(@Nullable Object today) {
			return RecyclerViewRow.wrap(CalendarEventRowType.HEADER_TODAY, today);
		}

		public static RecyclerViewRow<CalendarEventRowType> headerRow(@Nullable Object date) {
			return RecyclerViewRow.wrap(CalendarEventRowType.HEADER, date);
		}

		public static RecyclerViewRow<CalendarEventRowType> loadingRow() {
			// The loading row carries an empty string as its data.
			return RecyclerViewRow.wrap(CalendarEventRowType.LOADING, "");
		}

		public static RecyclerViewRow<CalendarEventRowType> eventRow(@Nullable CalendarEvent event) {
			return RecyclerViewRow.wrap(CalendarEventRowType.EVENT, event);
		}
	}

	/**
	 * Holds the views for one row; only the fields for its row type are set, the rest stay null.
	 */
	public static class CalendarEventViewHolder extends PLHeaderItemRecyclerViewHolder<RecyclerViewRow<CalendarEventRowType>> {

		PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> adapter;
		TextView header;
		ImageView circle;
		TextView summary;
		TextView time;
		LinearLayout loadingBar;

		/**
		 * The adapter is kept so the header logic in the base class can look up rows.
		 */
		public CalendarEventViewHolder(View itemView, CalendarEventRowType viewType, PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> adapter) {
			super(itemView);

			this.adapter = adapter;

			// Header and loading rows are themselves the inflated view; event rows look up three
			// child views.
			switch (viewType) {
				case HEADER:
				case HEADER_TODAY:
					header = (TextView) itemView;
					break;
				case EVENT:
					circle = (ImageView) itemView.findViewById(R.id.color_code);
					summary = (TextView) itemView.findViewById(R.id.event_summary);
					time = (TextView) itemView.findViewById(R.id.event_time);
					break;
				case LOADING:
					loadingBar = (LinearLayout) itemView;
					break;
			}
		}

		@NonNull
		@Override
		public PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> getAdapter() {
			return adapter;
		}

		@Override
		protected boolean rowIsHeader(@NonNull RecyclerViewRow<CalendarEventRowType> row) {
			// Date headers, including today's header
			return row.type == CalendarEventRowType.HEADER || row.type == CalendarEventRowType.HEADER_TODAY;
		}
	}
}
