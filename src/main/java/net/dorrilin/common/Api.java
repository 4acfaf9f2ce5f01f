/*
 * Builds and queues the app's HTTP requests to its backend, one static method per call, plus a few
 * blocking downloads made outside Volley. Most methods pick a PLUtil.Resource, fill in path
 * substitutions and parameters on a request builder, then call buildAndAdd; results reach the
 * caller through its VolleyListener. buildRequestURL and urlForResource turn a resource path and
 * Parameters into a full URL. The host comes from PLUtil.getVirtualHost, and the scheme depends on
 * testDomains. Two pieces of static state span calls: the set of ads whose impression was already
 * reported, and the ad frequencies that AdvertisementsGet stores and
 * getAdvertisementFrequencyForLocation reads back.
 */
package net.dorrilin.common;

import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.model.Directory;
import net.dorrilin.common.util.ApiDownloadRequest;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.ApiStringRequest;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.DownloadRequestBuilder;
import net.dorrilin.common.util.network.JsonArrayRequestBuilder;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;
import net.dorrilin.common.util.network.StringRequestBuilder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so all callers share the two static sets declared below.
 */
public class Api
{
    public static final String HTTP_NO_CONTENT = "HTTP_NO_CONTENT";
    public static final String HTTP_UNAUTHORIZED = "HTTP_UNAUTHORIZED";
    /**
     * Virtual hosts that buildRequestURL addresses with http instead of https; any other host gets
     * https. The field is public and not final, so entries added elsewhere change the scheme of
     * every later URL for that host.
     */
    public static Set<String> testDomains;
    /**
     * IDs of ads whose impression has already been sent. AdvertisementTrackEvent uses it to report
     * each impression once, until clearAdImpressions empties it or a call passes force.
     */
    private static Set<Integer> adsWithImpressions;

    static {
        // Filled once when the class loads, before any request URL can be built.
        Api.testDomains = PLUtil.newHashSet("alpha.qa.example", "bravo.qa.example", "charlie.qa.example", "delta.qa.example", "echo.qa.example", "foxtrot.qa.example");
        Api.adsWithImpressions = new HashSet<Integer>();
    }

