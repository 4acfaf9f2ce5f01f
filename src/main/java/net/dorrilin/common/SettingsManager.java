/*
 * Stores and reads the app's persisted settings in one private SharedPreferences file named
 * "common". Each setting is described by a Setting constant that fixes its storage key, the Java
 * type it holds, the element type for lists and sets, and a default. The public getters and
 * setters are thin wrappers that forward to private underscore methods with a null suffix. The
 * methods ending in V pass a suffix, so one variable setting can hold many values under keys built
 * from a prefix plus that suffix. Each typed private getter and setter first checks the requested
 * type against the constant and throws IllegalArgumentException on a mismatch, then resolves the
 * key and reads or writes; lists and sets are stored as one string made by PLUtil.join and read
 * back with PLUtil.split, JSON values as their text, and DateTime values as epoch milliseconds.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every method is static and shares the single preferences object below.
 */
public class SettingsManager
{
	/**
	 * Opened once, when the class is first loaded, so PLApplication.getContext() must already
	 * return a usable Context by then; every read and write in this class goes through this one
	 * instance.
	 */
	private static SharedPreferences settings = PLApplication
			.getContext().getSharedPreferences("common", Context.MODE_PRIVATE);

	/**
	 * Constructor arguments are, in order: the stored type, an optional element type for List or
	 * Set values, the key or key prefix, a default value, whether the key is variable, and an
	 * optional list of allowed suffixes. The shorter constructors leave the missing ones null or
	 * false.
	 */
	public enum Setting
	{
		AdminAppAutoLogout(Boolean.class, "adminAppAutoLogout",
				Boolean.FALSE),
		AdvertisementFrequencies(JSONObject.class,
				"advertisementFrequencies", null),
		AdvertisementTicksLeftOnPage(Integer.class,
				"advertisementTicksLeftOnPage", -1),
		AdvertisementTicksUntilNextAd(Integer.class,
				"advertisementTicksUntilNextAd", -1),
		AlertTriggers(JSONArray.class, "alertTriggers", null),
		AlertTriggersNeedUpdating(Boolean.class,
				"alert_triggers_need_updating", Boolean.FALSE),
		AppAutoLoggedOut(Boolean.class, "appAutoLoggedOut", Boolean.FALSE),
		AppLastUseTime(DateTime.class, "appLastUseTime", null),
		AssignmentsReverseSort(Boolean.class, "assignmentsReverseSort",
				Boolean.FALSE),
		AuthToken(String.class, "auth_token", ""),
		BatchBlackoutDuration(Integer.class, "batch_blackoutDuration", 0),
		BatchBlackoutStartTime(String.class, "batch_blackoutStartTime", ""),
		BatchCategories(JSONArray.class, "batch_categories", null),
		BatchDefaultLanguage(String.class, "batch_default_language", ""),
		BatchIgnoreBlackoutEnabled(Boolean.class,
				"batch_ignoreBlackoutEnabled", Boolean.FALSE),
		BatchLanguages(JSONArray.class, "batch_languages", null),
		BatchParentsEnabled(Boolean.class, "batch_parentsEnabled",
				Boolean.FALSE),
		BatchPermissions(JSONObject.class, "batch_permissions", null),
		BatchPriorities(JSONArray.class, "batch_priorities", null),
		BatchTranslateEnabled(Boolean.class, "batch_translateEnabled",
				Boolean.FALSE),
		/**
		 * A variable constant with no suffix list accepts any suffix, so BusinessesV with the
		 * suffix 42 is stored under "businesses-42".
		 */
		BusinessesV(JSONArray.class, null, "businesses-", null, true),
		BusinessesTagsV(JSONArray.class, null, "businesses-tags-", null, true),
		BusinessTagV(String.class, null, "businessTag-", "", true),
		BusinessTypes(JSONObject.class, "businessTypes", null),
		ButtonTitleV(String.class, null, "BUTTON_TITLE_", "", true),
		CalendarV(DateTime.class, null, "calendar-", null, true),
		CalendarColorIndex(Integer.class, "calendar_color_index", 0),
		/**
		 * With the suffix list {"", "_CAFETERIA"}, only those two strings are accepted: "" gives
		 * the bare key "calendar_defaultview_native" and "_CAFETERIA" gives
		 * "calendar_defaultview_native_CAFETERIA". Any other suffix, including an Integer, throws
		 * in getVariableKey.
		 */
		CalendarDefaultViewNativeV(Boolean.class, null,
				"calendar_defaultview_native", Boolean.FALSE, true, new String[] { "", "_CAFETERIA" }),
		CalendarEventLabelsAccounts(String.class,
				"calendarEventLabelsAccounts", "Accounts"),
		CalendarEventLabelsDocuments(String.class,
				"calendarEventLabelsDocuments", "Documents"),
		CalendarNativeListViewV(Boolean.class, null,
				"calendar_native_list_view", Boolean.FALSE, true, new String[] { "", "_CAFETERIA" }),
		CalendarTracks(JSONArray.class, "calendarTracks", null),
		/**
		 * A variable Set of Integers, read and written through getIntegerSetV and setIntegerSetV
		 * with one of the two allowed suffixes.
		 */
		CalendarsSelectedNativeV(Set.class, Integer.class,
				"calendars_selected_native", null, true, new String[] { "", "_CAFETERIA" }),
		CalendarsWebSelectedV(Integer.class, null, "calendars_web_selected",
				0, true, new String[] { "", "_CAFETERIA" }),
		CanConfigureAlerts(Boolean.class, "can_configure_alerts",
				Boolean.FALSE),
		CommunityAppRequireLogin(Boolean.class,
				"communityAppRequireLogin", Boolean.FALSE),
		CustomTopStoryFeeds(Boolean.class, "custom_top_story_feeds",
				Boolean.FALSE),
		/**
		 * Uses the constructor that takes an element type but no default, so its default is null
		 * and it is not variable.
		 */
		DeletedMessages(List.class, Integer.class, "deletedMessages"),
		DeveloperMode(Boolean.class, "developer_mode", Boolean.FALSE),
		DirectoryInfo(JSONObject.class, "directoryInfo", null),
		DirectoryRecentStaff(List.class, Integer.class,
				"directory_recent_staff"),
		DirectoryRecentOrgs(List.class, Integer.class, "directory_recent_orgs"),
		FacebookLogin(Boolean.class, "facebookLogin", Boolean.FALSE),
		FacebookMultiple(Boolean.class, "facebook_multiple", Boolean.FALSE),
		FacebookRecent(List.class, Integer.class, "facebook_recent"),
		FacebookSelected(Integer.class, "facebook_selected", 0),
		FlyerOrgIDs(Set.class, Integer.class, "flyer_org_ids"),
		/**
		 * The default is the primitive true, autoboxed to Boolean, so getBoolean(FlyerGridView)
		 * yields true when nothing is stored.
		 */
		FlyerGridView(Boolean.class, "flyer_grid_view", true),
		GcmToken(String.class, "gcm_token", ""),
		GoogleLogin(Boolean.class, "googleLogin", Boolean.FALSE),
		GoogleToken(String.class, "google_token", ""),
		GroupEventsByTime(Boolean.class, "groupEventsByTime", Boolean.FALSE),
		HasEula(Boolean.class, "hasEula", Boolean.FALSE),
		HelpShownSendMessageSelectLanguage(Boolean.class,
				"helpShownSendMessageSelectLanguage", Boolean.FALSE),
		InboxFollowing(Set.class, Integer.class, "inbox_following"),
		LastHomeInfoRequestDateTime(String.class,
				"lastHomeInfoRequestDateTime", ""),
		LastResourcesOrgID(Integer.class, "lastResourcesOrgID", 0),
		Locale(String.class, "locale", ""),
		LoginEnabled(Boolean.class, "loginEnabled", Boolean.FALSE),
		LoginHelpText(String.class, "loginHelpText", ""),
		LoginID(String.class, "loginID", ""),
		LoginOrganization(Integer.class, "login_organization", 0),
		Market(String.class, "market", ""),
		MarketplaceOrgIDs(Set.class, Integer.class, "marketplace_org_ids"),
		MarketplaceSource(String.class, "marketplace_source", ""),
		MarqueeEntryIDs(List.class, Integer.class, "marquee_entry_ids", null),
		MediaGridView(Boolean.class, "media_grid_view", Boolean.FALSE),
		MediaSourcesSelected(Set.class, Integer.class, "media_sources_selected"),
		MyAccountID(Integer.class, "my_account_id", 0),
		MyEvents(Set.class, String.class, "myEvents"),
		MyEventsEnabled(Boolean.class, "myEventsEnabled", Boolean.FALSE),
		MyOrgs(Set.class, Integer.class, "my_orgs"),
		NativeCalendarsV(Boolean.class, null, "native_calendars",
				Boolean.FALSE, true, new String[] { "", "_CAFETERIA" }),
		NewsEntries(List.class, Integer.class, "news_entries"),
		NewsSelected(Set.class, Integer.class, "news_selected"),
		OrgLabel(String.class, "orgLabel", ""),
		OrgLabelPlural(String.class, "orgLabelPlural", ""),
		OrgName(String.class, "org_name", ""),
		OrgStatuses(JSONArray.class, "org_statuses", null),
		OrgsWithCalendarsV(List.class, Integer.class, "orgsWithCalendars",
				null, true, new String[] { "", "_CAFETERIA" }),
		OrgsWithChangeStatusPermission(List.class, Integer.class,
				"orgsWithChangeStatusPermission"),
		OrgsWithManageSocialMediaPermission(List.class, Integer.class,
				"orgsWithManageSocialMediaPermission"),
		OrgsWithMediaSources(List.class, Integer.class,
				"orgsWithMediaSources"),
		OrgsWithNews(List.class, Integer.class, "orgsWithNews"),
		OrgsWithResources(List.class, Integer.class, "orgsWithResources"),
		OrgsWithSendPermission(List.class, Integer.class, "orgsWithSendPermission"),
		OrgsWithSports(List.class, Integer.class, "orgsWithSports"),
		OverriddenStaleThreshold(Integer.class, "overriddenStaleThreshold", 0),
		OverriddenAdminAppAutoLogout(Integer.class, "overriddenAdminAppAutoLogout", 0),
		PebClient(Boolean.class, "peb_client", Boolean.FALSE),
		Permissions(JSONObject.class, "permissions", null),
		PermissionsAdded(Boolean.class, "permissions_added", Boolean.FALSE),
		ProtectedSourceTypes(List.class, String.class, "protectedSourceTypes"),
		PublicInfoEnabled(Boolean.class, "publicInfoEnabled", Boolean.FALSE),
		ReturnSelectedSources(Boolean.class, "returnSelectedSources", Boolean.FALSE),
		RequestedHomeInfoAfterLoggingIn(Boolean.class,
				"requestedHomeInfoAfterLoggingIn", Boolean.FALSE),
		RoleTypes(List.class, String.class, "roleTypes"),
		SelectedLanguageID(String.class, "selectedLanguageID", ""),
		SelectedLanguageName(String.class, "selectedLanguageName", ""),
		SetupWizardShown(Boolean.class, "ALREADY_VISITED", Boolean.FALSE),
		SharePopupLaunchCount(Integer.class, "share_popup_launch_count", 0),
		SharePopupShown(Boolean.class, "share_popup_shown", Boolean.FALSE),
		ShowCalendar(Boolean.class, "show_calendar", Boolean.FALSE),
		ShowForgotPassword(Boolean.class, "showForgotPassword", Boolean.TRUE),
		SingleBusinessTypeID(Integer.class, "singleBusinessTypeID", 0),
		SmsMaxCharCount7Bit(Integer.class, "smsMaxCharCount7Bit", 0),
		SmsMaxCharCount16Bit(Integer.class, "smsMaxCharCount16Bit", 0),
		SociabilityGuide(String.class, "sociability_guide", ""),
		SociabilityOrganizationIDs(List.class, Integer.class,
				"sociability_organization_ids"),
		SociabilitySelectedOrgs(Set.class, Integer.class,
				"sociability_selected_orgs"),
		SocialMediaDefaultOrgID(Integer.class, "socialMediaDefaultOrgID", 0),
		SocialMediaMultipleOrgs(Boolean.class, "socialMediaMultipleOrgs",
				Boolean.FALSE),
		Sports(Boolean.class, "sports_updates", Boolean.FALSE),
		SportsEntries(List.class, Integer.class, "sports_entries"),
		SportsSelected(Set.class, Integer.class, "sports_selected"),
		SportScore(Boolean.class, "sports_scores", Boolean.FALSE),
		SportScoreMultiple(Boolean.class, "sports_scores_multiple",
				Boolean.FALSE),
		SportScoreOrgs(List.class, Integer.class, "SPORTSCORE_orgs"),
		SportScoreRecent(List.class, Integer.class, "SPORTSCORE_recent"),
		SportScoreSelected(Integer.class, "SPORTSCORE_selected", 0),
		SportWebsite(Boolean.class, "sports_sites", Boolean.FALSE),
		SportWebsiteMultiple(Boolean.class, "sports_sites_multiple",
				Boolean.FALSE),
		SportWebsiteOrgs(List.class, Integer.class, "SPORTWEBSITE_orgs"),
		SportWebsiteRecent(List.class, Integer.class, "SPORTWEBSITE_recent"),
		SportWebsiteSelected(Integer.class, "SPORTWEBSITE_selected", 0),
		Super(Boolean.class, "super_updates", Boolean.FALSE),
		SuperBio(Boolean.class, "super_bio", Boolean.FALSE),
		SuperEntries(List.class, Integer.class, "super_entries"),
		SuperSelected(Set.class, Integer.class, "super_selected"),
		TestCallPhoneNumber(String.class, "test_call_phone_number", ""),
		Timezone(String.class, "timezone", ""),
		TipCategories(List.class, String.class, "tip_categories"),
		TipLineAlertText(String.class, "tipLineAlertText", ""),
		TipLineAnonymous(Boolean.class, "tipline_anonymous", Boolean.TRUE),
		TipLineCategory(String.class, "tipline_category", ""),
		TipLineDefaultAnonymous(Boolean.class, "tipLineDefaultAnonymous",
				Boolean.TRUE),
		TipLineEmail(String.class, "tipline_email", ""),
		TipLineForceIdentity(Boolean.class, "tipLineForceIdentity",
				Boolean.FALSE),
		TipLineHasImage(Boolean.class, "tipline_has_image", Boolean.FALSE),
		TipLineOrganization(Integer.class, "tipline_organization", 0),
		TipLineLocation(Boolean.class, "tipline_location", Boolean.FALSE),
		TipLineName(String.class, "tipline_name", ""),
		TipLinePhone(String.class, "tipline_phone", ""),
		TipLinePlaceholder(String.class, "tipLinePlaceholder", ""),
		TipLineShow911Alert(Boolean.class, "tipLineShow911Alert", Boolean.TRUE),
		TipLineShowOrgSelection(Boolean.class, "tipLineShowOrgSelection",
				Boolean.FALSE),
		TipLineTip(String.class, "tipline_tip", ""),
		TracksEventsV(JSONObject.class, null, "tracks_events_", null, true),
		TranslationLanguages(JSONArray.class, "translation_languages", null),
		TwitterMultiple(Boolean.class, "twitter_multiple", Boolean.FALSE),
		TwitterRecent(List.class, Integer.class, "twitter_recent"),
		TwitterSelected(Integer.class, "twitter_selected", 0),
		TwitterCharactersReservedPerMedia(Integer.class, "twitterCharactersReservedPerMedia", 23),
		ValidAddressLocations(JSONArray.class, "validAddressLocations", null),
		ValidEmailAddressLocations(JSONArray.class,
				"validEmailAddressLocations", null),
		ValidPhoneNumberLocations(JSONArray.class,
				"validPhoneNumberLocations", null),
		ValidPhoneLengths(JSONArray.class, "valid_phone_lengths", null),
		ViewStaffDirectory(Boolean.class, "viewStaffDirectory", Boolean.FALSE),
		VirtualHost(String.class, "virtual_host", ""),
		WebCalendarsV(Boolean.class, null, "web_calendars", Boolean.FALSE,
				true, new String[] { "", "_CAFETERIA" }),
		WebCalendarsMultipleV(Boolean.class, null, "web_calendars_multiple",
				Boolean.FALSE, true, new String[] { "", "_CAFETERIA" }),
		/**
		 * A variable List of Integers, so recent entries go through addRecentIntegerV with "" or
		 * "_CAFETERIA" as the suffix.
		 */
		WebRecentV(List.class, Integer.class, "WEB_recent", null, true, new String[] { "", "_CAFETERIA" }),
		YouTubeMultiple(Boolean.class, "youtube_multiple", Boolean.FALSE),
		YouTubeRecent(List.class, Integer.class, "youtube_recent"),
		YouTubeSelected(Integer.class, "youtube_selected", 0);

