/*
 * Organization is an organization record stored with ORMLite, built from server JSON and grouped
 * into display lists. LoadOrganizationsTask first tries a short-lived in-memory cache, then the
 * local table, and refetches from the server when the data is stale or the table is empty.
 * saveOrganizations writes admin permission lists to settings and upserts every row in one
 * transaction; it reaches its body through Hugo's logging aspect and SaveOrganizationsClosure.
 * Callers wait on a shared static map of tagged callbacks, which the running task empties when it
 * finishes. The getSortedOrgList methods flatten rows into section headers, each followed by its
 * entries, and the status helpers build styled text with a colored bullet.
 */
package net.dorrilin.common.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import hugo.weaving.DebugLog;
import hugo.weaving.internal.Hugo;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.TempCache;
import net.dorrilin.common.util.VolleyFuture;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows are keyed by the _id column. Equality uses only the id, while compareTo orders by name and
 * ignores case.
 */
@DatabaseTable(tableName = "Organization") @SuppressWarnings("unused")
public class Organization implements Comparable<Organization>, Serializable, PLFilter.PLFilterable {
	// Database fields
	@DatabaseField(columnName = "_id", id = true) protected Integer id;
	/**
	 * name and type must be non-null, because compareTo, the name comparators and hashCode
	 * dereference them.
	 */
	@DatabaseField(canBeNull = false) protected String name;
	@DatabaseField protected String shortName;
	@DatabaseField(canBeNull = false) protected String type;
	/**
	 * The JSON constructor fills this with optInt, so a missing parentID is stored as 0 rather
	 * than null.
	 */
	@DatabaseField(columnName = "parent") protected Integer parentID;
	@DatabaseField protected String url;
	@DatabaseField protected String phone;
	@DatabaseField protected String fax;
	@DatabaseField protected String facebookUrl;
	@DatabaseField protected String email;
	@DatabaseField protected String addressLine1;
	@DatabaseField protected String addressLine2;
	@DatabaseField protected String city;
	@DatabaseField protected String state;
	@DatabaseField protected String zip;
	@DatabaseField(defaultValue = "US") protected String country;
	@DatabaseField protected String latitude;
	@DatabaseField protected String longitude;
	/**
	 * The column default is true, but the JSON constructor stores false when the server omits
	 * hasStaff.
	 */
	@DatabaseField(defaultValue = "true") protected Boolean hasStaff;
	@DatabaseField protected String thumbnail;
	@DatabaseField protected String image;
	/**
	 * principals, directoryRoleGroups and directoryInfo hold raw JSON array text, which the
	 * getters parse again on every call.
	 */
	@DatabaseField protected String principals;
	@DatabaseField protected String directoryRoleGroups;
	@DatabaseField protected String description;
	@DatabaseField protected String tags;
	@DatabaseField protected String statusName;
	@DatabaseField protected String statusDescription;
	/**
	 * Raw server timestamp text; getStatusText parses it as UTC.
	 */
	@DatabaseField protected String statusStartTime;
	@DatabaseField protected String directoryInfo;

	/**
	 * Non-null while a load is running, so new callers only add a callback and do not start a
	 * second task. onPostExecute sets it back to null.
	 */
	private static LoadOrganizationsTask loadOrgsTask = null;
	/**
	 * Holds the loaded list under the key "orgs", with the lifetime passed to put in
	 * doInBackground. A hit skips both the database and the staleness check.
	 */
	private static TempCache<String, List<Organization>> cache = new TempCache<>();
	/**
	 * Callbacks keyed by tag. Registering an existing tag replaces its earlier callback.
	 */
	private static Map<String, OrganizationsLoadedCallback> callbacks = new HashMap<>();

	/**
	 * fetchingOrgImage fires only when a download is needed, before it starts. orgImageLoaded then
	 * receives either the cached file or the downloaded one.
	 */
	public interface OrgImageLoadedCallback {
		void fetchingOrgImage(final Organization org, final boolean thumbnail);
		void orgImageLoaded(final Organization org, File f, boolean isThumb);
	}

