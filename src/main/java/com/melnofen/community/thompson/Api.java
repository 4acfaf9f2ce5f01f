/*
 * Static helpers that turn method arguments and stored settings into API requests for alerts,
 * businesses, calendars, feeds, inbox, links, media, flyers, marketplace, the home screen and the
 * stream. Every request is made through one of the shared builders and finished with buildAndAdd,
 * and the built request object is returned where the method has a return type. The two
 * calendar-event methods decide, per selected calendar, whether a full fetch or a modified-since
 * fetch is needed from stored update stamps. They return a shortCircuitObjectRequest carrying an
 * empty JSONObject when nothing needs fetching, and otherwise register a pre-response hook that
 * records new stamps. Alert and device-token calls depend on the GCM registration ID being
 * present.
 */
package com.melnofen.community.thompson;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil.HttpMethod;
import net.dorrilin.common.PLUtil.ResourceSetting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.ApiDownloadRequest;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.ApiStringRequest;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.DownloadRequestBuilder;
import net.dorrilin.common.util.network.JsonArrayRequestBuilder;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;
import net.dorrilin.common.util.network.StringRequestBuilder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;

import static net.dorrilin.common.PLUtil.Resource.*;

/**
 * Holds no fields of its own, so every call reads its inputs from SettingsManager,
 * SharedPreferences, PLUtil or GCMRegistrar at the moment it runs, and two calls can differ if
 * settings changed in between.
 */
public class Api extends net.dorrilin.common.Api {

    /**
     * Builds two separate ALERT_TRIGGERS_DELETE requests, one for NewMessage and one for
     * OrgStatusChange, and hands the same listener to both builders. No result is returned, and
     * callers here pass stringNoop.
     */
    public static void AlertTriggersDeleteAnonymous(VolleyListener<String> listener) {
        String registrationID = GCMRegistrar.getRegistrationId(PLApplication.getContext());

        // Without a registration ID that passes validateString, nothing is built and the listener
        // is never handed to a builder.
        if (PLUtil.validateString(registrationID)) {
            StringRequestBuilder.with(ALERT_TRIGGERS_DELETE, listener)
                    .addParam("alertType", "NewMessage")
                    .addParam("token", registrationID)
                    .addParam("deviceType", "Android")
                    .buildAndAdd();

            StringRequestBuilder.with(ALERT_TRIGGERS_DELETE, listener)
                    .addParam("alertType", "OrgStatusChange")
                    .addParam("token", registrationID)
                    .addParam("deviceType", "Android")
                    .buildAndAdd();
        }
    }

    /**
     * Returns before reading the registration ID when GCMRegistrar reports the device as
     * unregistered, and still requires the ID to pass validateString afterwards. For orgIDs {5, 9}
     * and mobile true, two requests are built, each with mobile=1 and orgIDs as a JSON array of
     * both IDs, in the set's iteration order.
     */
    public static void AlertTriggersPutAnonymous(Set<Integer> orgIDs, boolean mobile, VolleyListener<String> listener) {
        if (!GCMRegistrar.isRegistered(PLApplication.getContext())) {
            return;
        }

        String registrationID = GCMRegistrar.getRegistrationId(PLApplication.getContext());

        if (PLUtil.validateString(registrationID)) {
            // These are the same two alert types that AlertTriggersDeleteAnonymous removes, so a
            // delete followed by a put replaces both triggers.
            String[] alertTypes = {"NewMessage", "OrgStatusChange"};
            for (String alertType : alertTypes) {
                // The whole orgIDs set goes into every request, so one call covers many
                // organizations per alert type, not one request per organization.
                StringRequestBuilder.with(ALERT_TRIGGERS_PUT, listener)
                        .addParam("alertType", alertType)
                        .addParam("mobile", mobile ? 1 : 0)
                        .addParam("token", registrationID)
                        .addParam("deviceType", "Android")
                        .addParam("orgIDs", new JSONArray(orgIDs))
                        .buildAndAdd();
            }
        }
    }

    public static ApiStringRequest AlertTypeDelete(String type, VolleyListener<String> listener) {
        return StringRequestBuilder.with(ALERTS_DELETE, listener)
                .addParam("alertType", type).buildAndAdd();
    }

    /**
     * unviewedCount=1 asks the ALERTS_COUNT resource for the unviewed count, and the JSONObject
     * result goes to the listener.
     */
    public static ApiJsonObjectRequest AlertsCountGet(VolleyListener<JSONObject> listener) {
        return JsonObjectRequestBuilder.with(ALERTS_COUNT, listener).addParam("unviewedCount", 1).buildAndAdd();
    }

    public static ApiJsonObjectRequest AlertsGet(String type, VolleyListener<JSONObject> listener) {
        return JsonObjectRequestBuilder.with(ALERTS, listener)
                .addParam("alertType", type)
                .buildAndAdd();
    }

    /**
     * Marks every alert of the given type as viewed in one request, because no alert ID is sent.
     */
    public static ApiStringRequest AlertsMarkAsRead(String alertType, VolleyListener<String> listener) {
        return StringRequestBuilder.with(ALERTS_MARK_READ, listener)
                .addParam("alertType", alertType)
                .addParam("viewed", true)
                .buildAndAdd();
    }