		/**
		 * The type that every typed accessor must name. verifyClass compares it by identity, so
		 * List.class and ArrayList.class are not interchangeable.
		 */
		@NonNull
		private final Class<?> klass;

		/**
		 * Element type for List and Set settings. It is null for all others, which makes every
		 * list or set accessor fail verifySecondaryClass on them.
		 */
		@Nullable
		private final Class<?> secondaryKlass;

		/**
		 * For a fixed setting this is the full preference key; for a variable one it is the prefix
		 * that getVariableKey extends.
		 */
		@NonNull
		private final String key;

		/**
		 * Read only by getBoolean(Setting), getInteger(Setting), getString(Setting) and the
		 * two-argument getStringV; all other getters ignore it.
		 */
		@Nullable
		private final Object defaultValue;

		/**
		 * True when the key must be built from a suffix; getKey() and getVariableKey(Object) each
		 * throw when called on the wrong kind of setting.
		 */
		private final boolean variable;

		/**
		 * Allowed suffixes, matched with equals. An empty list means any suffix is accepted, and
		 * the list is never null because the constructor always creates it.
		 */
		private final List<Object> validSuffixes;

		Setting(@NonNull Class<?> klass, @NonNull String key,
				@Nullable Object defaultValue)
		{
			this(klass, null, key, defaultValue);
		}