	// Constructors
	public Organization() {}
	/**
	 * Several server keys differ from the field names: phoneNumber goes to phone, postCode to zip,
	 * countryID to country, picUrl to image. Missing keys read with a null default become null,
	 * and a missing id becomes 0.
	 */
	public Organization(JSONObject jOrg) {
		this.id = jOrg.optInt("id");
		this.name = jOrg.optString("name", null);
		this.shortName = jOrg.optString("shortName", null);
		this.type = jOrg.optString("type", null);
		this.parentID = jOrg.optInt("parentID");
		this.url = jOrg.optString("url", null);
		this.phone = jOrg.optString("phoneNumber", null);
		this.fax = jOrg.optString("faxNumber", null);
		this.facebookUrl = jOrg.optString("facebookUrl", null);
		this.email = jOrg.optString("emailAddress", null);
		this.addressLine1 = jOrg.optString("addressLine1", null);
		this.addressLine2 = jOrg.optString("addressLine2", null);
		this.city = jOrg.optString("city", null);
		this.state = jOrg.optString("state", null);
		this.zip = jOrg.optString("postCode", null);
		this.country = jOrg.optString("countryID", null);
		this.latitude = jOrg.optString("latitude", null);
		this.longitude = jOrg.optString("longitude", null);
		this.hasStaff = jOrg.optBoolean("hasStaff", false);
		
		this.thumbnail = jOrg.optString("picThumbnailUrl", null);
		this.image = jOrg.optString("picUrl", null);
		// These four fields use optString without a default, so a missing key stores an empty
		// string instead of null.
		this.principals = jOrg.optString("principals");
		this.directoryRoleGroups = jOrg.optString("directoryRoleGroups");
		this.description = jOrg.optString("description");
		this.tags = jOrg.optString("tags");

		this.statusName = jOrg.optString("statusName", null);
		this.statusDescription = jOrg.optString("statusDescription", null);
		this.statusStartTime = jOrg.optString("statusStartTime", null);
		this.directoryInfo = jOrg.optString("directoryInfo", null);
	}

	// Comparable
	@Override
	public int compareTo(@NonNull Organization another) {
		return this.getName().compareToIgnoreCase(another.getName());
	}

	@Override
	public boolean equals(Object o) {
		// Two instances with the same id are equal even when every other field differs. Calling
		// this on an instance with a null id throws.
		return (o instanceof Organization) && (this.id.equals(((Organization) o).getId()));
	}

	@Override
	public String toString() {
		return String.format("<Organization:%s>", id);
	}

	/**
	 * When the file is already cached on disk, the callback runs right away on the caller's
	 * thread. Otherwise the download runs on an AsyncTask, and its result arrives in onPostExecute
	 * on the main thread.
	 */
	public void fetchImage(boolean thumbnail, final OrgImageLoadedCallback callback) {
		String url = thumbnail ? getThumbnail() : getImage();

		File f = PLUtil.getCachedFile(url);

		if (f.exists()) {
			callback.orgImageLoaded(this, f, thumbnail);

		} else {
			callback.fetchingOrgImage(this, thumbnail);
			FetchOrgImageAsyncTask task = new FetchOrgImageAsyncTask(this, thumbnail, callback);
			task.execute();
		}
	}

	public String getAddress(boolean commaSep) {
		List<String> parts = new ArrayList<>();
		String multiLine = "";
		if (PLUtil.validateString(addressLine1)) {
			parts.add(addressLine1);
			multiLine += addressLine1 + "\n";
			if (PLUtil.validateString(addressLine2)) {
				parts.add(addressLine2);
				multiLine += addressLine2 + "\n";
			}
		}


		if (PLUtil.validateString(city)) {
			parts.add(city + " " + state + " " + zip);
			// Only the multi-line form puts a comma after the city.
			multiLine += city + ", " + state + " " + zip;
		}

		if (commaSep) {
			return Joiner.on(", ").skipNulls().join(parts);		
		}

		return multiLine;
	}

	public String getAddressLine1() {
		return addressLine1;
	}

	public void setAddressLine1(String addressLine1) {
		this.addressLine1 = addressLine1;
	}

	public String getAddressLine2() {
		return addressLine2;
	}