    /**
     * The business ID goes in through withSubstitutions, not as a query parameter, and
     * display=true is always added.
     */
    public static ApiJsonObjectRequest BusinessGet(int businessID, VolleyListener<JSONObject> listener) {
        return JsonObjectRequestBuilder.with(BUSINESS, listener)
                .addParam("display", true)
                .withSubstitutions(businessID).buildAndAdd();
    }

    public static ApiJsonObjectRequest BusinessTypesGet(VolleyListener<JSONObject> listener) {
        return JsonObjectRequestBuilder.with(BUSINESSES_TYPES, listener)
                .addParam("checkForBusiness", true)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest BusinessesGet(int businessTypeID, VolleyListener<JSONObject> listener) {
        return JsonObjectRequestBuilder.with(BUSINESSES, listener)
                .addParam("businessTypeID", businessTypeID)
                .addParam("display", true)
                .buildAndAdd();
    }

    /**
     * page is passed through unchanged, so the caller decides whether paging starts at 0 or 1.
     */
    public static ApiJsonObjectRequest BusinessesSearch(String searchString, int page, VolleyListener<JSONObject> listener) {
        return JsonObjectRequestBuilder.with(BUSINESSES_SEARCH, listener)
                .addParam("searchString", searchString)
                .addParam("page", page)
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest BusinessesTagsGet(int businessTypeID, VolleyListener<JSONArray> listener) {
        return JsonArrayRequestBuilder.with(BUSINESSES_TAGS, listener)
                .addParam("businessTypeID", businessTypeID)
                .buildAndAdd();
    }

    /**
     * Fetches events for the months in monthList, but only for calendars that need it. A calendar
     * with any month that has no stamp is sent as new. A calendar whose stamp is older than the
     * stale threshold is sent as modified, with a modified-since time equal to the oldest such
     * stamp. If monthList is empty, no calendar is classified and the method short-circuits.
     */
    public static ApiJsonObjectRequest CalendarEventsForMonthsGet(final List<LocalDate> monthList,
                                                                  String category,
                                                                  VolleyListener<JSONObject> listener) {
        // The selected calendar set is keyed by category, so each category keeps its own selection
        // and its own classification here.
        final Set<Integer> selectedCals = SettingsManager.getIntegerSetV(SettingsManager.Setting.CalendarsSelectedNativeV, category);
        ApiJsonObjectRequest builtRequest;

        if (selectedCals.size() == 0) {
            builtRequest = shortCircuitObjectRequest(listener, new JSONObject(), null);
        } else {
            // A calendar ends up in at most one set. Becoming new removes it from modified, and
            // the stale check skips calendars already marked new, so new wins whatever order the
            // months come in.
            final Set<Integer> newCalsSet = new HashSet<>();
            final Set<Integer> modifiedCalsSet = new HashSet<>();
            // Starts at the current time and is only ever lowered, so it ends as the oldest stale
            // stamp that was seen.
            DateTime earliestUpdatedTime = DateTime.now();
            LocalDate start = null, end = null;
            // Captured once so that the hook writes this same value for every calendar and month
            // it stamps.
            final long now = DateTime.now().getMillis();

            SharedPreferences updatedTimes = PLUtil.GetUpdatedTimes();

            // The override setting counts seconds and the resource default counts minutes. An
            // override of 30 gives 30000 ms, and STALE_MINUTES of 15 gives 15 * 60 * 1000 = 900000
            // ms.
            int staleMillis;

            if (SettingsManager.exists(SettingsManager.Setting.OverriddenStaleThreshold)) {
                staleMillis = SettingsManager.getInteger(SettingsManager.Setting.OverriddenStaleThreshold, 1) * 1000;
            } else {
                // The cast requires getResourceInfo to return an Integer for STALE_MINUTES; any
                // other type throws ClassCastException here.
                staleMillis = (Integer) PLUtil.getResourceInfo(CALENDAR_EVENTS, ResourceSetting.STALE_MINUTES) * 60 * 1000;
            }

            // start becomes the earliest date in the list. end becomes the last day of a later
            // month whenever a date falls after the current end. For two first-of-month dates, end
            // is the last day of the later month.
            for (LocalDate monthDate : monthList) {
                if (start == null || monthDate.isBefore(start)) {
                    start = monthDate;
                }

                if (end == null || monthDate.isAfter(end)) {
                    end = monthDate.dayOfMonth().withMaximumValue();
                }

                for (Integer calID : selectedCals) {
                    // Each stamp is kept per calendar and per month, in the form
                    // calendar-ID-year-month, with the month number not zero-padded. Staleness is
                    // therefore judged month by month.
                    long updatedTime = updatedTimes.getLong("calendar-" + calID + "-" + monthDate.getYear()
                                    + "-" + monthDate.getMonthOfYear(),
                            0
                    );

                    // A missing key reads as the default 0, which marks the calendar as never
                    // loaded for that month.
                    if (updatedTime == 0) {
                        newCalsSet.add(calID);
                        modifiedCalsSet.remove(calID);
                    } else {
                        // If the calendar hasn't been updated in a reasonable amount of time and isn't new
                        final long elapsed = now - updatedTime;

                        // The comparison is strict. With staleMillis 900000, an elapsed time of
                        // exactly 900000 is still fresh, and 900001 marks the calendar as
                        // modified.
                        if (elapsed > staleMillis && !newCalsSet.contains(calID)) {
                            DateTime updated = new DateTime(updatedTime);
                            modifiedCalsSet.add(calID);

                            if (updated.isBefore(earliestUpdatedTime)) {
                                earliestUpdatedTime = updated;
                            }
                        }
                    }
                }
            }

            // Every selected calendar was fresh for every month, so no CALENDAR_EVENTS request is
            // built.
            if (newCalsSet.size() == 0 && modifiedCalsSet.size() == 0) {
                builtRequest = shortCircuitObjectRequest(listener, new JSONObject(), null);
            } else {
                // Reaching this branch requires a calendar to have been classified, which needs at
                // least one month in monthList, so start and end have both been set.
                assert end != null;
                // The range runs from the start of the first day to the start of the day after
                // end, both in the login organization's timezone. This way the whole last day is
                // included: an end on the last day of a month gives an endStr at midnight of the
                // next month's first day.
                String startStr = DateUtil.formatDateTime(start.toDateTimeAtStartOfDay(PLUtil.getLoginOrgTimezone()), "yyyy-MM-dd HH:mm:ss"),
                        endStr = DateUtil.formatDateTime(end.plusDays(1).toDateTimeAtStartOfDay(PLUtil.getLoginOrgTimezone()), "yyyy-MM-dd HH:mm:ss");

                Parameters p = new Parameters("startDateTime", startStr).add("endDateTime", endStr);

                // The ID lists are added only when non-empty, so the server may receive new IDs
                // alone, modified IDs alone, or both.
                if (newCalsSet.size() != 0) {
                    p.add("newCalendarIDs", new JSONArray(newCalsSet));
                }

                // Modified calendars are queried from the oldest stale stamp up to the same endStr
                // as the full range.
                if (modifiedCalsSet.size() != 0) {
                    p.add("modifiedCalendarIDs", new JSONArray(modifiedCalsSet))
                            .add("modifiedSinceDateTime", DateUtil.formatDateTime(earliestUpdatedTime, "yyyy-MM-dd HH:mm:ss"))
                            .add("modifiedEndDateTime", endStr);
                }

                // The timestamps are written only when a response arrives, so a failed request
                // leaves the months stale and they are retried. The stored value is "now" from
                // before the request, not the response time, so changes made while the request is
                // in flight are picked up by the next modified-since query. Only the calendars
                // that were sent are stamped, for every month.
                listener.setPreResponseExtra(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Stamps are keyed per month but share one now value, so every requested
                        // month of a sent calendar gets the same time, even a month that was fresh
                        // for that calendar.
                        SharedPreferences.Editor updatedTimesEditor = PLUtil.GetUpdatedTimes().edit();

                        for (LocalDate monthDate : monthList) {
                            for (Integer calID : selectedCals) {
                                if (newCalsSet.contains(calID) || modifiedCalsSet.contains(calID)) {
                                    updatedTimesEditor.putLong("calendar-" + calID + "-" + monthDate.getYear() + "-" + monthDate.getMonthOfYear(), now);
                                }
                            }
                        }

                        // apply() writes the preferences asynchronously, so a read right after
                        // this may still see the old stamps in storage, though the in-memory
                        // values are already updated.
                        updatedTimesEditor.apply();
                    }
                });

                // Parameters p carries the whole query. The listener, with its hook now attached,
                // is what the builder receives.
                builtRequest = JsonObjectRequestBuilder.with(CALENDAR_EVENTS, listener)
                        .withParams(p).buildAndAdd();
            }
        }

        return builtRequest;
    }