		Setting(@NonNull Class<?> klass,
				@Nullable Class<?> secondaryKlass, @NonNull String key)
		{
			this(klass, secondaryKlass, key, null);
		}

		Setting(@NonNull Class<?> klass,
				@Nullable Class<?> secondaryKlass, @NonNull String key,
				@Nullable Object defaultValue)
		{
			this(klass, secondaryKlass, key, defaultValue, false);
		}

		Setting(@NonNull Class<?> klass,
				@Nullable Class<?> secondaryKlass, @NonNull String key,
				@Nullable Object defaultValue, boolean variable)
		{
			this(klass, secondaryKlass, key, defaultValue, variable, null);
		}

		/**
		 * All the shorter constructors end here. The suffix array's elements are added to a new
		 * list, so later changes to the caller's array do not affect the constant.
		 */
		Setting(@NonNull Class<?> klass,
				@Nullable Class<?> secondaryKlass, @NonNull String key,
				@Nullable Object defaultValue, boolean variable,
				@Nullable Object[] suffixes)
		{
			this.klass = klass;
			this.secondaryKlass = secondaryKlass;
			this.key = key;
			this.defaultValue = defaultValue;
			this.variable = variable;

			this.validSuffixes = new ArrayList<>();

			if (suffixes != null)
			{
				Collections.addAll(this.validSuffixes, suffixes);
			}
		}

