package net.dorrilin.common.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import net.dorrilin.common.R;

import org.joda.time.LocalDate;

public class CalendarMonthView extends ViewGroup implements View.OnClickListener {

	/**
	 * The delegate for the {@code CalendarMonthView}. All interactions with this class occur through this delegate
	 * protocol.
	 */
	public interface CalendarMonthViewDelegate {
		/**
		 * Called when a date has been selected by the user.
		 * 
		 * @param date The date selected
		 */
		public void dateSelected(LocalDate date);
	}

	/**
	 * The data source for the {@link CalendarMonthView}. All information about the month is provided and requested from
	 * this data source
	 */
	public interface CalendarMonthViewDataSource {
		/**
		 * Whether or not this date has any events that the user should be aware of on that date
		 * 
		 * @param date The date to check
		 * @return {@code true} if this date has events that the user should be able to interact with
		 */
		public boolean dateHasEvents(LocalDate date);
	}

	/**
	 * Re-reads the default locale and rebuilds the grid so weekday names and the start of the week
	 * follow the new setting.
	 */
	private class LocaleChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			CalendarMonthView.this.locale = Locale.getDefault();
			CalendarMonthView.this.setMonth(month);
		}
	}

	/**
	 * Six weeks always cover any month, even one starting on the last weekday and spanning parts
	 * of six weeks, for 42 day cells.
	 */
	private static final int NUM_WEEKS = 6;
	private GridLayout gridLayout;

	private LocalDate month;
	private Locale locale;

	private CalendarMonthViewDataSource dataSource;
	private CalendarMonthViewDelegate delegate;

	private LocalDate selectedDate;

	private LocaleChangedReceiver localeChangedReceiver;

	/**
	 * Constructor for creating a calendar month view for the specified month.
	 */
	public CalendarMonthView(Context context, LocalDate month) {
		super(context, null, 0);

		init(month);
	}

	public CalendarMonthView(Context context) {
		super(context);
		init();
	}

	public CalendarMonthView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init();
	}

	public CalendarMonthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(21)
	public CalendarMonthView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * Reads today's date on each call; setMonth uses the three-argument form to read it once for
	 * all 42 cells.
	 */
	private void configureDate(LocalDate dateTime, DottedTextView textView) {
		configureDate(dateTime, textView, LocalDate.now());
	}

	/**
	 * We have to pass in the date, a view for that date, and today's date as well to make this method more efficient
	 */
	private void configureDate(LocalDate dateTime, DottedTextView textView, LocalDate today) {
		textView.setTag(dateTime);
		textView.setOnClickListener(this);

		textView.setText(dateTime.dayOfMonth().getAsShortText(locale));

		textView.setShowDot(dataSource != null && dataSource.dateHasEvents(dateTime));

		// The selected style takes priority over today, and today over in-month or other-month
		// styling.
		if (this.selectedDate != null && dateTime.isEqual(this.selectedDate)) {
			textView.setBackgroundResource(android.R.color.darker_gray);
			textView.setTextAppearance(getContext(), R.style.Calendar_TextAppearance_Selected);
		} else if (dateTime.isEqual(today)) {
			textView.setBackgroundResource(android.R.color.holo_blue_bright);
			textView.setTextAppearance(getContext(), R.style.Calendar_TextAppearance_Today);
		} else if (dateTime.getMonthOfYear() == this.month.getMonthOfYear()) {
			textView.setBackgroundResource(android.R.color.white);
			textView.setTextAppearance(getContext(), R.style.Calendar_TextAppearance);
		} else {
			textView.setBackgroundResource(android.R.color.white);
			textView.setTextAppearance(getContext(), R.style.Calendar_TextAppearance_OtherMonth);
		}

	}

	/** Lazy inflation of grid layout objects only when needed */
	private void ensureGridLayout() {
		if (gridLayout == null) {
			// The layout must hold 7 weekday labels first, then 42 DottedTextView cells in row
			// order; setMonth and setupWeekdayLabels index children on that basis.
			gridLayout = (GridLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_calendarmonthview, this, false);
			setupWeekdayLabels();
			addView(gridLayout);
		}
	}

	public LocalDate getMonth() {
		return month;
	}

	/**
	 * Sets the month to be displayed
	 * 
	 * @param month The month to be displayed. The grid starts at the beginning of the week containing this date.
	 */
	public void setMonth(LocalDate month) {
		this.month = month;

		ensureGridLayout();

		LocalDate today = LocalDate.now();

		// For example, if the month is given as 1 March and that day is a Wednesday in a
		// Sunday-first locale, the grid starts on the Sunday of 26 February.
		LocalDate start = startOfWeek(month, locale);

		setupWeekdayLabels();

		// Child indexes 0 to 6 are the weekday labels, so the day cells start at 7.
		int i = 7;
		for (int w = 0; w < NUM_WEEKS; w++) {
			LocalDate startOfWeek = start.plusWeeks(w);

			for (int d = 0; d < 7; d++) {
				LocalDate dateTime = startOfWeek.plusDays(d);

				DottedTextView textView = (DottedTextView) gridLayout.getChildAt(i);

				configureDate(dateTime, textView, today);

				i++;
			}
		}
		invalidate();
	}

	public DottedTextView getTextView(LocalDate dateTime) {
		// The lookup matches tags with LocalDate equality; it returns null for dates outside the
		// 42 cells shown.
		return (DottedTextView) gridLayout.findViewWithTag(dateTime);
	}

	private void init() {
		// Defaults to the first day of the current month.
		init(LocalDate.now().dayOfMonth().withMinimumValue());
	}

	private void init(LocalDate month) {
		this.locale = Locale.getDefault();

		// The receiver is created here but only listens after registerLocaleChanged is called, and
		// it must be unregistered with the same activity.
		localeChangedReceiver = new LocaleChangedReceiver();

		setMonth(month);

	}

	/** Handler for when a date is clicked on/selected */
	@Override
	public void onClick(View v) {
		LocalDate dateTime = (LocalDate) v.getTag();

		setSelectedDate(dateTime);
	}

	/** {@inheritDoc} */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		ensureGridLayout();

		int left = getPaddingLeft();
		int right = (r - l) - getPaddingRight();
		int top = getPaddingTop();
		int bottom = (b - t) - getPaddingBottom();

		gridLayout.layout(left, top, right, bottom);
	}

	public void registerLocaleChanged(Activity activity) {
		activity.registerReceiver(localeChangedReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
	}

	public void reload() {
		// For now, this works
		setMonth(month);
	}

	/**
	 * Sets the data source for this view
	 * 
	 * @param dataSource The data source to be used
	 */
	public void setDataSource(CalendarMonthViewDataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Sets the delegate for this view
	 * 
	 * @param delegate The delegate to be used
	 */
	public void setDelegate(CalendarMonthViewDelegate delegate) {
		this.delegate = delegate;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
		setMonth(month);
	}

	public void setSelectedDate(LocalDate selectedDate) {
		setSelectedDate(selectedDate, true);
	}

	public void setSelectedDate(LocalDate selectedDate, boolean propagate) {
		LocalDate oldSelectedDate = this.selectedDate;
		this.selectedDate = selectedDate;

		// Only the old and new cells are restyled, not the whole grid.
		if (oldSelectedDate != null) {
			DottedTextView oldSelectedTextView = getTextView(oldSelectedDate);
			// The previously selected date may not be shown in the current month
			if (oldSelectedTextView != null) {
				configureDate(oldSelectedDate, oldSelectedTextView);
			}
		}

		if (this.selectedDate != null) {
			DottedTextView newSelectedTextView = getTextView(this.selectedDate);
			if (newSelectedTextView != null) {
				configureDate(this.selectedDate, newSelectedTextView);
			}
		}

		invalidate();

		if (propagate && delegate != null) {
			delegate.dateSelected(selectedDate);
		}
	}

	private void setupWeekdayLabels() {
		// The labels depend only on the locale's first weekday, so any week works as a base.
		LocalDate startOfWeek = startOfWeek(LocalDate.now(), locale);

		for (int i = 0; i < 7; i++) {
			LocalDate tmp = startOfWeek.plusDays(i);
			LocalDate.Property weekday = tmp.dayOfWeek();
			TextView weekdayLabel = (TextView) gridLayout.getChildAt(i);

			weekdayLabel.setText(weekday.getAsShortText(locale));
		}
	}

	public void unregisterLocaleChanged(Activity activity) {
		activity.unregisterReceiver(localeChangedReceiver);
	}

	/** Utility method to get the correct start of the week according to the passed in {@code Locale} */
	@NonNull
	public static LocalDate startOfWeek(@NonNull LocalDate dt, @NonNull Locale locale) {
		Calendar c = Calendar.getInstance(locale);
		LocalDate.Property weekday = dt.dayOfWeek();

		// Joda-Time numbers days 1 for Monday through 7 for Sunday.
		if (c.getFirstDayOfWeek() == Calendar.MONDAY) {
			// Monday is day 1 in Joda-Time
			if (weekday.get() != 1) {
				// For example, a Thursday (4) goes back 3 days to Monday.
				int diff = weekday.get() - 1;

				dt = dt.minusDays(diff);
			}
		} else {
			// We assume by default Sunday is first day of week
			if (weekday.get() != 7) {
				// For example, a Wednesday (3) goes back 3 days to the Sunday before. A Sunday (7)
				// is already the start of the week.
				dt = dt.minusDays(weekday.get());
			}
		}

		return dt;
	}

}