    /**
     * Fetches one account, with its ID placed in the resource path. The extra delivery address
     * info is requested only when the ID equals the signed-in user's own account ID, so other
     * accounts are fetched without it.
     */
    public static ApiJsonObjectRequest AccountGet(int accountID, final VolleyListener<JSONObject> listener) {
        final JsonObjectRequestBuilder requestBuilder = JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT, listener);
        requestBuilder.withSubstitutions(new Object[] { accountID });
        if (accountID == PLUtil.getMyAccountID()) {
            requestBuilder.addParam("includeDeliveryAddressExtraInfo", true);
        }
        return (ApiJsonObjectRequest)requestBuilder.buildAndAdd();
    }

    /**
     * Lists the accounts of one organization; the ID goes as a parameter, not a path substitution.
     */
    public static ApiJsonArrayRequest AccountsGet(final Integer orgID, final VolleyListener<JSONArray> listener) {
        return (ApiJsonArrayRequest)JsonArrayRequestBuilder.with(PLUtil.Resource.ACCOUNTS, listener).addParam("organizationID", orgID).buildAndAdd();
    }

    /**
     * Same as the overload above, plus a roleIDs filter passed through as given.
     */
    public static ApiJsonArrayRequest AccountsGet(final Integer orgID, final String roleID, final VolleyListener<JSONArray> listener) {
        return (ApiJsonArrayRequest)JsonArrayRequestBuilder.with(PLUtil.Resource.ACCOUNTS, listener).addParam("organizationID", orgID).addParam("roleIDs", roleID).buildAndAdd();
    }

    /**
     * Wraps the single org ID in a one-element JSON array, so 12 is sent as [12], because orgIDs
     * is sent as an array. forDirectory is always true here.
     */
    public static ApiJsonObjectRequest AccountsSearch(final Integer orgID, final String roleID, final VolleyListener<JSONObject> listener) {
        final JSONArray organizations = new JSONArray();
        organizations.put(orgID);
        return (ApiJsonObjectRequest)JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNTS_SEARCH, listener).addParam("orgIDs", organizations).addParam("roleIDs", roleID).addParam("forDirectory", true).buildAndAdd();
    }

    /**
     * Free-text search limited to one role type, again wrapped in a one-element array, with
     * orgGroups set.
     */
    public static ApiJsonObjectRequest AccountsSearch(final String searchString, final String roleType, final VolleyListener<JSONObject> listener) {
        final JSONArray roleTypes = new JSONArray();
        roleTypes.put(roleType);
        return (ApiJsonObjectRequest)JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNTS_SEARCH, listener).addParam("q", searchString).addParam("roleTypes", roleTypes).addParam("orgGroups", true).buildAndAdd();
    }

    /**
     * Overload that never forces, so repeated impressions for the same ad are suppressed.
     */
    public static void AdvertisementTrackEvent(final Advertisement.Event event, final int advertisementID) {
        AdvertisementTrackEvent(event, advertisementID, false);
    }

    /**
     * Reports one ad event and ignores the response through the no-op listener. Only impressions
     * are deduplicated. The first IMPRESSION for ad 7 records 7 and sends. A second one for ad 7
     * returns before buildAndAdd and sends nothing. With force true it sends again. Conversions
     * and taps are sent every time.
     */
    public static void AdvertisementTrackEvent(final Advertisement.Event event, final int advertisementID, final boolean force) {
        final StringRequestBuilder requestBuilder = StringRequestBuilder.with(PLUtil.Resource.ADVERTISEMENT_UPDATE, VolleyListener.stringNoop);
        requestBuilder.withSubstitutions(new Object[] { advertisementID });
        switch (event) {
            case CONVERSION: {
                requestBuilder.addParam("track_conversion", true);
                break;
            }
            case IMPRESSION: {
                requestBuilder.addParam("track_impression", true);
                // The ID is recorded before the request is queued and is never removed on failure,
                // so a request that fails still counts as tracked.
                if (force || !Api.adsWithImpressions.contains(advertisementID)) {
                    Api.adsWithImpressions.add(advertisementID);
                    break;
                }
                PLLog.debug("Ad " + advertisementID + " impression already tracked.");
                return;
            }
            case TAP: {
                requestBuilder.addParam("track_tap", true);
                break;
            }
        }
        // An event matching none of the cases reaches this point without a track flag and is still
        // sent.
        requestBuilder.buildAndAdd();
    }

    public static ApiJsonObjectRequest AdvertisementsGet(final VolleyListener<JSONObject> listener) {
        final JsonObjectRequestBuilder requestBuilder = JsonObjectRequestBuilder.with(PLUtil.Resource.ADVERTISEMENTS, listener);
        requestBuilder.addParam("all", true);
        // This hook writes the response's frequencies object into settings, where
        // getAdvertisementFrequencyForLocation reads it. A response without that key stores the
        // null that optJSONObject returns.
        listener.setPreResponseExtra(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                SettingsManager.setJsonObject(SettingsManager.Setting.AdvertisementFrequencies, response.optJSONObject("frequencies"));
            }
        });
        return (ApiJsonObjectRequest)requestBuilder.buildAndAdd();
    }

    /**
     * The admin flag is added only in the admin app; the build number is always sent.
     */
    public static ApiJsonArrayRequest AlertTriggersGet(final VolleyListener<JSONArray> listener) {
        final JsonArrayRequestBuilder requestBuilder = JsonArrayRequestBuilder.with(PLUtil.Resource.ALERT_TRIGGERS, listener);
        if (PLUtil.isAdminApp()) {
            requestBuilder.addParam("admin", true);
        }
        requestBuilder.addParam("build", PLUtil.getBuildNumber());
        return (ApiJsonArrayRequest)requestBuilder.buildAndAdd();
    }

    /**
     * Saves one alert setting for this device and ignores the reply. enabled is sent as mobile 1
     * or 0. Threshold, push token and orgIDs are each added only when present: a non-null
     * threshold, a registration ID passing validateString, a list passing validateCollection. A
     * missing value is therefore omitted rather than sent empty.
     */
    public static void AlertTriggersPut(final String alertType, final boolean enabled, final String threshold, final List<Integer> orgIDs) {
        final StringRequestBuilder requestBuilder = StringRequestBuilder.with(PLUtil.Resource.ALERT_TRIGGERS_PUT, VolleyListener.stringNoop);
        requestBuilder.addParam("alertType", alertType).addParam("mobile", enabled ? 1 : 0).addParam("deviceType", "Android");
        if (threshold != null) {
            requestBuilder.addParam("threshold", threshold);
        }
        final String gcmToken = GCMRegistrar.getRegistrationId(PLApplication.getContext());
        if (PLUtil.validateString(gcmToken)) {
            requestBuilder.addParam("token", gcmToken);
        }
        if (PLUtil.isAdminApp()) {
            requestBuilder.addParam("adminApp", true);
        }
        if (PLUtil.validateCollection(orgIDs)) {
            requestBuilder.addParam("orgIDs", new JSONArray(orgIDs));
        }
        requestBuilder.buildAndAdd();
    }

    /**
     * Returns null and sends nothing when newPwd is null. Otherwise it updates the signed-in
     * account, using that ID both in the path and as the id parameter. currentPwd is passed
     * through even when null.
     */
    @Nullable
    public static ApiJsonObjectRequest ChangePassword(final String currentPwd, final String newPwd, final VolleyListener<JSONObject> listener) {
        if (newPwd != null) {
            return (ApiJsonObjectRequest)JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT_UPDATE, listener).withSubstitutions(new Object[] { PLUtil.getMyAccountID() }).addParam("id", PLUtil.getMyAccountID()).addParam("currentPassword", currentPwd).addParam("password", newPwd).buildAndAdd();
        }
        return null;
    }

    /**
     * Blocking check. It sends the request below through a VolleyFuture and waits on get(),
     * holding the calling thread until a reply or failure. The build counts as deprecated when the
     * body contains the text true anywhere, as in deprecated: true. An interrupt or a failed
     * request yields false.
     */
    public static boolean Deprecated() {
        boolean isDeprecated;
        try {
            isDeprecated = Deprecated(new VolleyFuture<String>()).get().contains("true");
        }
        catch (InterruptedException e) {
            isDeprecated = false;
        }
        catch (ExecutionException e2) {
            isDeprecated = false;
        }
        return isDeprecated;
    }

    /**
     * Sends the platform, OS release, build number and package name. The raw string reply goes to
     * the listener, which is how Deprecated() above receives it.
     */
    public static ApiStringRequest Deprecated(final VolleyListener<String> listener) {
        return (ApiStringRequest)StringRequestBuilder.with(PLUtil.Resource.DEPRECATED, listener).addParam("deviceType", "Android").addParam("osVersion", Build.VERSION.RELEASE).addParam("build", PLUtil.getBuildNumber()).addParam("appName", PLApplication.getContext().getPackageName()).buildAndAdd();
    }

    /**
     * Builds a resource's URL without sending anything. The template is formatted only when
     * substitutions are given, so with none any placeholders stay literal; a template holding %1$s
     * with substitution 42 gets 42 in that place. GET and DELETE put params in the query, so
     * params must then be a Parameters or null or the cast fails. POST and PUT get no query. Any
     * other method, or a malformed URL (logged), yields null.
     */
    public static URL urlForResource(final PLUtil.Resource resource, final Object params, final Object... substitutions) {
        URL resourceURL = null;
        final PLUtil.HttpMethod httpMethod = (PLUtil.HttpMethod)PLUtil.getResourceInfo(resource, PLUtil.ResourceSetting.HTTP_METHOD);
        String resourceURLTemplate = (String)PLUtil.getResourceInfo(resource, PLUtil.ResourceSetting.RESOURCE_URL);
        if (substitutions != null && substitutions.length > 0) {
            resourceURLTemplate = String.format(resourceURLTemplate, substitutions);
        }
        try {
            if (PLUtil.HttpMethod.GET.equals(httpMethod) || PLUtil.HttpMethod.DELETE.equals(httpMethod)) {
                resourceURL = buildRequestURL(resourceURLTemplate, (Parameters)params, false);
            }
            else if (PLUtil.HttpMethod.POST.equals(httpMethod) || PLUtil.HttpMethod.PUT.equals(httpMethod)) {
                resourceURL = buildRequestURL(resourceURLTemplate, null, false);
            }
        }
        catch (MalformedURLException e) {
            PLLog.error("Error building request url", e);
        }
        return resourceURL;
    }

    /**
     * Fetches a school's directory, with the ID in the path, always asking for VIP and
     * organization details.
     */
    public static ApiJsonObjectRequest DirectoryGet(final int schoolID, @NonNull final VolleyListener<JSONObject> listener) {
        return (ApiJsonObjectRequest)JsonObjectRequestBuilder.with(PLUtil.Resource.DIRECTORY, listener).addParam("includeVIPDetails", true).addParam("includeOrgDetails", true).withSubstitutions(new Object[] { schoolID }).buildAndAdd();
    }

    /**
     * Directory search on the accounts resource that returns an array, with the directory flag
     * set.
     */
    public static ApiJsonArrayRequest DirectorySearchAccounts(final String searchString, final int directoryID, final VolleyListener<JSONArray> listener) {
        return (ApiJsonArrayRequest)JsonArrayRequestBuilder.with(PLUtil.Resource.ACCOUNTS, listener).addParam("searchString", searchString).addParam("directory", true).addParam("directoryID", directoryID).buildAndAdd();
    }

    /**
     * Directory-scoped search that returns an object. Role and org IDs are sent as the toString of
     * the directory's collections, not as JSON arrays, and results are capped at 25.
     */
    public static ApiJsonObjectRequest DirectorySearchAccounts(final String searchString, final Directory directory, final VolleyListener<JSONObject> listener) {
        return (ApiJsonObjectRequest)JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNTS_SEARCH, listener).addParam("q", searchString).addParam("forDirectory", 1).addParam("roleGroups", 1).addParam("directoryID", directory.getId()).addParam("roleIDs", directory.getAllRoleIDs().toString()).addParam("orgIDs", directory.getAllOrganizationIDs().toString()).addParam("limit", 25).buildAndAdd();
    }

    /**
     * A null roleType falls back to STAFF. The directory flag is added only outside the admin app,
     * so admin searches are sent without it.
     */
    public static ApiJsonObjectRequest DirectorySearchAccounts(final String roleType, final String searchString, final boolean adminApp, final VolleyListener<JSONObject> listener) {
        final String queryRoleType = (roleType == null) ? "STAFF" : roleType;
        final JsonObjectRequestBuilder requestBuilder = JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNTS, listener);
        requestBuilder.addParam("roleType", queryRoleType).addParam("searchString", searchString);
        if (!adminApp) {
            requestBuilder.addParam("directory", true);
        }
        return (ApiJsonObjectRequest)requestBuilder.buildAndAdd();
    }

    /**
     * Uses the same account resource as AccountGet, but with directoryView set and never the
     * delivery address extra.
     */
    public static ApiJsonObjectRequest DirectoryStaffInfoGet(final int accountID, final VolleyListener<JSONObject> listener) {
        return (ApiJsonObjectRequest)JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT, listener).withSubstitutions(new Object[] { accountID }).addParam("directoryView", true).buildAndAdd();
    }

    /**
     * Sends a Facebook access token to the login resource as accessToken.
     */
    public static ApiJsonObjectRequest FacebookLogin(final String token, final VolleyListener<JSONObject> listener) {
        return (ApiJsonObjectRequest)JsonObjectRequestBuilder.with(PLUtil.Resource.LOGIN_FACEBOOK, listener).addParam("accessToken", token).buildAndAdd();
    }

    /**
     * Removes a device token on the server and ignores the reply. A given tokenID is sent as is;
     * with null, the method falls back to the current GCM registration ID. If that ID fails
     * validateString, the builder has no params and nothing is sent at all.
     */
    public static void GcmTokenDelete(final String tokenID) {
        final StringRequestBuilder requestBuilder = StringRequestBuilder.with(PLUtil.Resource.DEVICE_TOKEN_DELETE, VolleyListener.stringNoop);
        if (tokenID == null) {
            final String token = GCMRegistrar.getRegistrationId(PLApplication.getContext());
            if (PLUtil.validateString(token)) {
                requestBuilder.addParam("token", token);
            }
        }
        else {
            requestBuilder.addParam("tokenID", tokenID);
        }
        if (requestBuilder.hasParams()) {
            requestBuilder.buildAndAdd();
        }
    }

    /**
     * Acts only with a valid registration ID. It sends the token with userLogout set, then deletes
     * the stored GcmToken setting right after queuing, without waiting for a reply.
     */
    public static void GcmTokenUpdate() {
        final String registrationID = GCMRegistrar.getRegistrationId(PLApplication.getContext());
        if (PLUtil.validateString(registrationID)) {
            StringRequestBuilder.with(PLUtil.Resource.DEVICE_TOKEN_PUT, VolleyListener.stringNoop).addParam("token", registrationID).addParam("userLogout", true).buildAndAdd();
            SettingsManager.delete(SettingsManager.Setting.GcmToken);
        }
    }

    /**
     * Synchronous GET outside Volley that carries the auth token header. Returns the body bytes on
     * 200 and null otherwise. A 404 falls straight through. Other codes throw an HttpException
     * that this method's own catch logs, as it does any network error. It blocks until the server
     * answers.
     */
    protected static byte[] MakeStaticRequest(final URL requestURL) {
        try {
            PLUtil.Log(">>> making static Api Request. GET: " + requestURL);
            final HttpGet httpRequest = new HttpGet(requestURL.toURI());
            httpRequest.setHeader("AUTH_TOKEN", PLUtil.getAuthToken());
            final DefaultHttpClient httpClient = new DefaultHttpClient();
            final HttpResponse response = httpClient.execute((HttpUriRequest)httpRequest);
            if (response.getStatusLine().getStatusCode() == 200) {
                return EntityUtils.toByteArray(response.getEntity());
            }
            if (response.getStatusLine().getStatusCode() != 404) {
                throw new HttpException(String.format("HTTP Status Code %1$s received when trying to download static file.", response.getStatusLine().getStatusCode()));
            }
        }
        catch (Exception ex) {
            PLLog.printStackTrace(ex);
        }
        return null;
    }

    /**
     * Downloads a message's audio in one language to the given local path; the listener receives
     * the resulting File.
     */
    public static ApiDownloadRequest MessageGetAudio(final Integer id, final String language, final String path, final VolleyListener<File> listener) {
        final DownloadRequestBuilder requestBuilder = DownloadRequestBuilder.with(PLUtil.Resource.MESSAGE_AUDIO, listener);
        requestBuilder.toLocalPath(path);
        requestBuilder.withSubstitutions(new Object[] { id });
        requestBuilder.addParam("languageID", language);
        return (ApiDownloadRequest)requestBuilder.buildAndAdd();
    }

    /**
     * Fetches school info with no parameters or substitutions.
     */
    public static ApiJsonObjectRequest OrganizationAnonymousInfoGet(final VolleyListener<JSONObject> listener) {
        final JsonObjectRequestBuilder requestBuilder = JsonObjectRequestBuilder.with(PLUtil.Resource.SCHOOL_INFO, listener);
        return (ApiJsonObjectRequest)requestBuilder.buildAndAdd();
    }

    /**
     * Directory info is always turned off. In the admin app the request also asks for
     * send-permission checks. With loginOrgOnly it adds loginOrg and sets the builder's
     * wrapObject.
     */
    public static ApiJsonArrayRequest OrganizationsGet(final boolean loginOrgOnly, final VolleyListener<JSONArray> listener) {
        final JsonArrayRequestBuilder requestBuilder = JsonArrayRequestBuilder.with(PLUtil.Resource.SCHOOLS, listener);
        requestBuilder.addParam("includeDirectoryInfo", false);
        if (PLUtil.isAdminApp()) {
            requestBuilder.addParam("checkSendPermissions", true);
        }
        if (loginOrgOnly) {
            requestBuilder.addParam("loginOrg", true);
            requestBuilder.wrapObject(true);
        }
        return (ApiJsonArrayRequest)requestBuilder.buildAndAdd();
    }

    /**
     * Creates a download request that is never queued, attaches it to the listener, then calls the
     * listener at once. A non-null error wins; otherwise the response is delivered, even if null.
     * The callback runs before this method returns the request.
     */
    public static ApiDownloadRequest shortCircuitDownloadRequest(final VolleyListener<File> listener, final File response, final VolleyError error) {
        final ApiDownloadRequest request = new ApiDownloadRequest(listener);
        listener.setRequest(request);
        if (error != null) {
            listener.onErrorResponse(error);
        }
        else {
            listener.onResponse(response);
        }
        return request;
    }

    /**
     * Same immediate-answer pattern for JSON arrays; SearchForSchools uses it to answer locally or
     * to report a URL error.
     */
    public static ApiJsonArrayRequest shortCircuitArrayRequest(final VolleyListener<JSONArray> listener, final JSONArray response, final VolleyError error) {
        final ApiJsonArrayRequest request = new ApiJsonArrayRequest(listener);
        listener.setRequest(request);
        if (error != null) {
            listener.onErrorResponse(error);
        }
        else {
            listener.onResponse(response);
        }
        return request;
    }

    /**
     * Same immediate-answer pattern for JSON objects.
     */
    public static ApiJsonObjectRequest shortCircuitObjectRequest(final VolleyListener<JSONObject> listener, final JSONObject response, final VolleyError error) {
        final ApiJsonObjectRequest request = new ApiJsonObjectRequest(listener);
        listener.setRequest(request);
        if (error != null) {
            listener.onErrorResponse(error);
        }
        else {
            listener.onResponse(response);
        }
        return request;
    }

    /**
     * searchString must be non-null. A vh: prefix skips the network and answers with one school
     * whose name and virtualHost are the rest of the string. For example, vh:a.example splits into
     * an empty part and a.example, so vh is a.example. Any other text queries a fixed school
     * search service, not the virtual host used by buildRequestURL.
     */
    public static ApiJsonArrayRequest SearchForSchools(final String searchString, final VolleyListener<JSONArray> listener) {
        ApiJsonArrayRequest requestObject;
        if (searchString.startsWith("vh:")) {
            // "vh:<host>" answers locally with a single school for that virtual host
            final String vh = searchString.split("vh:", -1)[1];
            final Map<String, String> org = new HashMap<String, String>();
            org.put("name", vh);
            org.put("virtualHost", vh);
            requestObject = shortCircuitArrayRequest(listener, new JSONArray(PLUtil.newArrayList(new JSONObject[] { new JSONObject(org) })), null);
        }
        else {
            try {
                final String serverUrl = "https://schools-api.example/api/v1/schools/search";
                // The text is form-encoded as UTF-8, so a b becomes a+b. An encoding or URL error
                // is an IOException and reaches the listener as a VolleyError instead of being
                // thrown.
                final URL requestUrl = new URL(serverUrl + "?searchString=" + URLEncoder.encode(searchString, "utf-8"));
                final JsonArrayRequestBuilder requestBuilder = JsonArrayRequestBuilder.with(PLUtil.HttpMethod.GET, requestUrl, listener);
                requestObject = (ApiJsonArrayRequest)requestBuilder.buildAndAdd();
            }
            catch (IOException error) {
                requestObject = shortCircuitArrayRequest(listener, null, new VolleyError(error));
            }
        }
        return requestObject;
    }

    /**
     * Searches the same service by coordinates, formatted through Parameters as a latitude and
     * longitude query. On an IOException it only prints the stack trace and returns null, and the
     * listener is never called.
     */
    public static ApiJsonArrayRequest SearchForSchools(final Location location, final VolleyListener<JSONArray> listener) {
        ApiJsonArrayRequest requestObject = null;
        try {
            final String serverUrl = "https://schools-api.example/api/v1/schools/search";
            final Parameters params = new Parameters("latitude", location.getLatitude()).add("longitude", location.getLongitude());
            final URL url = new URL(String.format("%1$s?%2$s", serverUrl, URLEncodedUtils.format(params, "utf-8")));
            final JsonArrayRequestBuilder requestBuilder = JsonArrayRequestBuilder.with(PLUtil.HttpMethod.GET, url, listener);
            requestObject = (ApiJsonArrayRequest)requestBuilder.buildAndAdd();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return requestObject;
    }

    /**
     * Requests standards, grades and ratings, limited to the user.
     */
    public static ApiJsonObjectRequest StandardsGradesRatingsGet(final VolleyListener<JSONObject> listener) {
        final JsonObjectRequestBuilder requestBuilder = JsonObjectRequestBuilder.with(PLUtil.Resource.STANDARDS_GRADES_RATINGS, listener);
        requestBuilder.addParam("limitToUser", true);
        return (ApiJsonObjectRequest)requestBuilder.buildAndAdd();
    }

    /**
     * Fetches delivery preferences with the addresses included.
     */
    public static ApiJsonObjectRequest UserDeliveryPreferencesGet(final VolleyListener<JSONObject> listener) {
        final JsonObjectRequestBuilder requestBuilder = JsonObjectRequestBuilder.with(PLUtil.Resource.USER_DELIVERY_PREFS, listener);
        requestBuilder.addParam("includeAddresses", true);
        return (ApiJsonObjectRequest)requestBuilder.buildAndAdd();
    }

    /**
     * Sends the whole preferences object as a JSON body; the reply is a raw string.
     */
    public static ApiStringRequest UserDeliveryPreferencesUpdate(final JSONObject prefsObject, final VolleyListener<String> listener) {
        return (ApiStringRequest)StringRequestBuilder.with(PLUtil.Resource.USER_DELIVERY_PREFS_UPDATE, listener).withJsonObjectBody(prefsObject).buildAndAdd();
    }

    /**
     * Fetches the signed-in user from the login resource, with no credentials set on the builder.
     */
    public static ApiJsonObjectRequest UserGet(final VolleyListener<JSONObject> listener) {
        final JsonObjectRequestBuilder requestBuilder = JsonObjectRequestBuilder.with(PLUtil.Resource.LOGIN, listener);
        return (ApiJsonObjectRequest)requestBuilder.buildAndAdd();
    }

    /**
     * Logs in through setCredentials, asks for a token, and names the app as Android Common with
     * its build number.
     */
    public static ApiJsonObjectRequest UserGet(final String username, final String password, final VolleyListener<JSONObject> listener) {
        return (ApiJsonObjectRequest)JsonObjectRequestBuilder.with(PLUtil.Resource.LOGIN, listener).setCredentials(username, password).addParam("appName", "Android Common").addParam("token", true).addParam("build", PLUtil.getBuildNumber()).buildAndAdd();
    }

    /**
     * Fetches assignments for one account. Each boolean adds its flag only when true. A classID or
     * termID of 0 means no filter, so 0 cannot be used as a real ID.
     */
    public static ApiJsonObjectRequest accountAssignments(final int accountID, final boolean upcomingOnly, final boolean missingOnly, final int classID, final int termID, final VolleyListener<JSONObject> listener) {
        final JsonObjectRequestBuilder requestBuilder = JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT_ASSIGNMENTS, listener);
        requestBuilder.withSubstitutions(new Object[] { accountID });
        if (upcomingOnly) {
            requestBuilder.addParam("upcoming", true);
        }
        if (missingOnly) {
            requestBuilder.addParam("missing", true);
        }
        if (classID != 0) {
            requestBuilder.addParam("classID", classID);
        }
        if (termID != 0) {
            requestBuilder.addParam("termID", termID);
        }
        return (ApiJsonObjectRequest)requestBuilder.buildAndAdd();
    }

    /**
     * Follows the same rule as accountAssignments: a classID or termID of 0 is omitted.
     */
    public static ApiJsonObjectRequest accountAttendance(final int accountID, final int classID, final int termID, final VolleyListener<JSONObject> listener) {
        final JsonObjectRequestBuilder requestBuilder = JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT_ATTENDANCE, listener);
        requestBuilder.withSubstitutions(new Object[] { accountID });
        if (classID != 0) {
            requestBuilder.addParam("classID", classID);
        }
        if (termID != 0) {
            requestBuilder.addParam("termID", termID);
        }
        return (ApiJsonObjectRequest)requestBuilder.buildAndAdd();
    }

    /**
     * Both IDs go into the path, accountID first and classID second. termID is always sent, even
     * when 0.
     */
    public static ApiJsonObjectRequest accountClass(final int accountID, final int classID, final int termID, final VolleyListener<JSONObject> listener) {
        final JsonObjectRequestBuilder requestBuilder = JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT_CLASS, listener);
        requestBuilder.withSubstitutions(new Object[] { accountID, classID });
        requestBuilder.addParam("termID", termID);
        return (ApiJsonObjectRequest)requestBuilder.buildAndAdd();
    }

    public static ApiJsonObjectRequest accountClasses(final int accountID, final VolleyListener<JSONObject> listener) {
        final JsonObjectRequestBuilder requestBuilder = JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT_CLASSES, listener);
        requestBuilder.withSubstitutions(new Object[] { accountID });
        return (ApiJsonObjectRequest)requestBuilder.buildAndAdd();
    }

    /**
     * The path takes the account ID and then the long address ID.
     */
    public static ApiStringRequest accountDeliveryAddressDelete(final int accountID, final long deliveryAddressID, final VolleyListener<String> listener) {
        final StringRequestBuilder requestBuilder = StringRequestBuilder.with(PLUtil.Resource.ACCOUNT_DELIVERY_ADDRESS_DELETE, listener);
        requestBuilder.withSubstitutions(new Object[] { accountID, deliveryAddressID });
        return (ApiStringRequest)requestBuilder.buildAndAdd();
    }

    public static ApiJsonObjectRequest accountDeliveryAddressUpdate(final int accountID, final DeliveryAddress deliveryAddress, final VolleyListener<JSONObject> listener) {
        JsonObjectRequestBuilder requestBuilder;
        if (deliveryAddress.getId() == null) {
            requestBuilder = JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT_DELIVERY_ADDRESS_CREATE, listener);
            requestBuilder.withSubstitutions(new Object[] { accountID });
        }
        else {
            requestBuilder = JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT_DELIVERY_ADDRESS_UPDATE, listener);
            requestBuilder.withSubstitutions(new Object[] { accountID, deliveryAddress.getId() });
        }
        requestBuilder.addParam("addressType", deliveryAddress.getType().apiType);
        if (deliveryAddress.getType() == DeliveryAddress.Type.PHONE || deliveryAddress.getType() == DeliveryAddress.Type.SMS) {
            requestBuilder.addParam("phoneNumber", deliveryAddress.getValue());
        }
        else if (deliveryAddress.getType() == DeliveryAddress.Type.EMAIL) {
            requestBuilder.addParam("emailAddress", deliveryAddress.getValue());
        }
        else if (deliveryAddress.getType() == DeliveryAddress.Type.ADDRESS) {
            requestBuilder.addParam("addressLine1", deliveryAddress.getValue()).addParam("addressLine2", deliveryAddress.getValue2()).addParam("city", deliveryAddress.getCity()).addParam("state", deliveryAddress.getState()).addParam("postCode", deliveryAddress.getPostal());
        }
        return (ApiJsonObjectRequest)requestBuilder.buildAndAdd();
    }

    /**
     * organizationID is always sent alongside the account ID in the path.
     */
    public static ApiJsonObjectRequest accountLibrary(final int accountID, final int organizationID, final VolleyListener<JSONObject> listener) {
        final JsonObjectRequestBuilder requestBuilder = JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT_LIBRARY, listener);
        requestBuilder.withSubstitutions(new Object[] { accountID });
        requestBuilder.addParam("organizationID", organizationID);
        return (ApiJsonObjectRequest)requestBuilder.buildAndAdd();
    }

    public static ApiStringRequest accountProfilePictureDelete(final int accountID, final VolleyListener<String> listener) {
        final StringRequestBuilder requestBuilder = StringRequestBuilder.with(PLUtil.Resource.ACCOUNT_PROFILE_PICTURE_DELETE, listener);
        requestBuilder.withSubstitutions(new Object[] { accountID });
        return (ApiStringRequest)requestBuilder.buildAndAdd();
    }

    /**
     * Uploads the file as a multipart part named profilePicture.
     */
    public static ApiJsonObjectRequest accountProfilePictureUpdate(final int accountID, final File picture, final VolleyListener<JSONObject> listener) {
        final JsonObjectRequestBuilder requestBuilder = JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT_PROFILE_PICTURE_UPDATE, listener);
        requestBuilder.withSubstitutions(new Object[] { accountID });
        requestBuilder.addFilePart("profilePicture", picture);
        return (ApiJsonObjectRequest)requestBuilder.buildAndAdd();
    }

    public static URL buildRequestURL(final String requestPath, final Parameters params, final boolean isStatic) throws MalformedURLException {
        final String virtualHost = PLUtil.getVirtualHost();
        final String httpScheme = testDomains.contains(virtualHost) ? "http" : "https";
        String basePart = "";
        if (!isStatic || !requestPath.startsWith("http")) {
            basePart = String.format("%1$s://%2$s", httpScheme, virtualHost);
        }
        final String versionPath = isStatic ? "" : "/api/v1";
        String fullRequestURL = String.format("%1$s%2$s%3$s", basePart, versionPath, requestPath);
        if (params != null && !params.isEmpty()) {
            fullRequestURL = fullRequestURL + "?" + URLEncodedUtils.format(params, "utf-8");
        }
        return new URL(fullRequestURL);
    }

    /**
     * Empties the impression set, so each ad's next impression is sent again.
     */
    public static void clearAdImpressions() {
        Api.adsWithImpressions.clear();
    }

    /**
     * Synchronous download of a URL into destination, reading 57344 bytes at a time. Returns true
     * after a full copy, and also on 200 with no entity, in which case no file is written. Returns
     * false on 404, on cancellation, or on any exception, which is logged. checkAsync may be null,
     * which turns off cancellation checks.
     */
    public static boolean downloadUrlToFile(final URL requestURL, final File destination, final CheckIfPdfAsyncTask checkAsync) {
        final boolean reportProgress = checkAsync != null;
        final boolean success = false;
        FileOutputStream fileOutputStream = null;
        try {
            PLUtil.Log(">>>>>>>>> making static Api Request. GET: " + requestURL);
            final HttpGet httpRequest = new HttpGet(requestURL.toURI());
            httpRequest.setHeader("AUTH_TOKEN", PLUtil.getAuthToken());
            final DefaultHttpClient httpClient = new DefaultHttpClient();
            final HttpResponse response = httpClient.execute((HttpUriRequest)httpRequest);
            if (response.getStatusLine().getStatusCode() == 200) {
                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    final BufferedInputStream is = new BufferedInputStream(entity.getContent(), 57344);
                    final FileOutputStream out = new FileOutputStream(destination);
                    fileOutputStream = out;
                    try {
                        final byte[] buffer = new byte[57344];
                        long totalBytes = 0L;
                        int numTimes = 0;
                        int numBytes = 0;
                        // numBytes starts at 0, so the first pass writes nothing. Each later pass
                        // writes the chunk read on the pass before, and the loop ends once read
                        // returns -1.
                        while (numBytes != -1) {
                            totalBytes += numBytes;
                            ++numTimes;
                            // cancellation is only polled every 25 chunks
                            if (reportProgress && numTimes % 25 == 0 && checkAsync.isCancelled()) {
                                // The first check comes on pass 25, after at most 24 reads, which
                                // is up to 24 × 57344 = 1,376,256 bytes. A cancelled copy leaves a
                                // partial file at destination.
                                return false;
                            }
                            out.write(buffer, 0, numBytes);
                            numBytes = is.read(buffer, 0, 57344);
                        }
                        return true;
                    }
                    catch (Exception ex) {
                        PLLog.printStackTrace(ex);
                        return success;
                    }
                    finally {
                        // Closes the file stream on every exit from the copy, including the early
                        // cancel return; errors from close are ignored.
                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            }
                            catch (Exception ex2) {}
                        }
                    }
                }
                return true;
            }
            // Any code other than 200 and 404 throws here, and the outer catch turns that into
            // false, the same result as a 404.
            if (response.getStatusLine().getStatusCode() != 404) {
                throw new HttpException(String.format("HTTP Status Code %1$s received when trying to download static file.", response.getStatusLine().getStatusCode()));
            }
            return false;
        }
        catch (Exception ex3) {
            PLLog.printStackTrace(ex3);
            return success;
        }
    }

    /**
     * Reads the frequencies that AdvertisementsGet stored. Returns 0 when none are stored, when
     * the key is missing (optInt's default), or for a location outside the three cases.
     */
    public static int getAdvertisementFrequencyForLocation(final Advertisement.Location location) {
        int frequency = 0;
        final JSONObject frequencies = SettingsManager.getJsonObject(SettingsManager.Setting.AdvertisementFrequencies);
        if (frequencies != null) {
            switch (location) {
                case NEWS: {
                    frequency = frequencies.optInt("news");
                    break;
                }
                case STREAM: {
                    frequency = frequencies.optInt("stream");
                    break;
                }
                case TOP_STORIES: {
                    frequency = frequencies.optInt("top_stories");
                    break;
                }
            }
        }
        return frequency;
    }

    /**
     * Looks up organizations by coordinates through the map search resource.
     */
    public static ApiJsonObjectRequest getSchoolsThatContainLocation(final double lat, final double lng, final VolleyListener<JSONObject> listener) {
        return (ApiJsonObjectRequest)JsonObjectRequestBuilder.with(PLUtil.Resource.ORG_MAP_SEARCH, listener).addParam("latitude", lat).addParam("longitude", lng).buildAndAdd();
    }

    /**
     * The four include flags are always sent, true or false; type is sent only when non-null.
     */
    public static ApiJsonObjectRequest socialMediaAccountsGet(final boolean includeExternalData, final boolean includeCounts, final boolean includeVips, final boolean includeDefaultSendInfo, final String type, final VolleyListener<JSONObject> listener) {
        final JsonObjectRequestBuilder requestBuilder = JsonObjectRequestBuilder.with(PLUtil.Resource.SOCIABILITY_ACCOUNTS, listener);
        requestBuilder.addParam("includeExternalData", includeExternalData);
        requestBuilder.addParam("includeCounts", includeCounts);
        requestBuilder.addParam("includeVips", includeVips);
        requestBuilder.addParam("includeDefaultSendInfo", includeDefaultSendInfo);
        if (type != null) {
            requestBuilder.addParam("type", type);
        }
        return (ApiJsonObjectRequest)requestBuilder.buildAndAdd();
    }

    /**
     * List of name-value pairs accepted by URLEncodedUtils.format and by buildRequestURL. Values
     * are stored as their toString, so a null value throws NullPointerException.
     */
    public static class Parameters extends ArrayList<NameValuePair>
    {
        public Parameters() {
        }

        public Parameters(final String name, final Object value) {
            this.add(new BasicNameValuePair(name, value.toString()));
        }

        /**
         * Returns this, unlike ArrayList.add, so pairs can be chained, as in new Parameters(a,
         * 1).add(b, 2).
         */
        public Parameters add(final String name, final Object value) {
            this.add(new BasicNameValuePair(name, value.toString()));
            return this;
        }
    }
}