		/**
		 * Returns the full key of a fixed setting. Calling it on a variable setting throws, which
		 * stops a bare prefix from being used as a key.
		 */
		public String getKey()
		{
			if (this.variable)
			{
				throw new IllegalArgumentException(String.format(
						"Setting %1$s is variable. Use getVariableKey(String).",
						this.name()));
			}
			return this.key;
		}

		/**
		 * Every private accessor resolves its key here. A null suffix means the plain key, so a
		 * public non-V method on a variable setting and a V method on a fixed one both end in
		 * IllegalArgumentException.
		 */
		private String getKey(@Nullable Object suffix)
		{
			return (suffix == null ? this.getKey()
					: this.getVariableKey(suffix));
		}

		/**
		 * Appends suffix.toString() directly to the prefix with no separator; any separator, such
		 * as the dash in "businesses-", is part of the stored prefix.
		 */
		public String getVariableKey(@NonNull Object suffix)
		{
			if (!this.variable)
			{
				throw new IllegalArgumentException(String.format(
						"Setting %1$s is not variable.", this.name()));
			}

			// Checked only when a suffix list exists; contains uses equals, so the suffix must
			// match one listed String exactly.
			if (!this.validSuffixes.isEmpty() && !this.validSuffixes.contains(suffix))
			{
				throw new IllegalArgumentException(String.format("Setting %1$s does not allow the suffix %2$s.", this.name(), suffix.toString()));
			}

			return (this.key + suffix.toString());
		}

