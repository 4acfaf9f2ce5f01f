/*
 * Wraps the private "common" SharedPreferences file in static typed add, get, delete and has
 * helpers, each write saved with apply. Integer lists are stored as one joined string and split
 * back into ints on read. The update-time helpers build a key from a resource's last-fetched key
 * plus its qualifiers joined by "-". They store the current time in milliseconds under that key
 * and read it back as a DateTime.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import net.dorrilin.common.util.Joiner;

import org.joda.time.DateTime;

public class Settings {

	/**
	 * Opened once, when the class is first used, so PLApplication's context must already be
	 * available by then.
	 */
	private static SharedPreferences settings = PLApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE);

	/* ************************************************************************* */
	// Add
	public static void add(String key, String value) {

		// apply updates the in-memory values at once and writes to disk in the background, so a
		// get right after sees the new value.
		settings.edit().putString(key, value).apply();
	}

	public static void add(String key, Boolean value) {

		settings.edit().putBoolean(key, value).apply();
	}

	public static void add(String key, Integer value) {

		settings.edit().putInt(key, value).apply();
	}

	public static void add(String key, Float value) {

		settings.edit().putFloat(key, value).apply();
	}

	public static void add(String key, Long value) {

		settings.edit().putLong(key, value).apply();
	}

	public static void add(String key, List<Integer> value) {

		// The list is stored as one string, so it has to be read back with get(key) rather than a
		// typed getter.
		settings.edit().putString(key, PLUtil.join(value)).apply();
	}

	/* ************************************************************************* */
	// Retrieve
	public static String get(String key, String defaultValue) {

		return settings.getString(key, defaultValue);
	}

	public static Boolean get(String key, Boolean defaultValue) {

		return settings.getBoolean(key, defaultValue);
	}

	public static Integer get(String key, Integer defaultValue) {

		return settings.getInt(key, defaultValue);
	}

	public static Float get(String key, Float defaultValue) {

		return settings.getFloat(key, defaultValue);
	}

	public static Long get(String key, Long defaultValue) {

		return settings.getLong(key, defaultValue);
	}

	public static List<Integer> get(String key) {

		// A missing key reads as the empty string before being split and converted to ints.
		String value = get(key, "");
		return PLUtil.transform(PLUtil.split(value), PLUtil.stringToInt);
	}

	/* ************************************************************************* */
	// Delete
	public static void delete(String key) {

		settings.edit().remove(key).apply();
	}

	public static void delete(PLUtil.Resource res) {

		settings.edit().remove(res.toString()).apply();
	}

	// Has key
	public static Boolean has(String key) {

		return settings.contains(key);
	}

	/* ************************************************************************* */
	// Time-related settings
	// NOTE: We're making a manual joiner here so it can handle null values
	public static void setUpdatedTime(PLUtil.Resource r, Object... qualifiers) {

		String key = (String) PLUtil.getResourceInfo(r, PLUtil.ResourceSetting.LAST_FETCHED_KEY);
		// Key building is identical in all three update-time methods, so set, get and clear
		// address the same entry.
		key = Joiner.on("-").skipNulls().join(key, qualifiers);
		add(key, DateTime.now().getMillis());
	}

	public static DateTime getUpdateTime(PLUtil.Resource r, Object... qualifiers) {

		String key = (String) PLUtil.getResourceInfo(r, PLUtil.ResourceSetting.LAST_FETCHED_KEY);
		key = Joiner.on("-").skipNulls().join(key, qualifiers);
		Long millis = get(key, 0L);
		// 0 doubles as "never fetched": both a missing key and a stored 0 return null.
		return (millis == 0) ? null : new DateTime(millis);
	}

	public static void clearUpdateTime(PLUtil.Resource r, Object... qualifiers) {

		String key = (String) PLUtil.getResourceInfo(r, PLUtil.ResourceSetting.LAST_FETCHED_KEY);
		// After this removal, getUpdateTime returns null for the same resource and qualifiers.
		delete(Joiner.on("-").skipNulls().join(key, qualifiers));
	}
}