	public void setAddressLine2(String addressLine2) {
		this.addressLine2 = addressLine2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public JSONArray getDirectoryInfo() {
		// Returns null when the stored text fails validateString; otherwise the text is parsed
		// fresh on each call.
		return (PLUtil.validateString(directoryInfo)) ? PLUtil.parseJsonArray(directoryInfo) : null;
	}

	public JSONArray getDirectoryRoleGroups() {
		return (PLUtil.validateString(directoryRoleGroups)) ? PLUtil.parseJsonArray(directoryRoleGroups) : null;
	}

	public void setDirectoryRoleGroups(JSONArray directoryRoleGroups) {
		this.directoryRoleGroups = directoryRoleGroups.toString();
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFacebookUrl() {
		return facebookUrl;
	}

	public void setFacebookUrl(String facebookUrl) {
		this.facebookUrl = facebookUrl;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	/**
	 * PLFilter matches against the full name, not shortName.
	 */
	@Override public String getFilterString() {
		return name;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	/**
	 * A missing coordinate becomes 0.0, and a parsed NaN is also replaced with 0.0. A non-numeric
	 * string makes parseDouble throw; that exception is caught and the method returns null.
	 * Example: latitude "40.7" with a null longitude gives the location (40.7, 0.0).
	 */
	public Location getLocation() {
		Location location = null;

		try {
			double longitudeNum = longitude != null ? Double.parseDouble(longitude) : 0.0;
			double latitudeNum =  latitude != null ? Double.parseDouble(latitude) : 0.0;

			longitudeNum = Double.isNaN(longitudeNum) ? 0.0 : longitudeNum;
			latitudeNum = Double.isNaN(latitudeNum) ? 0.0 : latitudeNum;

			location = new Location("");
			location.setLatitude(latitudeNum);
			location.setLongitude(longitudeNum);
		
		} catch (NullPointerException e) {
			e.printStackTrace();
		
		} catch (NumberFormatException e) {
			e.printStackTrace();
		
		}
		
		return location;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getParentID() {
		return parentID;
	}

	public void setParentID(Integer parentID) {
		this.parentID = parentID;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public JSONArray getPrincipals() {
		return (PLUtil.validateString(principals)) ? PLUtil.parseJsonArray(principals) : null;
	}

	public void setPrincipals(String principals) {
		this.principals = principals;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public String getStatusName() {
		return statusName;
	}

	public String getStatusStartTime() {
		return statusStartTime;
	}

	/**
	 * Uses the instance's own status fields without the label prefix.
	 */
	public CharSequence getStatusText() {
		return Organization.getStatusText(getStatusName(), getStatusDescription(), getStatusStartTime());			
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public Boolean hasStaff() {
		return hasStaff;
	}

	/**
	 * Mixes id, name and type, so all three must be non-null. Example: id 2 gives 62 plus the
	 * name's hash, then that sum times 13 plus the type's hash.
	 */
	@Override public int hashCode() {
		int hash = 31 * id;
		hash += name.hashCode();
		return 13 * hash + type.hashCode();
	}

	public void setHasStaff(Boolean hasStaff) {
		this.hasStaff = hasStaff;
	}

	/**
	* Stop being notified when the list of organizations has finished loading.
	*
	* @param   tag      The key the callback was registered with.
	*/
	public static void cancelOrgLoadedCallback(@NonNull String tag) {
		// Only removes the tag from the map. A load already running continues and still notifies
		// the other callbacks.
		Organization.removeOrganizationsLoadedCallback(tag);
	}

	/**
	 * Matches "closed" and "open" ignoring case; any other status gets the other color. A null
	 * statusName throws.
	 */
	public static int colorForStatus(final String statusName) {
		int color;
		switch (statusName.toLowerCase()) {
			case "closed": color = PLUtil.getColor(R.color.org_status_closed); break;
			case "open": color = PLUtil.getColor(R.color.org_status_open); break;
			default: color = PLUtil.getColor(R.color.org_status_other); break;
		}

		return color;
	}

	@Nullable
	public static List<Organization> fetchAllFromServer() {
		PLUtil.loadingStarted(PLUtil.Resource.SCHOOLS);
		JSONArray jOrgs = null;
		VolleyFuture<JSONArray> future = new VolleyFuture<>();
		
		List<Organization> orgs;

		try {
			// A failed request surfaces here as an ExecutionException.
			jOrgs = Api.OrganizationsGet(false, future).get();

			// save these orgs now 
			orgs = new ArrayList<>();
			orgs.addAll(Organization.saveOrganizations(jOrgs));

			PLUtil.loadingStopped(PLUtil.Resource.SCHOOLS);

		} catch (InterruptedException| ExecutionException e) {
			orgs = null;
		}

		return orgs;
	}

	public static Organization get(Integer id) {
		// id must be non-null, since it is unboxed.
		return DatabaseUtil.queryForId(Organization.class, id.intValue());
	}

	public static List<Organization> getOrganizations(Integer... ids) {
		return Organization.getOrganizations(PLUtil.newArrayList(ids));
	}

	public static List<Organization> getOrganizations(List<Integer> ids) {
		return DatabaseUtil.queryByIntegerIDs(Organization.class, ids);
	}

	// Runs the body through the Hugo logging aspect
	@NonNull @DebugLog
	@SuppressWarnings("unchecked")
	public static List<Object> getSortedOrgList(final PreparedQuery<Organization> filter) {
		// Builds the join point for this call and hands Hugo's aspect a closure holding the
		// filter. The aspect logs the call and runs getSortedOrgListBody through
		// SortedOrgListClosure. Any throwable is rethrown unchanged.
		try {
			JoinPoint point = Factory.makeJP(getSortedOrgListJp, null, null, filter);
			return (List<Object>) Hugo.aspectOf().logAndExecute(
				new SortedOrgListClosure(new Object[] {filter, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * A null filter loads every row. Sorting by name before grouping keeps each section
	 * name-ordered, because grouping preserves insertion order. A null result from executeBlock
	 * becomes an empty list.
	 */
	static final List<Object> getSortedOrgListBody(final PreparedQuery<Organization> filter, JoinPoint point) {
		List<Object> list = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<Object>>() {
			@Nullable
			public List<Object> databaseTransaction(@NonNull Data db) throws SQLException {
				Dao<Organization, Integer> OrganizationsDao = db.getOrganizations();

				List<Organization> orgs;

				if (filter == null) {
					orgs = OrganizationsDao.queryForAll();
				} else {
					orgs = OrganizationsDao.query(filter);
				}

				Collections.sort(orgs, new Comparator<Organization>() {
					@Override
					public int compare(Organization o1, Organization o2) {
						// This comparison is case-sensitive, unlike compareTo.
						return o1.getName().compareTo(o2.getName());
					}
				});
				
				return getSortedOrgListFromOrgs(orgs);
			}
		});
		return list == null ? new ArrayList<>() : list;
	}

	@NonNull
	public static List<Object> getSortedOrgListFromOrgs(List<Organization> orgs, boolean markMyOrg) {
		String key;
		Map<String, List<Object>> map = new HashMap<>();

		Set<Integer> myOrgs = new HashSet<>();

		if (markMyOrg) {
			myOrgs.addAll(SettingsManager.getIntegerSet(SettingsManager.Setting.MyOrgs));
		}

		for (Organization org : orgs) {
			key = myOrgs.contains(org.getId()) ? "MY" : org.getType();
			if (!map.containsKey(key)) { map.put(key, new ArrayList<>()); }
			map.get(key).add(org);
		}
	
		return getSortedOrgListRet(map);
	}

	@NonNull
	public static List<Object> getSortedOrgListFromOrgs(List<Organization> orgs) {
		return getSortedOrgListFromOrgs(orgs, true);
	}


	@NonNull
	public static List<Object> getSortedOrgListRawQuery(String sql) {

		if (PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS)) {
			Organization.fetchAllFromServer();
		}

		Set<Integer> myOrgs = SettingsManager.getIntegerSet(SettingsManager.Setting.MyOrgs);

		Cursor c = DatabaseUtil.executeSelectQuery(sql);

		Map<String, List<Object>> map = new HashMap<>();

		String key;
		if (c != null) {
			while (c.moveToNext()) {
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, cv);
				Integer orgId = cv.getAsInteger("orgID");
				// A row whose orgID is null never matches MyOrgs, so it is grouped by its type.
				key = myOrgs.contains(orgId) ? "MY" : cv.getAsString("type");
				if (!map.containsKey(key)) { map.put(key, new ArrayList<>()); }
				map.get(key).add(cv);
			}
			c.close();
		}

		return getSortedOrgListRet(map);

	}

	@NonNull
	public static List<Object> getSortedOrgListRet(Map<String, List<Object>> map) {
		Context context = PLApplication.getContext();

		// These three arrays must stay index-aligned, since one index picks the key, the singular
		// label and the plural label.
		String[] orgTypes = {
			"MY", 
			"NATIONAL", 
			"ASSOCIATION", 
			"ORGANIZATION", 
			"STATE", 
			"COUNTY", 
			"CITY", 
			"DISTRICT", 
			"HIGH", 
			"MIDDLE", 
			"ELEMENTARY", 
			"DEPARTMENT", 
			"COMPANY", 
			"REGIONAL", 
			"OTHER"
		};

		String[] orgTypeStrings = {
			context.getString(R.string.My_placeholder, PLUtil.getOrgLabel(false)),
			context.getString(R.string.National),
			context.getString(R.string.Association),
			context.getString(R.string.Organization),
			context.getString(R.string.State),
			context.getString(R.string.County),
			context.getString(R.string.City),
			context.getString(R.string.District),
			context.getString(R.string.High_School),
			context.getString(R.string.Middle_School),
			context.getString(R.string.Elementary_School),
			context.getString(R.string.Department),
			context.getString(R.string.Company),
			context.getString(R.string.Regional),
			context.getString(R.string.Other)
		};

		String[] orgTypeStringsPlural = {
			context.getString(R.string.My_placeholder, PLUtil.getOrgLabel(true)),
			context.getString(R.string.National),
			context.getString(R.string.Associations),
			context.getString(R.string.Organizations),
			context.getString(R.string.States),
			context.getString(R.string.Counties),
			context.getString(R.string.Cities),
			context.getString(R.string.District),
			context.getString(R.string.High_Schools),
			context.getString(R.string.Middle_Schools),
			context.getString(R.string.Elementary_Schools),
			context.getString(R.string.Departments),
			context.getString(R.string.Companies),
			context.getString(R.string.Regional),
			context.getString(R.string.Others)
		};

		List<Object> list = new ArrayList<>();
		List<Object> l;
		for (int i = 0; i < orgTypes.length; i++) {
			l = map.get(orgTypes[i]);
			if (l != null && !l.isEmpty()) {
				list.add(l.size() > 1 ? orgTypeStringsPlural[i] : orgTypeStrings[i]);
				list.addAll(l);
				// Removing known keys leaves only unrecognized types for the second loop.
				map.remove(orgTypes[i]);
			}
		}

		// Unrecognized types use their raw key as the header and follow HashMap iteration order,
		// which is not fixed.
		for (String key : map.keySet()) {
			list.add(key);
			list.addAll(map.get(key));
		}

		return list;
	}
	
	public static CharSequence getStatusText(String statusName) {
		return getStatusText(statusName, null, null); 
	}

	public static CharSequence getStatusText(String statusName, String description, String startTime) {
		return getStatusText(statusName, description, startTime, false);
	}

	/**
	 * With a description or start time, the text uses the two-line style at base size 18.
	 * Otherwise it is a single line at 16. Sizes are in dp because the span's dip flag is true.
	 * The bullet takes the status color and the same size, so statusName must be non-null.
	 */
	public static CharSequence getStatusText(String statusName, String description, String startTime, boolean includeLabel) {
		CharSequence desc;
		String status;	
		int baseTextSize;

		if (includeLabel) {
			status = PLApplication.getContext().getString(R.string.All_orgs_status, PLUtil.getOrgLabel(true), statusName);
		} else {
			status = statusName;
		}

		if (description != null || startTime != null) {
			baseTextSize = 18;

			DateTime dateTime = DateUtil.parseDateTime(startTime, DateTimeZone.UTC);

			// The description line is placed above the formatted start time only when it passes
			// validateString.
			String x = PLUtil.validateString(description) ? description + "\n" : "";

			desc = PLUtil.apply2LineStyle(
				status, x + 
				DateUtil.formatDateTime(dateTime, "EEE, MMM d, yyyy h:mm a")
			);
		} else {
			baseTextSize = 16;
			desc = new SpannableString(status);
			((SpannableString) desc).setSpan(new AbsoluteSizeSpan(baseTextSize, true), 0, ((SpannableString) desc).length(), 0);
		}
		
		SpannableString bullet = new SpannableString("\u25cf ");
		bullet.setSpan(new ForegroundColorSpan(colorForStatus(statusName)), 0, bullet.length(), 0);
		bullet.setSpan(new AbsoluteSizeSpan(baseTextSize, true), 0, bullet.length(), 0);

		return TextUtils.concat(bullet, desc);
	}

	private static void addOrganizationsLoadedCallback(@NonNull String tag, @NonNull OrganizationsLoadedCallback callback) {
		callbacks.put(tag, callback);
	}

	private static void removeOrganizationsLoadedCallback(@NonNull String tag) {
		callbacks.remove(tag);
	}

	/**
	* Register to be notified when the list of organizations has finished loading.
	*
	* @param   tag      A unique string key for this callback (can be an empty string).
	* @param   callback Callback to be executed when orgs are loaded.
	*/
	public static void loadOrganizationsWithCompletion(@NonNull String tag, @NonNull final OrganizationsLoadedCallback callback) {
		Organization.addOrganizationsLoadedCallback(tag, callback);

		// The callback is registered before the task starts, so it cannot miss completion. Callers
		// arriving during a running load are served by that same task.
		if (loadOrgsTask == null) {
			loadOrgsTask = new LoadOrganizationsTask();
			PLUtil.executePooledAsyncTask(loadOrgsTask);
		}
	}

	// Runs the body through the Hugo logging aspect
	@NonNull
	@DebugLog
	@SuppressWarnings("unchecked")
	private static List<Organization> saveOrganizations(final JSONArray orgsArr) {
		// Runs saveOrganizationsBody through Hugo's aspect via SaveOrganizationsClosure, the same
		// way getSortedOrgList does, and rethrows failures unchanged.
		try {
			JoinPoint point = Factory.makeJP(saveOrganizationsJp, null, null, orgsArr);
			return (List<Organization>) Hugo.aspectOf().logAndExecute(
				new SaveOrganizationsClosure(new Object[] {orgsArr, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Parses every element, records per-permission id lists when running as the admin app, then
	 * upserts all rows in one transaction. Rows missing from the response are not deleted. Returns
	 * the parsed objects, not rows re-read from the database.
	 */
	static final List<Organization> saveOrganizationsBody(final JSONArray orgsArr, JoinPoint point) {
		final List<Organization> orgs = new ArrayList<>();
		Organization org;
		boolean adminApp = PLUtil.isAdminApp();

		List<Integer> sendOrgs = new ArrayList<>();
		List<Integer> changeStatusOrgs = new ArrayList<>();
		List<Integer> manageSocialMediaOrgs = new ArrayList<>();

		JSONObject o;
		for (int i=0; i<orgsArr.length(); i++) {
			o = orgsArr.optJSONObject(i);
			org = new Organization(o);
			orgs.add(org);

			if (adminApp) {
				// Only the presence of the key counts; its value is never read.
				if (o.has("hasSendPermission")) {
					sendOrgs.add(o.optInt("id"));
				}

				if (o.has("hasChangeOrgStatusPermission")) {
					changeStatusOrgs.add(o.optInt("id"));
				}

				if (o.has("hasManageSocialMediaPermission")) {
					manageSocialMediaOrgs.add(o.optInt("id"));
				}
			}
		}

		// Each list is written only when non-empty, so an empty result leaves the previously saved
		// list untouched.
		if (!sendOrgs.isEmpty()) {
			SettingsManager.setIntegerList(SettingsManager.Setting.OrgsWithSendPermission, sendOrgs);
		}

		if (!changeStatusOrgs.isEmpty()) {
			SettingsManager.setIntegerList(SettingsManager.Setting.OrgsWithChangeStatusPermission, changeStatusOrgs);
		}

		if (!manageSocialMediaOrgs.isEmpty()) {
			SettingsManager.setIntegerList(SettingsManager.Setting.OrgsWithManageSocialMediaPermission, manageSocialMediaOrgs);
		}

		// Now database save
		DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
			@Nullable
			public Object databaseTransaction(@NonNull Data db) throws SQLException {
				Dao<Organization, Integer> OrganizationsDao = db.getOrganizations();
				for (Organization org : orgs) {
					OrganizationsDao.createOrUpdate(org);
				}

				return null;
			}
		});

		return orgs;
	}

	/**
	* @param   orgs   List of organizations to sort.
	*/
	public static void sortOrganizationsByNameLoginOrgFirst(List<Organization> orgs) {
		final Integer loginOrgID = PLUtil.getLoginOrgID();

		Collections.sort(orgs, new Comparator<Organization>() {
			@Override
			public int compare(Organization o1, Organization o2) {
				if (o1.getId().equals(loginOrgID)) {
					return -1;
				} else if (o2.getId().equals(loginOrgID)) {
					return 1;
				}

				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
	}

	// Rethrows any throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets checked throwables escape undeclared. The return type lets
		// callers write "throw rethrow(t)" so the method visibly ends there.
		throw (T) thrown;
	}

	public interface OrganizationsLoadedCallback {
		/**
		 * The annotation allows null, though LoadOrganizationsTask always passes a list.
		 */
		void organizationsLoaded(@Nullable List<Organization> orgs);
	}

	/**
	 * A non-static inner class, so each task also keeps a reference to the Organization that
	 * started it.
	 */
	private class FetchOrgImageAsyncTask extends AsyncTask<Void, Void, File> {
		private Organization org;
		private boolean thumbnail;
		private OrgImageLoadedCallback callback;

		public FetchOrgImageAsyncTask(Organization org, boolean thumbnail, OrgImageLoadedCallback callback) {
			this.org = org;
			this.thumbnail = thumbnail;
			this.callback = callback;
		}

		@Override
		protected File doInBackground(Void... voids) {
			String url = thumbnail ? org.getThumbnail() : org.getImage();
			return NetworkUtil.download(url);
		}

		@Override
		protected void onPostExecute(File file) {
			callback.orgImageLoaded(org, file, thumbnail);
		}
	}

	/**
	 * Runs in three steps: onPreExecute marks loading, doInBackground tries the cache, then the
	 * database, then the server, and onPostExecute clears the shared state and notifies callbacks.
	 */
	public static class LoadOrganizationsTask extends AsyncTask<Void, Void, List<Organization>> {
		public LoadOrganizationsTask() {
			PLLog.debug("Initializing new LoadOrganizationsTask");
		}

		@NonNull
		@Override
		protected List<Organization> doInBackground(Void... voids) {
			List<Organization> list = cache.get("orgs");
			if (list != null) {
				return list;
			}

			List<Organization> orgs = DatabaseUtil.queryForAll(Organization.class);

			// Refetches from the server when the data is stale or the local table is empty. On
			// failure it returns the locally stored list, or an empty list, and that result is
			// not cached.
			if (PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS) || !PLUtil.validateCollection(orgs)) {
				JSONArray jOrgs;

				VolleyFuture<JSONArray> future = new VolleyFuture<>();
				
				try {
					jOrgs = Api.OrganizationsGet(false, future).get();

					// save these orgs now 
					orgs = Organization.saveOrganizations(jOrgs);

					// The updated time is set only after a successful fetch and save, so a failure
					// leaves the data stale for the next load.
					PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOLS);

				} catch (InterruptedException| ExecutionException e) {
					return orgs != null ? orgs : new ArrayList<Organization>();
				}
			}

			// Caches the database list when no refetch is needed, or the freshly saved list after
			// a successful fetch.
			cache.put("orgs", orgs, 1000);

			return orgs;
		}

		@Override
		protected void onPostExecute(@NonNull List<Organization> orgs) {

			// Cleared first so that a callback which starts a new load gets a new task. Each
			// callback is removed and then runs once.
			loadOrgsTask = null;

			PLUtil.loadingStopped(PLUtil.Resource.SCHOOLS);
            
			// Iterates over a copy, so callbacks can register or cancel during notification. A
			// newly registered tag is not in the copy; since loadOrgsTask is already null, its
			// registration starts a fresh task.
			Iterator it = new HashMap<>(callbacks).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, OrganizationsLoadedCallback> pairs = (Map.Entry<String, OrganizationsLoadedCallback>) it.next();
				PLLog.debug("Executing LoadOrganizationsTask callback with key " + pairs.getKey());
				callbacks.remove(pairs.getKey());
				pairs.getValue().organizationsLoaded(orgs);
			}
		}

		@Override
		protected void onPreExecute() {
			PLUtil.loadingStarted(PLUtil.Resource.SCHOOLS);
		}

	}

	/**
	 * Static join point data handed to Hugo's aspect for each wrapped method.
	 */
	private static final JoinPoint.StaticPart getSortedOrgListJp;
	private static final JoinPoint.StaticPart saveOrganizationsJp;
	static {
		// Built once when the class loads, before either wrapped method can run.
		Factory factory = new Factory("Organization.java", Organization.class);
		getSortedOrgListJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getSortedOrgList", "net.dorrilin.common.model.Organization", "com.j256.ormlite.stmt.PreparedQuery", "filter", "", "java.util.List"), 607);
		saveOrganizationsJp = factory.makeSJP("method-execution", factory.makeMethodSig("a", "saveOrganizations", "net.dorrilin.common.model.Organization", "org.json.JSONArray", "orgsArr", "", "java.util.List"), 819);
	}

}