		/**
		 * Rejects a getter or setter of the wrong type before any preference is touched. For
		 * example, getInteger(DeveloperMode, 0) throws here because DeveloperMode holds a Boolean.
		 */
		private void verifyClass(@NonNull Class<?> klass)
		{
			if (klass != this.klass)
			{
				throw new IllegalArgumentException(String.format(
						"Setting %1$s requires a(n) %2$s.", this.name(),
						this.klass));
			}
		}

		/**
		 * Called after verifyClass by the list and set accessors, so that getIntegerList on a List
		 * of Strings throws here instead of failing later in Integer.parseInt.
		 */
		private void verifySecondaryClass(@NonNull Class<?> klass)
		{
			if (klass != this.secondaryKlass)
			{
				throw new IllegalArgumentException(String.format(
						"Setting %1$s requires secondary class %2$s.",
						this.name(), this.secondaryKlass));
			}
		}

		/**
		 * Linear search that compares the raw key field, ignoring case, so a variable setting
		 * matches only its bare prefix and never a suffixed key. The first match in declaration
		 * order wins, and an unknown key throws RuntimeException rather than returning null.
		 */
		public static Setting fromKey(@NonNull String key)
		{
			for (Setting s : values())
			{
				if (s.key.equalsIgnoreCase(key))
				{
					return s;
				}
			}

			throw new RuntimeException(String.format("No setting found for key %1$s.", key));
		}
	}

	/**
	 * Keeps a most-recent-first list of at most five distinct integers. For a stored list
	 * 3,7,9,1,4, adding 9 moves it to the front, giving 9,3,7,1,4; adding 8 instead gives
	 * 8,3,7,9,1,4, and the trim then drops the 4.
	 */
	private static void _addRecentInteger(@NonNull Setting s,
			@Nullable Object suffix, @NonNull Integer value)
	{
		// Reading through _getIntegerList enforces that the setting is a List of Integers. The
		// result is turned into a LinkedList so addFirst and removeLast can be used.
		LinkedList<Integer> recent = PLUtil
				.newLinkedList(_getIntegerList(s, suffix));

		if (recent.contains(value))
		{
			// value is an Integer object, so this calls remove(Object) and deletes the matching
			// element rather than the element at that index; only the first occurrence is removed.
			recent.remove(value);
		}

		recent.addFirst(value);

		// A loop rather than a single removal, so a longer list stored through setIntegerList is
		// also cut down to five entries.
		while (recent.size() > 5)
		{
			recent.removeLast();
		}

		_setList(s, recent, Integer.class, suffix);
	}

	/**
	 * Removes the key entirely. This is the only way here to make exists return false again,
	 * because the JSON setters store an empty string for null instead of removing the key.
	 */
	private static void _delete(@NonNull Setting s, @Nullable Object suffix)
	{
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a following read in this process already sees the change.
		settings.edit().remove(s.getKey(suffix)).apply();
	}

	private static boolean _exists(@NonNull Setting s,
			@Nullable Object suffix)
	{
		// True for any value stored under the key, whatever its type, including the empty string
		// that the JSON setters write for null.
		return settings.contains(s.getKey(suffix));
	}

	/**
	 * Passes the caller's default straight to getBoolean; the type check runs first, so a
	 * non-Boolean setting throws before the file is read.
	 */
	@NonNull
	private static Boolean _getBoolean(@NonNull Setting s,
			@Nullable Object suffix, @NonNull Boolean defaultValue)
	{
		s.verifyClass(Boolean.class);
		return settings.getBoolean(s.getKey(suffix), defaultValue);
	}

	@Nullable
	private static DateTime _getDateTime(@NonNull Setting s,
			@Nullable Object suffix, @Nullable DateTime time)
	{
		s.verifyClass(DateTime.class);

		// A stored value of 0 means no time has been saved
		final Long millis = settings.getLong(s.getKey(suffix), 0);
		// Because 0 doubles as "absent", a DateTime at exactly the epoch instant is written but is
		// read back as the caller's default.
		return (millis != 0 ? new DateTime(millis) : time);
	}

	@NonNull
	private static Integer _getInteger(@NonNull Setting s,
			@Nullable Object suffix, @NonNull Integer defaultValue)
	{
		s.verifyClass(Integer.class);
		// The default is unboxed here, so it must not be null. If the key holds a value of another
		// type, SharedPreferences.getInt throws ClassCastException.
		return settings.getInt(s.getKey(suffix), defaultValue);
	}

	@NonNull
	private static List<Integer> _getIntegerList(@NonNull Setting s,
			@Nullable Object suffix)
	{
		s.verifyClass(List.class);
		s.verifySecondaryClass(Integer.class);

		// A missing key reads as an empty string, which then goes through PLUtil.split like any
		// stored value.
		String serializedValue = settings.getString(s.getKey(suffix), "");
		List<String> splitList = PLUtil.split(serializedValue);
		List<Integer> ret = new ArrayList<>();

		for (String str : splitList)
		{
			// Integer.parseInt throws NumberFormatException for any element that is not a decimal
			// integer, so one bad element fails the whole read.
			ret.add(Integer.parseInt(str));
		}

		return ret;
	}

	@NonNull
	private static Set<Integer> _getIntegerSet(@NonNull Setting s,
			@Nullable Object suffix)
	{
		s.verifyClass(Set.class);
		s.verifySecondaryClass(Integer.class);

		List<String> stringList = PLUtil.split(settings.getString(s.getKey(suffix), ""));
		// The HashSet drops duplicate values and keeps no order, unlike the list reader above.
		Set<Integer> ret = new HashSet<>();

		for (String str : stringList)
		{
			ret.add(Integer.parseInt(str));
		}

		return ret;
	}