    public static ApiJsonObjectRequest CalendarTracksEventsGet(int trackID, VolleyListener<JSONObject> listener) {
        // The track ID goes in through withSubstitutions, and no other parameters are sent.
        return JsonObjectRequestBuilder.with(CALENDAR_TRACKS_EVENTS, listener).withSubstitutions(trackID).buildAndAdd();
    }

    public static ApiJsonArrayRequest CalendarsGet(Organization o, VolleyListener<JSONArray> listener) {
        return JsonArrayRequestBuilder.with(CALENDARS, listener)
                .addParam("organizationID", o.getId())
                .buildAndAdd();
    }

    /**
     * Same resource as CalendarsGet but with no organization or type filter.
     */
    public static ApiJsonArrayRequest CalendarsGetAllNative(VolleyListener<JSONArray> listener) {
        return JsonArrayRequestBuilder.with(CALENDARS, listener).buildAndAdd();
    }

    public static ApiJsonArrayRequest CalendarsGetAllWeb(VolleyListener<JSONArray> listener) {
        return JsonArrayRequestBuilder.with(CALENDARS, listener)
                .addParam("calendarType", "WEB").buildAndAdd();
    }

    /**
     * Sends the IDs as one JSON array; order and duplicates in the list are kept as given.
     */
    public static ApiJsonArrayRequest CalendarsGetValidity(List<Integer> ids, VolleyListener<JSONArray> listener) {
        return JsonArrayRequestBuilder.with(CALENDARS_VALIDITY, listener)
                .addParam("calendarIDs", new JSONArray(ids))
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest CommunityMediaGet(int page, JSONArray sourceIDs, int limit, VolleyListener<JSONObject> listener) {
        return JsonObjectRequestBuilder.with(COMMUNITY_MEDIA, listener)
                .addParam("page", page)
                .addParam("sourceIDs", sourceIDs)
                .addParam("limit", limit)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest CommunityMediaSourcesGet(Organization organization, VolleyListener<JSONObject> listener) {
        return JsonObjectRequestBuilder.with(COMMUNITY_MEDIA_SOURCES, listener)
                .addParam("organizationID", organization.getId())
                .buildAndAdd();
    }

    /**
     * Uses the calendar selection for the empty-string category, and one stamp and one
     * loaded-through date per calendar instead of per month. Staleness is decided by
     * PLUtil.isResourceStale, not by a threshold computed here.
     */
    public static ApiJsonObjectRequest EventsForCalendars(final DateTime start, final DateTime end, VolleyListener<JSONObject> listener) {
        final Set<Integer> selectedCalendars = SettingsManager.getIntegerSetV(SettingsManager.Setting.CalendarsSelectedNativeV, "");
        ApiJsonObjectRequest builtRequest;

        if (selectedCalendars.size() == 0) {
            builtRequest = shortCircuitObjectRequest(listener, new JSONObject(), null);
        } else {
            Set<Integer> newCalendars = new HashSet<>();
            Set<Integer> modCalendars = new HashSet<>();
            // Starts at the current time and is only lowered by stale calendars, so it ends as
            // their oldest update time.
            DateTime earliestUpdate = DateTime.now();

            // A calendar can land in only one set, because the stale test sits in the else branch
            // of the new test. Calendars that are fresh and already loaded through end are left
            // out of the request.
            for (Integer id : selectedCalendars) {
                // What is the last date that this calendar was loaded through?
                DateTime loadedUpTil = SettingsManager.getDateTimeV(SettingsManager.Setting.CalendarV, id, null);
                DateTime lastUpdated = PLUtil.getUpdateTime(CALENDAR_EVENTS, id);

                // A calendar counts as new when it was never updated, has no loaded-through date,
                // or was loaded only up to a point before the requested end. Any of these needs
                // a full fetch over start..end.
                if (lastUpdated == null || loadedUpTil == null || loadedUpTil.isBefore(end)) {
                    newCalendars.add(id);
                } else if (PLUtil.isResourceStale(CALENDAR_EVENTS, id)) {
                    modCalendars.add(id);

                    if (lastUpdated.isBefore(earliestUpdate)) {
                        earliestUpdate = lastUpdated;
                    }
                }
            }

            if (newCalendars.isEmpty() && modCalendars.isEmpty()) {
                builtRequest = shortCircuitObjectRequest(listener, new JSONObject(), null);
            } else {
                // On success every requested calendar is marked as updated now and loaded through
                // end. A later call with an end beyond this one treats them as new.
                listener.setPreResponseExtra(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only calendars in the request are marked. A calendar that was fresh
                        // keeps its older stamp and loaded-through date.
                        for (Integer id : selectedCalendars) {
                            if (newCalendars.contains(id) || modCalendars.contains(id)) {
                                PLUtil.setUpdatedTime(CALENDAR_EVENTS, id);
                                // Records end as the loaded-through date even when start lies
                                // after an earlier loaded range, so a gap before start would not
                                // be detected later.
                                SettingsManager.setDateTimeV(SettingsManager.Setting.CalendarV, id, end.toDateTime());
                            }
                        }
                    }
                });

                JsonObjectRequestBuilder builder = JsonObjectRequestBuilder.with(CALENDAR_EVENTS, listener);
                // newCalendarIDs is always added, even as an empty array when only modified
                // calendars are being fetched, unlike the per-month method.
                builder.addParam("startDateTime", DateUtil.formatDateTime(start, "yyyy-MM-dd HH:mm:ss"))
                        .addParam("endDateTime", DateUtil.formatDateTime(end, "yyyy-MM-dd HH:mm:ss"))
                        .addParam("newCalendarIDs", new JSONArray(newCalendars));

                if (!modCalendars.isEmpty()) {
                    // Modified calendars are asked for changes from the oldest update time up to
                    // the same end as the main range.
                    builder.addParam("modifiedSinceDateTime", DateUtil.formatDateTime(earliestUpdate, "yyyy-MM-dd HH:mm:ss"))
                            .addParam("modifiedEndDateTime", DateUtil.formatDateTime(end, "yyyy-MM-dd HH:mm:ss"))
                            .addParam("modifiedCalendarIDs", new JSONArray(modCalendars));
                }

                builtRequest = builder.buildAndAdd();
            }
        }

        return builtRequest;
    }

