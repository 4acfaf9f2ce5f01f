package net.dorrilin.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Joda-Time helpers; overloads without a zone use the login org's time zone from PLUtil.
 */
public final class DateUtil
{
	public static final String apiDateTimeFormat         = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Joda "Z" appends the offset without a colon, such as "+0100".
	 */
	public static final String apiDateTimeTimezoneFormat = apiDateTimeFormat + " Z"; // See DateTimeFormat.forPattern

	private DateUtil() {}

	/**
	 * Formats the given datetime using the given format string and the time zone of the current login org.
	 * @param dateTime DateTime instance to format
	 * @param formatString string representing the format to use when presenting the date to the user. Must be a valid joda DateTimeFormat
	 * pattern
	 * @return formatted date/time string.
	 */
	@NonNull
	public static String formatDateTime(@NonNull final DateTime dateTime, @NonNull final String formatString)
	{
		return formatDateTime(dateTime, formatString, PLUtil.getLoginOrgTimezone());
	}

	@NonNull
	public static String formatDateTime(@NonNull DateTime dateTime, @NonNull DateTimeFormatter formatter)
	{
		return dateTime.toString(formatter);
	}

	/**
	 * Formats the given datetime using the given format string and the given time zone.
	 * @param dateTime DateTime instance to format
	 * @param formatString string representing the format to use when presenting the date to the user. Must be a valid joda DateTimeFormat
	 * pattern
	 * @return formatted date/time string.
	 */
	@NonNull
	public static String formatDateTime(@NonNull DateTime dateTime, @NonNull String formatString, @NonNull DateTimeZone timezone)
	{
		final DateTimeFormatter formatter = DateTimeFormat.forPattern(formatString).withZone(timezone);
		return formatDateTime(dateTime, formatter);
	}

	/**
	 * Retrieves the timezone associated with whichever organization the user is currently logged into.
	 * @return DateTimeZone for the current organization.
	 */
	@NonNull
	public static DateTimeZone getLoginOrgTimezone()
	{
		// DateTimeZone.forID throws IllegalArgumentException for an unknown id; when
		// PLUtil.validateString rejects the stored value, the device's default zone is used
		// instead.
		final String timezoneId = SettingsManager.getString(SettingsManager.Setting.Timezone, "");
		final DateTimeZone orgTimezone;
		if(PLUtil.validateString(timezoneId)) {
			orgTimezone = DateTimeZone.forID(timezoneId);
		}else {
			orgTimezone = DateTimeZone.getDefault();
		}

		return orgTimezone;
	}

	/**
	 * Tests a time to see if it represents the same date, month and year as another time
	 * @param datetime1 DateTime instance to compare
	 * @param datetime2 DateTime instance to compare
	 * @param tz time zone in which to interpret the two datetimes. If null, each datetime's own time zone is used
	 * @return true if the datetimes represent the same date
	 */
	public static boolean isSameDate(@NonNull DateTime datetime1, @NonNull DateTime datetime2, @Nullable DateTimeZone tz)
	{
		// One instant can fall on different days in different zones: 23:30 UTC is 01:30 the next
		// day at UTC+2. So both values are moved into tz before truncating.
		if(tz != null) {
			datetime1 = datetime1.withZone(tz);
			datetime2 = datetime2.withZone(tz);
		}

		// withTimeAtStartOfDay copes with days where a DST change skips midnight. isEqual compares
		// instants, so with a null tz two values in different zones only match if their local
		// midnights coincide.
		final DateTime day1 = datetime1.withTimeAtStartOfDay();
		final DateTime day2 = datetime2.withTimeAtStartOfDay();

		return day1.isEqual(day2);
	}

	/**
	 * Parse a string interpreted in the current org's timezone
	 * @param userTime string representing the time
	 * @param formatString String representing the format of the string that will be parsed as a time
	 * @return Time equivalent to userTime in UTC
	 */
	@NonNull
	public static DateTime parseDateTime(@NonNull String userTime, @NonNull String formatString)
	{
		return parseDateTime(userTime, formatString, PLUtil.getLoginOrgTimezone());
	}

	@NonNull
	public static DateTime parseDateTime(@NonNull String userTime, @NonNull DateTimeZone localTimezone)
	{
		return parseDateTime(userTime, apiDateTimeFormat, localTimezone);
	}

	/**
	 * Converts a user-provided datetime string to a time in UTC, given the timezone in which it is formatted.
	 * @param userTime string representing the date/time provided by the user.
	 * @param formatString String representing the format of the string that will be parsed as a time, as
	 * accepted by DateTimeFormat in the joda time library
	 * @param localTimezone The timezone to use for parsing
	 * @return DateTime object based on the user's input in UTC
	 */
	@NonNull
	public static DateTime parseDateTime(@NonNull String userTime, @NonNull String formatString, @NonNull DateTimeZone localTimezone)
	{
		// The text is read as wall-clock time in localTimezone and then shown as the same instant
		// in UTC, e.g. 12:00:00 at UTC+2 becomes 10:00:00 UTC. A bad pattern or unparsable text
		// throws IllegalArgumentException.
		final DateTimeFormatter formatter = DateTimeFormat.forPattern(formatString).withZone(localTimezone);
		return formatter.parseDateTime(userTime).withZone(DateTimeZone.UTC);
	}

	/**
	 * Parses the given string using the default format as a datetime in the current organization's timezone
	 * @param datetimeString String representation of a datetime.
	 * @return Parsed datetime in UTC.
	 */
	@NonNull
	public static DateTime parseDateTime(@NonNull String datetimeString)
	{
		return parseDateTime(datetimeString, apiDateTimeFormat, PLUtil.getLoginOrgTimezone());
	}

	/**
	 * Parses the given string interpreted in the given timezone
	 *
	 * @param datetimeValue   - String representation of a datetime
	 * @param pattern         - The date pattern
	 * @param dateTimeZone    - The timezone to use for parsing
	 * @param fallbackPattern - Fallback date pattern that will be used if exception is thrown during parsing
	 *
	 * @return Parsed datetime in UTC
	 */
	@NonNull
	public static DateTime parseDateTimeFallback(@NonNull String datetimeValue, @NonNull String pattern, @NonNull DateTimeZone dateTimeZone,
	                                             @NonNull String fallbackPattern)
	{
		final DateTime datetime;
		try {
			datetime = parseDateTime(datetimeValue, pattern, dateTimeZone);
		} catch(IllegalArgumentException ex) {
			return parseDateTime(datetimeValue, fallbackPattern, dateTimeZone);
		}

		return datetime;
	}
}