	@Nullable
	private static JSONArray _getJsonArray(@NonNull Setting s,
			@Nullable Object suffix)
	{
		s.verifyClass(JSONArray.class);

		// The default is null, so both a missing key and a stored empty string reach
		// PLUtil.validateString, which decides whether parsing is attempted.
		String serializedValue = settings.getString(s.getKey(suffix), null);

		if (PLUtil.validateString(serializedValue))
		{
			JSONArray array = null;

			// Invalid JSON is swallowed and yields null, the same result as a missing value, so
			// callers cannot tell the two apart.
			try
			{
				array = new JSONArray(serializedValue);
			}
			catch (JSONException e)
			{
			}

			return array;
		}

		return null;
	}

	@Nullable
	private static JSONObject _getJsonObject(@NonNull Setting s,
			@Nullable Object suffix)
	{
		s.verifyClass(JSONObject.class);

		// Mirrors _getJsonArray: text that is missing, rejected by PLUtil.validateString, or not a
		// JSON object all produce null.
		String serializedValue = settings.getString(s.getKey(suffix), null);

		if (PLUtil.validateString(serializedValue))
		{
			JSONObject object = null;

			try
			{
				object = new JSONObject(serializedValue);
			}
			catch (JSONException e)
			{
			}

			return object;
		}

		return null;
	}

	@Nullable
	private static String _getString(@NonNull Setting s,
			@Nullable Object suffix, @Nullable String defaultValue)
	{
		// Unlike the list and set readers, this returns the default unchanged when the key is
		// absent, so a null default gives a null result.
		s.verifyClass(String.class);
		return settings.getString(s.getKey(suffix), defaultValue);
	}

	@NonNull
	private static List<String> _getStringList(@NonNull Setting s,
			@Nullable Object suffix)
	{
		s.verifyClass(List.class);
		s.verifySecondaryClass(String.class);
		// Elements come back exactly as PLUtil.split yields them, so a String element survives a
		// write and read only as far as PLUtil.join and PLUtil.split treat it the same way.
		return PLUtil.split(settings.getString(s.getKey(suffix), ""));
	}

	@NonNull
	private static Set<String> _getStringSet(@NonNull Setting s,
			@Nullable Object suffix)
	{
		s.verifyClass(Set.class);
		s.verifySecondaryClass(String.class);

		// Parses the stored text the same way as _getStringList, then collects the result into a
		// set so duplicates collapse.
		return PLUtil.newHashSet(PLUtil.split(
				settings.getString(s.getKey(suffix), "")));
	}

	private static void _setBoolean(@NonNull Setting s,
			@Nullable Object suffix, @NonNull Boolean value)
	{
		s.verifyClass(Boolean.class);
		// Each setter commits its own editor with apply, so writing several settings takes several
		// separate edits, none of them atomic with the others.
		settings.edit().putBoolean(s.getKey(suffix), value).apply();
	}

	private static void _setDateTime(@NonNull Setting s,
			@Nullable Object suffix, @NonNull DateTime value)
	{
		s.verifyClass(DateTime.class);
		// Stored as epoch milliseconds, so the time zone of value is not kept; _getDateTime
		// rebuilds the DateTime in the default zone.
		settings.edit().putLong(s.getKey(suffix), value.getMillis()).apply();
	}

	private static void _setInteger(@NonNull Setting s,
			@Nullable Object suffix, @NonNull Integer value)
	{
		s.verifyClass(Integer.class);
		settings.edit().putInt(s.getKey(suffix), value).apply();
	}

	private static void _setIntegerSet(@NonNull Setting s,
			@Nullable Object suffix, @NonNull Set<Integer> value)
	{
		s.verifyClass(Set.class);
		s.verifySecondaryClass(Integer.class);

		// Produces the same string form that _getIntegerSet later splits and parses back.
		String serializedValue = PLUtil.join(value);
		settings.edit().putString(s.getKey(suffix), serializedValue).apply();
	}

	private static void _setJsonArray(@NonNull Setting s,
			@Nullable Object suffix, @Nullable JSONArray value)
	{
		s.verifyClass(JSONArray.class);

		// A null array is written as an empty string rather than removing the key, so exists still
		// reports true afterwards.
		if (value != null)
		{
			String serializedValue = value.toString();
			settings.edit().putString(s.getKey(suffix), serializedValue).apply();
		}
		else
		{
			settings.edit().putString(s.getKey(suffix), "").apply();
		}
	}

	private static void _setJsonObject(@NonNull Setting s,
			@Nullable Object suffix, @Nullable JSONObject value)
	{
		s.verifyClass(JSONObject.class);

		if (value != null)
		{
			String serializedValue = value.toString();
			settings.edit().putString(s.getKey(suffix), serializedValue).apply();
		}
		else
		{
			// As in _setJsonArray, null becomes an empty string, not a deletion.
			settings.edit().putString(s.getKey(suffix), "").apply();
		}
	}

	/**
	 * Shared by the Integer and String list setters and by _addRecentInteger. The klass argument
	 * is only checked against the setting's element type; the elements themselves are joined as
	 * given.
	 */
	private static <T> void _setList(@NonNull Setting s,
			@NonNull Iterable<T> value, @NonNull Class<T> klass,
			@Nullable Object suffix)
	{
		s.verifyClass(List.class);
		s.verifySecondaryClass(klass);

		settings.edit().putString(s.getKey(suffix), PLUtil.join(value)).apply();
	}