    public static ApiJsonArrayRequest FeedEntriesGet(Map<String, String> entries, VolleyListener<JSONArray> listener) {
        // Each map entry becomes one key/value pair of the feedEntryIDs JSON object, with the
        // entry ID as the key.
        return JsonArrayRequestBuilder.with(FEED_ENTRIES, listener)
                .addParam("feedEntryIDs", new JSONObject(entries))
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest FeedEntryGet(int id, boolean complete, VolleyListener<JSONArray> listener) {
        // Wraps the single ID in a one-entry map with value "0", so ID 42 is sent as the object
        // {"42":"0"}.
        return JsonArrayRequestBuilder.with(FEED_ENTRIES, listener)
                .addParam("feedEntryIDs", new JSONObject(PLUtil.newHashMap(String.valueOf(id), "0")))
                .addParam("complete", complete)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest FeedEntryIDsGet(int mash, VolleyListener<JSONObject> listener) {
        // The setting key is MashName(mash) followed by "_selected". The JSON array is built
        // before the selection is checked, but it is used only when the selection is valid.
        Set<Integer> selected = SettingsManager.getIntegerSet(SettingsManager.Setting.fromKey(PLUtil.MashName(mash) + "_selected"));
        JSONArray feeds = new JSONArray(selected);

        // An empty or invalid selection is answered with an empty JSONObject through
        // shortCircuitObjectRequest, and no FEED_ENTRY_IDS request is built.
        if (!PLUtil.validateCollection(selected)) {
            return shortCircuitObjectRequest(listener, new JSONObject(), null);
        } else {
            return JsonObjectRequestBuilder.with(FEED_ENTRY_IDS, listener)
                    .addParam("feedIDs", feeds)
                    .addParam("includeMaxAge", true)
                    .buildAndAdd();
        }
    }

    public static ApiJsonArrayRequest FeedsGet(String type, VolleyListener<JSONArray> listener) {
        // The feed type is upper-cased before sending, so callers can pass any case; a null type
        // throws NullPointerException here.
        return JsonArrayRequestBuilder.with(FEEDS, listener)
                .addParam("feedType", type.toUpperCase())
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest FeedsGetValidity(List<Integer> ids, VolleyListener<JSONArray> listener) {
        return JsonArrayRequestBuilder.with(FEEDS_VALIDITY, listener)
                .addParam("feedIDs", new JSONArray(ids))
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest FeedsNewsGet(Organization o, VolleyListener<JSONArray> listener) {
        // mashID 1 is the same value that StreamGetPage and TopStories use for news feeds.
        return JsonArrayRequestBuilder.with(FEEDS, listener)
                .addParam("organizationID", o.getId())
                .addParam("mashID", 1)
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest FeedsSportsGet(Organization o, VolleyListener<JSONArray> listener) {
        // mashID 2 is the value StreamGetPage uses for sports feeds.
        return JsonArrayRequestBuilder.with(FEEDS, listener)
                .addParam("organizationID", o.getId())
                .addParam("mashID", 2)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest FlyersGet(final Set<Integer> orgIDs, Integer page, VolleyListener<JSONObject> listener) {
        // Pages are fixed at 10 items, and orgIDs is sent as a JSON array of the whole set.
        return JsonObjectRequestBuilder.with(FLYERS, listener)
                .addParam("orgIDs", new JSONArray(orgIDs))
                .addParam("page", page)
                .addParam("limit", 10)
                .buildAndAdd();
    }

    /**
     * Tells the server the device token belongs to a user who logged out. The result is ignored
     * through stringNoop, and nothing is sent without a valid registration ID.
     */
    public static void GcmTokenLogout() {
        String registrationID = GCMRegistrar.getRegistrationId(PLApplication.getContext());

        if (PLUtil.validateString(registrationID)) {
            StringRequestBuilder.with(DEVICE_TOKEN_PUT, VolleyListener.stringNoop)
                    .addParam("token", registrationID)
                    .addParam("userLogout", true).buildAndAdd();
        }
    }

    /**
     * With a registration ID, this posts the token with both alert kinds enabled and may then
     * rebuild the anonymous triggers. Without an ID, it only calls PLUtil.GCMRegister and sends
     * nothing.
     */
    public static void GcmTokenRegister() {
        String registrationID = GCMRegistrar.getRegistrationId(PLApplication.getContext());

        if (PLUtil.validateString(registrationID)) {
            StringRequestBuilder.with(DEVICE_TOKEN_POST, VolleyListener.stringNoop)
                    .addParam("token", registrationID)
                    .addParam("deviceType", "Android")
                    .addParam("disableNewMessageAlert", false)
                    .addParam("disableOrgStatusChangeAlert", false)
                    .buildAndAdd();

            if (SettingsManager.getBoolean(SettingsManager.Setting.AlertTriggersNeedUpdating, false)) {
                // The flag is cleared before the trigger requests are built, so the replacement
                // runs once per time the flag is set, whatever the outcome of those requests.
                SettingsManager.setBoolean(SettingsManager.Setting.AlertTriggersNeedUpdating, false);

                // Replace the anonymous alert triggers with fresh ones for the login organization
                AlertTriggersDeleteAnonymous(VolleyListener.stringNoop);

                // New triggers are added only when public info is enabled and a login organization
                // exists, where -1 means none. Otherwise the device is left with its anonymous
                // triggers deleted.
                if (PLUtil.isPublicInfoEnabled()) {
                    int loginOrgID = PLUtil.getLoginOrgID();
                    if (loginOrgID != -1)
                        AlertTriggersPutAnonymous(PLUtil.newHashSet(loginOrgID), true, VolleyListener.stringNoop);
                }
            }
        } else {
            PLUtil.GCMRegister();
        }
    }

    public static ApiJsonObjectRequest GoogleLogin(String token, VolleyListener<JSONObject> listener) {
        return JsonObjectRequestBuilder.with(LOGIN_GOOGLE, listener)
                .addParam("accessToken", token)
                .buildAndAdd();
    }

    /**
     * Exchanges an authorization code for tokens at Google's OAuth token endpoint, using the
     * authorization-code grant, the out-of-band redirect URI and client credentials from
     * Constants.
     */
    public static ApiJsonObjectRequest GoogleTokenExchange(String auth_code, VolleyListener<JSONObject> listener) {
        URL target;

        try {
            target = new URL("https://accounts.google.com/o/oauth2/token");
        } catch (MalformedURLException e) {
            // A fixed, well-formed URL literal does not throw, but the checked exception must be
            // handled; this branch would pass a null response and the wrapped error to
            // shortCircuitObjectRequest.
            return shortCircuitObjectRequest(listener, null, new VolleyError(e));
        }

        return JsonObjectRequestBuilder.with(HttpMethod.POST, target, listener)
                .addParam("code", auth_code).addParam("client_id", Constants.GOOGLE_CLIENT_ID)
                .addParam("client_secret", Constants.GOOGLE_CLIENT_SECRET)
                .addParam("redirect_uri", "urn:ietf:wg:oauth:2.0:oob").addParam("grant_type", "authorization_code")
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest HomeScreenInfoGet(VolleyListener<JSONObject> listener) {
        // The default home-screen request uses POST.
        return HomeScreenInfoGet(HttpMethod.POST, listener);
    }

    /**
     * Builds the home-screen query from whatever selections are stored, adding each parameter only
     * when its setting is present and non-empty, and saves the raw response to a private file
     * before the listener sees it.
     */
    public static ApiJsonObjectRequest HomeScreenInfoGet(HttpMethod method, VolleyListener<JSONObject> listener) {
        final JsonObjectRequestBuilder builder = JsonObjectRequestBuilder.with(HOME_SCREEN, listener);

        String lastRequestDateTime = SettingsManager.getString(SettingsManager.Setting.LastHomeInfoRequestDateTime, "");

        if (PLUtil.validateString(lastRequestDateTime)) {
            builder.addParam("lastRequestDateTime", lastRequestDateTime);
        }

        // includeMyOrgStuff is sent only while logged in and before the
        // RequestedHomeInfoAfterLoggingIn setting exists. That setting is not written here.
        if (PLUtil.isLoggedIn() && !SettingsManager.exists(SettingsManager.Setting.RequestedHomeInfoAfterLoggingIn)) {
            builder.addParam("includeMyOrgStuff", true);
        }

        // Reads the news_selected and sports_selected settings and sends them as
        // selectedNewsFeedIDs and selectedSportsFeedIDs. A missing or empty selection adds
        // nothing.
        for (String s : new String[]{"News", "Sports"}) {
            SettingsManager.Setting setting = SettingsManager.Setting.fromKey(s.toLowerCase() + "_selected");
            if (SettingsManager.exists(setting)) {
                List<Integer> feedList = PLUtil.newArrayList(SettingsManager.getIntegerSet(setting));
                JSONArray feeds = new JSONArray(feedList);
                if (feeds.length() != 0) {
                    builder.addParam("selected" + s + "FeedIDs", feeds);
                }
            }
        }

        final Set<Integer> selectedMediaSources = SettingsManager.getIntegerSet(SettingsManager.Setting.MediaSourcesSelected);

        if (!selectedMediaSources.isEmpty()) {
            // Media and calendar IDs are sent as the string form of a JSON array, while the feed
            // lists above are added as JSONArray objects.
            builder.addParam("selectedMediaSourceIDs", new JSONArray(selectedMediaSources).toString());
        }

        Set<Integer> selectedCalendars = SettingsManager.getIntegerSetV(SettingsManager.Setting.CalendarsSelectedNativeV, "");
        if (!selectedCalendars.isEmpty()) {
            builder.addParam("selectedCalendarIDs", new JSONArray(selectedCalendars).toString());
        }

        // The variable is reused for the calendar selection with the _CAFETERIA suffix, which is
        // sent under its own parameter name.
        selectedCalendars = SettingsManager.getIntegerSetV(SettingsManager.Setting.CalendarsSelectedNativeV, "_CAFETERIA");
        if (!selectedCalendars.isEmpty()) {
            builder.addParam("selectedCafeteriaCalendarIDs", new JSONArray(selectedCalendars).toString());
        }

        if (SettingsManager.getBoolean(SettingsManager.Setting.ReturnSelectedSources, false)) {
            builder.addParam("returnSelectedSources", true);
        }

        listener.setPreResponseExtra(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // MODE_PRIVATE overwrites home_screen.json with each response, so the file
                    // holds only the most recent one.
                    OutputStream os = PLApplication.getContext().openFileOutput("home_screen.json",
                            Context.MODE_PRIVATE);
                    os.write(response.toString().getBytes());
                    os.close();
                } catch (IOException e) {
                    // A write failure is only logged, so the response still reaches the listener
                    // whether or not it was saved.
                    PLLog.printStackTrace(e);
                }
            }
        });

        // The HTTP method is set last, after all parameters have been added.
        return builder.withMethod(method).buildAndAdd();
    }

    public static ApiDownloadRequest InboxAudioGet(int id, VolleyListener<File> listener) {
        // The result is delivered to the listener as a File; the message ID goes in through
        // withSubstitutions.
        return DownloadRequestBuilder.with(INBOX_MESSAGE_AUDIO, listener)
                .withSubstitutions(id).buildAndAdd();
    }

    public static ApiStringRequest InboxMessageDelete(int id, VolleyListener<String> listener) {
        return StringRequestBuilder.with(INBOX_MESSAGE_DELETE, listener)
                .withSubstitutions(id).buildAndAdd();
    }

    public static ApiJsonObjectRequest InboxMessageGet(int id, VolleyListener<JSONObject> listener) {
        return JsonObjectRequestBuilder.with(INBOX_MESSAGE, listener)
                .withSubstitutions(id).buildAndAdd();
    }

    public static ApiStringRequest InboxMessageMarkAsRead(int id, VolleyListener<String> listener) {
        // The message ID goes in through withSubstitutions; the body of the response is a plain
        // string.
        return StringRequestBuilder.with(INBOX_MESSAGE_MARK_READ, listener).withSubstitutions(id).buildAndAdd();
    }

    public static ApiJsonArrayRequest InboxMessagesGet(VolleyListener<JSONArray> listener) {
        Set<Integer> anonymousOrganizationIDs;

        // The InboxFollowing setting, once it exists, replaces the login-organization fallback
        // even when the stored set is empty.
        if (SettingsManager.exists(SettingsManager.Setting.InboxFollowing)) {
            anonymousOrganizationIDs = SettingsManager.getIntegerSet(SettingsManager.Setting.InboxFollowing);
        } else {
            // Fall back to the login organization; will be 0 if not logged in.
            anonymousOrganizationIDs = PLUtil.newHashSet(SettingsManager.getInteger(SettingsManager.Setting.LoginOrganization, 0));
        }

        return JsonArrayRequestBuilder.with(INBOX, listener)
                .addParam("anonymousMessageOrganizationIDs", new JSONArray(anonymousOrganizationIDs))
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest LinksGet(String type, VolleyListener<JSONArray> listener) {
        // The type-only overload adds no organization or parent filter.
        return JsonArrayRequestBuilder.with(LINKS, listener)
                .addParam("type", type).buildAndAdd();
    }

    public static ApiJsonArrayRequest LinksGet(String type, int organizationID, VolleyListener<JSONArray> listener) {
        return JsonArrayRequestBuilder.with(LINKS, listener)
                .addParam("type", type).addParam("organizationID", organizationID).buildAndAdd();
    }

    public static ApiJsonArrayRequest LinksGet(String type, int organizationID, int parentLinkID, VolleyListener<JSONArray> listener) {
        // Incremental builder so that parentID can be left out.
        JsonArrayRequestBuilder builder = JsonArrayRequestBuilder.with(LINKS, listener);
        builder.addParam("type", type).addParam("organizationID", organizationID);

        // A parentLinkID of 0 means top-level links, and no parentID parameter is sent.
        if (parentLinkID != 0) {
            builder.addParam("parentID", parentLinkID);
        }

        return builder.buildAndAdd();

    }

    public static ApiJsonArrayRequest LinksGetValidity(List<Integer> ids, VolleyListener<JSONArray> listener) {
        // The list is sent as customLinkIDs, a different parameter name from the resource name.
        return JsonArrayRequestBuilder.with(LINKS_VALIDITY, listener)
                .addParam("customLinkIDs", new JSONArray(ids))
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest MarketplaceItemsGet(final Set<Integer> orgIDs, Integer page, VolleyListener<JSONObject> listener) {
        // Pages are fixed at 10 items, the same as FlyersGet.
        return JsonObjectRequestBuilder.with(MARKETPLACE_ITEMS, listener)
                .addParam("orgIDs", new JSONArray(orgIDs))
                .addParam("page", page)
                .addParam("limit", 10)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest OrganizationSourcesGet(int orgID, VolleyListener<JSONObject> listener) {
        // The organization ID goes in through withSubstitutions.
        return JsonObjectRequestBuilder.with(ORG_SOURCES, listener).withSubstitutions(orgID).buildAndAdd();
    }

    public static ApiJsonArrayRequest OrganizationsWithCalendars(String category, VolleyListener<JSONArray> listener) {
        return JsonArrayRequestBuilder.with(CALENDAR_ORGS, listener)
                .addParam("category", category)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest OrganizationsWithCommunityMediaSources(VolleyListener<JSONObject> listener) {
        return JsonObjectRequestBuilder.with(COMMUNITY_MEDIA_ORGS, listener).buildAndAdd();
    }

    public static ApiJsonArrayRequest OrganizationsWithLinks(String type, VolleyListener<JSONArray> listener) {
        return JsonArrayRequestBuilder.with(LINKS_ORGS, listener)
                .addParam("type", type)
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest OrganizationsWithNews(VolleyListener<JSONArray> listener) {
        // mashID 1 and 2 in these two methods match the news and sports mash values used elsewhere
        // here.
        return JsonArrayRequestBuilder.with(FEEDS_ORGS, listener).addParam("mashID", 1).buildAndAdd();
    }

    public static ApiJsonArrayRequest OrganizationsWithSports(VolleyListener<JSONArray> listener) {
        return JsonArrayRequestBuilder.with(FEEDS_ORGS, listener).addParam("mashID", 2).buildAndAdd();
    }

    /**
     * Fetches one page of the combined stream. A null beforeDateTime asks for the newest page.
     * Passing a time, together with tiebreakerIDs for items that share it, asks for the page
     * before that point.
     */
    public static ApiJsonObjectRequest StreamGetPage(DateTime beforeDateTime, JSONObject tiebreakerIDs,
                                                     VolleyListener<JSONObject> listener) {
        JsonObjectRequestBuilder builder = JsonObjectRequestBuilder.with(STREAM_PAGED, listener);

        builder.addParam("includeSourceDetails", true);

        if (beforeDateTime != null) {
            // The cut-off is formatted in UTC, unlike the calendar-event ranges, which use the
            // login organization's timezone or the default formatting.
            String maxTime = DateUtil.formatDateTime(beforeDateTime, "yyyy-MM-dd HH:mm:ss", DateTimeZone.UTC);

            PLLog.debug("Stream max time: " + maxTime);
            builder.addParam("maxTime", maxTime);
        }

        // Each ID list is always sent, as an empty array when its source type is disabled or
        // nothing is selected.
        Set<Integer> calendarIDs = new HashSet<>();

        if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.CALENDAR)) {
            calendarIDs.addAll(PLUtil.getSelectedCalendarIDs(false));
        }

        builder.addParam("calendarIDs", new JSONArray(calendarIDs));

        // News and sports IDs are merged into one set, so a feed selected under both appears once.
        Set<Integer> feedIDs = new HashSet<>();

        if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.NEWS)) {
            feedIDs.addAll(PLUtil.getSelectedFeedIDs(1));
        }

        if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.SPORTS)) {
            feedIDs.addAll(PLUtil.getSelectedFeedIDs(2));
        }

        // Feeds of mash 3 are always attached
        feedIDs.addAll(PLUtil.getSelectedFeedIDs(3));

        builder.addParam("feedIDs", new JSONArray(feedIDs));

        Set<Integer> mediaSourceIDs = new HashSet<>();

        if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.MEDIA)) {
            mediaSourceIDs.addAll(PLUtil.getSelectedMediaSources());
        }

        builder.addParam("mediaSourceIDs", new JSONArray(mediaSourceIDs));
        // Message, flyer and marketplace IDs are sent without any sourceTypeIsEnabled check.
        builder.addParam("messageOrgIDs", new JSONArray(PLUtil.getInboxOrganizationIDs()));
        builder.addParam("flyerOrgIDs", new JSONArray(SettingsManager.getIntegerSet(SettingsManager.Setting.FlyerOrgIDs)));
        builder.addParam("marketplaceOrgIDs", new JSONArray(SettingsManager.getIntegerSet(SettingsManager.Setting.MarketplaceOrgIDs)));

        if (tiebreakerIDs != null) {
            builder.addParam("tiebreakerIDs", tiebreakerIDs);
        }

        return builder.buildAndAdd();
    }

    public static ApiJsonObjectRequest SuperBioGet(VolleyListener<JSONObject> listener) {
        return JsonObjectRequestBuilder.with(SUPER_BIO, listener).buildAndAdd();
    }

    public static ApiStringRequest TopStories(VolleyListener<String> listener) {
        // Only mash-1 feeds are sent, so sports and mash-3 feeds do not affect top stories, and
        // the response is taken as a plain string.
        Set<Integer> feeds = PLUtil.getSelectedFeedIDs(1);
        return StringRequestBuilder.with(TOP_STORIES, listener)
                .addParam("feedIDs", new JSONArray(feeds)).buildAndAdd();
    }

    public static ApiJsonArrayRequest TranslationLanguages(VolleyListener<JSONArray> listener) {
        return JsonArrayRequestBuilder.with(TRANSLATION_LANGUAGES, listener).buildAndAdd();
    }
}