	private static void _setString(@NonNull Setting s,
			@Nullable Object suffix, @NonNull String value)
	{
		s.verifyClass(String.class);
		settings.edit().putString(s.getKey(suffix), value).apply();
	}

	/**
	 * Set settings are written here rather than through _setList, whose List check would reject
	 * them.
	 */
	private static void _setStringSet(@NonNull Setting s,
			@Nullable Object suffix, @NonNull Set<String> value)
	{
		s.verifyClass(Set.class);
		s.verifySecondaryClass(String.class);

		String serializedValue = PLUtil.join(value);
		settings.edit().putString(s.getKey(suffix), serializedValue).apply();
	}

	/**
	 * Works for a fixed List of Integer setting such as TwitterRecent; a variable one such as
	 * WebRecentV must use addRecentIntegerV.
	 */
	public static void addRecentInteger(@NonNull Setting s,
			@NonNull Integer value)
	{
		_addRecentInteger(s, null, value);
	}

	public static void addRecentIntegerV(@NonNull Setting s,
			@NonNull Object suffix, @NonNull Integer value)
	{
		_addRecentInteger(s, suffix, value);
	}

	/**
	 * Removes every key in the "common" file, fixed and variable alike; afterwards each getter
	 * falls back exactly as it does for a missing key.
	 */
	public static void clearAllSettings()
	{
		settings.edit().clear().apply();
	}

	public static void delete(@NonNull Setting s)
	{
		_delete(s, null);
	}

	public static void deleteV(@NonNull Setting s, @NonNull Object suffix)
	{
		_delete(s, suffix);
	}

	/**
	 * Checks only for the fixed key; a variable setting needs existsV with a suffix.
	 */
	public static boolean exists(@NonNull Setting s)
	{
		return _exists(s, null);
	}

	public static boolean existsV(@NonNull Setting s, @NonNull Object suffix)
	{
		return _exists(s, suffix);
	}

	/**
	 * Uses the constant's default, or FALSE when that default is null. The cast runs before the
	 * type check, so passing a non-Boolean setting with a non-null default, such as AuthToken,
	 * throws ClassCastException rather than IllegalArgumentException.
	 */
	@NonNull
	public static Boolean getBoolean(@NonNull Setting s)
	{
		return _getBoolean(s, null, (s.defaultValue == null ?
				Boolean.FALSE :
				(Boolean) s.defaultValue));
	}

	/**
	 * The explicit default overrides the one declared on the constant.
	 */
	@NonNull
	public static Boolean getBoolean(@NonNull Setting s,
			@NonNull Boolean defaultValue)
	{
		return _getBoolean(s, null, defaultValue);
	}

	@NonNull
	public static Boolean getBooleanV(@NonNull Setting s,
			@NonNull Object suffix, @NonNull Boolean defaultValue)
	{
		return _getBoolean(s, suffix, defaultValue);
	}

	/**
	 * Returns the stored time when one is saved and defaultValue otherwise, which is why a
	 * non-null default guarantees a non-null result.
	 */
	@Contract("_, !null -> !null")
	public static DateTime getDateTime(@NonNull Setting s,
			@Nullable DateTime defaultValue)
	{
		return _getDateTime(s, null, defaultValue);
	}

	@Nullable
	public static DateTime getDateTimeV(@NonNull Setting s,
			@NonNull Object suffix, @Nullable DateTime defaultValue)
	{
		return _getDateTime(s, suffix, defaultValue);
	}

	/**
	 * Falls back to 0 only when the constant has no default. Declared defaults, such as -1 for the
	 * advertisement tick counters or 23 for TwitterCharactersReservedPerMedia, are used as given;
	 * the same cast-before-check order as getBoolean applies.
	 */
	@NonNull
	public static Integer getInteger(@NonNull Setting s)
	{
		return _getInteger(s, null, (s.defaultValue == null ?
				0 :
				(Integer) s.defaultValue));
	}

	@NonNull
	public static Integer getInteger(@NonNull Setting s,
			@NonNull Integer defaultValue)
	{
		return _getInteger(s, null, defaultValue);
	}

	/**
	 * Builds a new ArrayList on each call, so changing the returned list does not change the
	 * stored value until setIntegerList is called.
	 */
	@NonNull
	public static List<Integer> getIntegerList(@NonNull Setting s)
	{
		return _getIntegerList(s, null);
	}

	@NonNull
	public static List<Integer> getIntegerListV(@NonNull Setting s,
			@NonNull Object suffix)
	{
		return _getIntegerList(s, suffix);
	}

	@NonNull
	public static Set<Integer> getIntegerSet(@NonNull Setting s)
	{
		return _getIntegerSet(s, null);
	}

	@NonNull
	public static Set<Integer> getIntegerSetV(@NonNull Setting s,
			@NonNull Object suffix)
	{
		return _getIntegerSet(s, suffix);
	}

	@NonNull
	public static Integer getIntegerV(@NonNull Setting s,
			@NonNull Object suffix, @NonNull Integer defaultValue)
	{
		return _getInteger(s, suffix, defaultValue);
	}

	/**
	 * May return null for a missing, empty or unparseable value; there is no default parameter.
	 */
	@Nullable
	public static JSONArray getJsonArray(@NonNull Setting s)
	{
		return _getJsonArray(s, null);
	}

	@Nullable
	public static JSONArray getJsonArrayV(@NonNull Setting s,
			@NonNull Object suffix)
	{
		return _getJsonArray(s, suffix);
	}

	@Nullable
	public static JSONObject getJsonObject(@NonNull Setting s)
	{
		return _getJsonObject(s, null);
	}

	@Nullable
	public static JSONObject getJsonObjectV(@NonNull Setting s,
			@NonNull Object suffix)
	{
		return _getJsonObject(s, suffix);
	}

	/**
	 * Casts the constant's default to String, so a non-String setting with a non-null default
	 * throws ClassCastException before the type check.
	 */
	@Nullable
	public static String getString(@NonNull Setting s)
	{
		return _getString(s, null, (String) s.defaultValue);
	}

	@Nullable
	@Contract("_, !null -> !null")
	public static String getString(@NonNull Setting s,
			@Nullable String defaultValue)
	{
		return _getString(s, null, defaultValue);
	}

	@NonNull
	public static List<String> getStringList(@NonNull Setting s)
	{
		return _getStringList(s, null);
	}

	@NonNull
	public static Set<String> getStringSet(@NonNull Setting s)
	{
		return _getStringSet(s, null);
	}

	/**
	 * Uses the constant's declared default, which is an empty string for each variable String
	 * setting declared above.
	 */
	@Nullable
	public static String getStringV(@NonNull Setting s,
			@NonNull Object suffix)
	{
		return _getString(s, suffix, (String) s.defaultValue);
	}

	@Nullable
	public static String getStringV(@NonNull Setting s,
			@NonNull Object suffix, @Nullable String defaultValue)
	{
		return _getString(s, suffix, defaultValue);
	}

	public static void setBoolean(@NonNull Setting s,
			@NonNull Boolean value)
	{
		_setBoolean(s, null, value);
	}

	public static void setBooleanV(@NonNull Setting s,
			@NonNull Object suffix, @NonNull Boolean value)
	{
		_setBoolean(s, suffix, value);
	}

	public static void setDateTime(@NonNull Setting s,
			@NonNull DateTime value)
	{
		_setDateTime(s, null, value);
	}

	public static void setDateTimeV(@NonNull Setting s,
			@NonNull Object suffix, @NonNull DateTime value)
	{
		_setDateTime(s, suffix, value);
	}

	public static void setInteger(@NonNull Setting s,
			@NonNull Integer value)
	{
		_setInteger(s, null, value);
	}

	/**
	 * Accepts a list of any length; only addRecentInteger trims a list to five entries.
	 */
	public static void setIntegerList(@NonNull Setting s,
			@NonNull List<Integer> value)
	{
		_setList(s, value, Integer.class, null);
	}

	public static void setIntegerListV(@NonNull Setting s,
			@NonNull Object suffix, @NonNull List<Integer> value)
	{
		_setList(s, value, Integer.class, suffix);
	}

	/**
	 * Set settings such as MyOrgs use this rather than setIntegerList, which would fail
	 * verifyClass on a Set setting.
	 */
	public static void setIntegerSet(@NonNull Setting s,
			@NonNull Set<Integer> value)
	{
		_setIntegerSet(s, null, value);
	}

	public static void setIntegerSetV(@NonNull Setting s,
			@NonNull Object suffix, @NonNull Set<Integer> value)
	{
		_setIntegerSet(s, suffix, value);
	}

	public static void setIntegerV(@NonNull Setting s,
			@NonNull Object suffix, @NonNull Integer value)
	{
		_setInteger(s, suffix, value);
	}

	/**
	 * Passing null stores an empty string; use delete to remove the key.
	 */
	public static void setJsonArray(@NonNull Setting s,
			@Nullable JSONArray value)
	{
		_setJsonArray(s, null, value);
	}

	public static void setJsonArrayV(@NonNull Setting s,
			@NonNull Object suffix, @Nullable JSONArray value)
	{
		_setJsonArray(s, suffix, value);
	}

	public static void setJsonObject(@NonNull Setting s,
			@Nullable JSONObject value)
	{
		_setJsonObject(s, null, value);
	}

	public static void setJsonObjectV(@NonNull Setting s,
			@NonNull Object suffix, @Nullable JSONObject value)
	{
		_setJsonObject(s, suffix, value);
	}

	/**
	 * A variable String setting such as ButtonTitleV needs setStringV; this form throws there
	 * because the key needs a suffix.
	 */
	public static void setString(@NonNull Setting s,
			@NonNull String value)
	{
		_setString(s, null, value);
	}

	/**
	 * Only for List settings of String, such as RoleTypes or TipCategories; Set settings of String
	 * use setStringSet.
	 */
	public static void setStringList(@NonNull Setting s,
			@NonNull List<String> value)
	{
		_setList(s, value, String.class, null);
	}

	public static void setStringSet(@NonNull Setting s,
			@NonNull Set<String> value)
	{
		_setStringSet(s, null, value);
	}

	/**
	 * The suffix is checked against the setting's allowed suffixes, if it has any, before anything
	 * is written.
	 */
	public static void setStringV(@NonNull Setting s,
			@NonNull Object suffix, @NonNull String value)
	{
		_setString(s, suffix, value);
	}
}
