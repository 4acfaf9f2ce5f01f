/*
 * Keeps one user account as an ORMLite row and fills it from the server's account JSON. Many JSON
 * sections (organizations, cafeteria, library, bus routes, attendance, assignments, directory
 * links) are stored as raw JSON text and parsed again on each getter call. Delivery addresses and
 * relationships live in child tables linked by the account. loadAccount reads the local row while
 * PLUtil reports it fresh, otherwise it fetches the account and passes it to saveAccount.
 * saveAccount merges into any existing row, rebuilds the child rows, saves and refreshes the
 * account, and records the update time that decides freshness.
 */
package net.dorrilin.common.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import hugo.weaving.DebugLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.VolleyFuture;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "Account")
public class Account implements PLFilter.PLFilterable {

    /**
     * Value 0xff is 255, all eight low bits set.
     */
    protected final int PERMISSION_ALL = 0xff;

    /**
     * Key name plus three distinct change-type codes (1, 2 and 3) for account changes.
     */
    public static final String ACCOUNT_CHANGE_KEY = "changeKey";
    public static final int ACCOUNT_CHANGE_TYPE_DELIVERY_ADDRESS = 1;
    public static final int ACCOUNT_CHANGE_TYPE_PROFILE_PICTURE = 2;
    public static final int ACCOUNT_CHANGE_TYPE_PROFILE_PICTURE_REMOVED = 3;

    @DatabaseField(id = true, columnName = "_id")
    private Integer id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String title;
    @DatabaseField
    private String gradeLevel;
    @DatabaseField
    private String studentIDs;
    /**
     * Stored as a serialized Java object, so the value must stay an ArrayList.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<Integer> organizationIDs;
    @DatabaseField
    private String organizations;
    @DatabaseField
    private String classes;
    @DatabaseField
    private Integer permissions;
    @DatabaseField
    private String profilePicUrl;
    @DatabaseField
    private String directoryPhone;
    @DatabaseField
    private String directoryEmail;
    @DatabaseField
    private String directoryLinkedIn;
    @DatabaseField
    private String directoryTwitter;
    @DatabaseField
    private String directoryUrls;
    @DatabaseField
    private String sections;
    @DatabaseField
    private String calendars;
    @DatabaseField
    private String calendarEvents;

    @DatabaseField
    private String bio;

    @DatabaseField
    private boolean canEditProfilePicture;
    @DatabaseField
    private boolean profilePictureLocallySaved;

    // Administrator
    @DatabaseField(columnName = "canConfigureAlerts")
    private boolean configureAlerts;

    // Attendance
    @DatabaseField
    private boolean canViewAttendance;
    @DatabaseField
    private String attendance;

    // Grades
    @DatabaseField
    private boolean canViewAssignments;
    @DatabaseField
    private String missingAssignments;
    @DatabaseField
    private String upcomingAssignments;
    @DatabaseField
    private boolean missingAssignmentsEnabled;
    @DatabaseField
    private boolean upcomingAssignmentsEnabled;

    // Progress Reports
    @DatabaseField
    private String classAssignments;

    // Schedule
    @DatabaseField
    private boolean canViewClasses;

    // Dining
    @DatabaseField
    private String cafeteriaInfo;

    // Library
    @DatabaseField
    private String libraryInfo;

    // Transportation
    @DatabaseField
    private String busRoutes;

    /**
     * Eager collections are loaded with the account row, which is why saveAccount refreshes the
     * account after writing its child rows.
     */
    @ForeignCollectionField(foreignFieldName = "account", eager = true)
    private ForeignCollection<DeliveryAddress> deliveryAddresses;

    @ForeignCollectionField(foreignFieldName = "account", eager = true)
    private ForeignCollection<Relationship> relationships;

    /**
     * Builds a fresh instance, so every field not set by updateFromJson keeps its Java default.
     */
    public static Account fromJSON(JSONObject jAccount) {
        Account account = new Account();
        account.updateFromJson(jAccount);
        return account;
    }

    /**
     * The raw JSON is kept first through setInfoDict. optString returns "" for a missing key, so
     * absent text fields become empty strings rather than null. Fields only set elsewhere
     * (classes, attendance, assignments, permissions) are left as they are, which lets saveAccount
     * merge server data into an existing row.
     */
    public void updateFromJson(JSONObject jAccount) {
        setInfoDict(jAccount);
        id = jAccount.optInt("id");
        name = jAccount.optString("name");
        title = jAccount.optString("title");
        gradeLevel = jAccount.optString("gradeLevel");
        // A missing studentIDs array leaves the previous value in place.
        JSONArray jStudentIDs = jAccount.optJSONArray("studentIDs");
        if (jStudentIDs != null) {
            studentIDs = "";
            String sep = "";
            for (int i = 0; i < jStudentIDs.length(); i++) {
                studentIDs += sep + jStudentIDs.optString(i);
                // The separator is switched only after the first item, so ["12","34","56"] becomes
                // "12, 34, 56".
                if (i == 0) sep = ", ";
            }
        }
        // Don't overwrite profile pict if it's been changed locally.
        if (!profilePictureLocallySaved && (profilePicUrl == null || !profilePicUrl.equals(jAccount.optString("profilePicURL")))) {
            // The cached image for the old URL is removed before the URL is replaced, so a stale
            // picture is not shown. On the first load profilePicUrl is null and nothing is
            // deleted.
            if (profilePicUrl != null) {
                PLUtil.getCachedFile(profilePicUrl).delete();
            }
            profilePicUrl = jAccount.optString("profilePicURL");
        }

        // optString returns the array's JSON text, so the IDs are rebuilt only when that text
        // changed since the last save.
        if (organizations == null || !organizations.equals(jAccount.optString("organizations"))) {
            organizations = jAccount.optString("organizations");
            // A missing organizations array leaves an empty ID list.
            organizationIDs = new ArrayList<>();
            JSONArray jMine = jAccount.optJSONArray("organizations");
            for (int i = 0; jMine != null && i < jMine.length(); i++) {
                JSONObject o = jMine.optJSONObject(i);
                organizationIDs.add(o.optInt("id"));
            }
            // The settings are written only for the signed-in user's own account and only when the
            // organizations text changed.
            if (id == PLUtil.getMyAccountID()) {
                SettingsManager.setIntegerSet(SettingsManager.Setting.MyOrgs, PLUtil.newHashSet(organizationIDs));
                SettingsManager.setJsonArray(SettingsManager.Setting.ValidPhoneNumberLocations, jAccount.optJSONArray("validPhoneNumberLocations"));
                SettingsManager.setJsonArray(SettingsManager.Setting.ValidEmailAddressLocations, jAccount.optJSONArray("validEmailAddressLocations"));
                SettingsManager.setJsonArray(SettingsManager.Setting.ValidAddressLocations, jAccount.optJSONArray("validAddressLocations"));
            }
        }
        canEditProfilePicture = jAccount.optBoolean("canEditProfilePicture");
        configureAlerts = jAccount.optBoolean("canConfigureAlerts");
        canViewAttendance = jAccount.optBoolean("canViewAttendance");
        canViewAssignments = jAccount.optBoolean("canViewAssignments");
        canViewClasses = jAccount.optBoolean("canViewClasses");
        upcomingAssignmentsEnabled = jAccount.optBoolean("upcomingAssignmentsEnabled");
        missingAssignmentsEnabled = jAccount.optBoolean("missingAssignmentsEnabled");
        cafeteriaInfo = jAccount.optString("cafeteriaInfo");
        libraryInfo = jAccount.optString("libraryInfo");
        busRoutes = jAccount.optString("busRoutes");
        directoryPhone = jAccount.optString("directoryPhone");
        directoryEmail = jAccount.optString("directoryEmail");
        directoryLinkedIn = jAccount.optString("directoryLinkedIn");
        directoryTwitter = jAccount.optString("directoryTwitter");
        directoryUrls = jAccount.optString("directoryUrls");
        sections = jAccount.optString("sections");
        calendars = jAccount.optString("calendars");
        calendarEvents = jAccount.optString("calendarEvents");
        bio = jAccount.optString("bio");
    }

    @Override
    public String toString() {
        return String.format("<Account:%s>", id);
    }


    // Getters & Setters
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public String getGradeLevel() {
        return gradeLevel;
    }

    public void setGradeLevel(String gradeLevel) {
        this.gradeLevel = gradeLevel;
    }

    public String getStudentIDs() {
        return studentIDs;
    }

    public void setStudentIDs(String studentIDs) {
        this.studentIDs = studentIDs;
    }

    /**
     * Returns the stored list itself, so changes made by the caller affect this account.
     */
    public List<Integer> getOrganizationIDs() {
        return organizationIDs;
    }

    /**
     * The organizations text is parsed on each call, and every value becomes a string. If the text
     * fails to parse, the exception is printed and the returned list is empty.
     */
    public List<Map<String,String>> getOrganizations() {
        List<Map<String, String>> orgList = new ArrayList<>();
        try {
            JSONArray jOrgs = new JSONArray(organizations);
            for (int i = 0; i < jOrgs.length(); i++) {
                JSONObject o = jOrgs.optJSONObject(i);
                Map<String, String> m = new HashMap<>();
                m.put("id", o.optString("id"));
                m.put("name", o.optString("name"));
                m.put("phoneNumber", o.optString("phoneNumber"));
                m.put("emailAddress", o.optString("emailAddress"));
                orgList.add(m);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orgList;
    }

    public void setOrganizationIDs(List<Integer> organizationIDs) {
        // The cast needs an ArrayList. Any other List type throws ClassCastException.
        this.organizationIDs = (ArrayList<Integer>) organizationIDs;
    }

    public Integer getPermissions() {
        return permissions;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public String getDirectoryPhone() {
        return directoryPhone;
    }

    public void setDirectoryPhone(String directoryPhone) {
        this.directoryPhone = directoryPhone;
    }

    public String getDirectoryEmail() {
        return directoryEmail;
    }

    public void setDirectoryEmail(String directoryEmail) {
        this.directoryEmail = directoryEmail;
    }

    public JSONObject getDirectoryLinkedIn() {
        // The LinkedIn entry is stored as JSON text. It is parsed only when PLUtil.validateString
        // accepts it, otherwise null is returned.
        return PLUtil.validateString(directoryLinkedIn) ? PLUtil.parseJsonObject(directoryLinkedIn) : null;
    }

    public JSONObject getDirectoryTwitter() {
        // Same storage and check as the LinkedIn entry.
        return PLUtil.validateString(directoryTwitter) ? PLUtil.parseJsonObject(directoryTwitter) : null;
    }

    public String getDirectoryUrls() {
        return directoryUrls;
    }

    public String getSections() {
        return sections;
    }

    public String getCalendars() {
        return calendars;
    }

    public String getCalendarEvents() {
        return calendarEvents;
    }

    public String getBio() {
        return bio;
    }

    public boolean canEditProfilePicture() {
        return canEditProfilePicture;
    }

    public boolean isProfilePictureLocallySaved() {
        return profilePictureLocallySaved;
    }

    public void setProfilePictureLocallySaved(boolean profilePictureLocallySaved) {
        this.profilePictureLocallySaved = profilePictureLocallySaved;
    }

    public boolean canViewAttendance() {
        return canViewAttendance;
    }

    public boolean canViewAssignments() {
        return canViewAssignments;
    }

    public boolean canViewClasses() {
        return canViewClasses;
    }

    public boolean missingAssignmentsEnabled() {
        return missingAssignmentsEnabled;
    }

    public boolean upcomingAssignmentsEnabled() {
        return upcomingAssignmentsEnabled;
    }

    public String getClasses() {
        return classes;
    }

    public void setClasses(String classes) {
        this.classes = classes;
    }

    /**
     * All attendance lives in one JSON text, keyed by "all" for the overall record or by a
     * class-term key for one class.
     */
    public JSONObject getAllAttendance() {
        return getAttendance("all");
    }

    public void setAllAttendance(JSONObject allAttendance) {
        setAttendance(allAttendance, "all");
    }

    public JSONObject getAttendanceForClass(int classID, int termID) {
        // For example class 12 in term 3 reads the entry under "12-3".
        return getAttendance(getClassKey(classID, termID));
    }

    public void setAttendanceForClass(JSONObject classAttendance, int classID, int termID) {
        setAttendance(classAttendance, getClassKey(classID, termID));
    }

    private JSONObject getAttendance(String key) {
        // Returns null when the attendance text is rejected, fails to parse, lacks the key, or
        // holds a non-object there.
        return getJsonObjectFromObject(attendance, key);
    }

    private void setAttendance(JSONObject att, String key) {
        // The whole attendance text is rewritten with this entry added or replaced.
        attendance = addJsonObjectIntoObject(attendance, key, att);
    }

    public String getMissingAssignments() {
        return missingAssignments;
    }

    public void setMissingAssignments(String missingAssignments) {
        this.missingAssignments = missingAssignments;
    }

    public String getUpcomingAssignments() {
        return upcomingAssignments;
    }

    public void setUpcomingAssignments(String upcomingAssignments) {
        this.upcomingAssignments = upcomingAssignments;
    }

    public JSONObject getClassAssignment(int classID, int termID) {
        // Class assignments use the same single-JSON-text scheme as attendance, keyed per class
        // and term.
        return getJsonObjectFromObject(classAssignments, getClassKey(classID, termID));
    }

    public void setClassAssignment(JSONObject classAssignment, int classID, int termID) {
        classAssignments = addJsonObjectIntoObject(classAssignments, getClassKey(classID, termID), classAssignment);
    }

    /**
     * getJSONObject throws when the key is missing or its value is not an object. The exception is
     * printed and null is returned.
     */
    private JSONObject getJsonObjectFromObject(String jsonString, String key) {
        JSONObject jsonObject = null;
        if (PLUtil.validateString(jsonString)) {
            try {
                JSONObject att = new JSONObject(jsonString);
                jsonObject = att.getJSONObject(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Null or unparseable containing text starts from an empty object, so a bad stored value is
     * dropped rather than failing. put replaces an existing key, and a null object removes the
     * key.
     */
    private String addJsonObjectIntoObject(String containingJsonString, String key, JSONObject objectToSet) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(containingJsonString);
        } catch (Exception ignored) {
        }
        if (jsonObject == null) jsonObject = new JSONObject();
        try {
            jsonObject.put(key, objectToSet);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @NonNull
    @Contract(pure = true)
    private String getClassKey(int classID, int termID) {
        // Joins the two IDs with a dash, so (12, 3) gives "12-3".
        return classID + "-" + termID;
    }

    public boolean hasCafeteriaAppOrUrl(int orgID) {
        return getCafeteriaAppOrUrl(orgID) != null;
    }

    @Nullable
    public Object getCafeteriaAppOrUrl(int orgID) {
        String targetOrgIDStr = String.valueOf(orgID);
        Object o = null;
        for (Map<String, String> cafeteriaOrgDict : getCafeteriaInfoList()) {
            String tmpOrgID = cafeteriaOrgDict.get("orgID");
            if (targetOrgIDStr.equals(tmpOrgID)) {
                String app = cafeteriaOrgDict.get("app");
                if (PLUtil.validateString(app)) {
                    o = PLUtil.parseJsonObject(app);
                } else {
                    String url = cafeteriaOrgDict.get("url");
                    if (PLUtil.validateString(url)) o = url;
                }
                break;
            }
        }
        return o;
    }

    @Nullable
    public JSONObject getCafeteriaInfo() {
        return PLUtil.parseJsonObject(cafeteriaInfo);
    }

    @NonNull
    public List<Map<String, String>> getCafeteriaInfoList() {
        List<Map<String, String>> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(cafeteriaInfo);
            for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                String orgID = iterator.next();
                JSONObject o = jsonObject.optJSONObject(orgID);
                Map<String, String> m = new HashMap<>();
                if (o.has("app")) m.put("app", o.optString("app"));
                m.put("orgID", orgID);
                m.put("url", o.optString("url"));
                m.put("balance", o.optString("balance"));
                list.add(m);
            }
        } catch (JSONException e) {
        }
        return list;
    }

    public List<Map<String, String>> getLibraryInfoList() {
        // Same layout as the cafeteria list, with an added bookCount entry.
        List<Map<String, String>> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(libraryInfo);
            for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                String orgID = iterator.next();
                JSONObject o = jsonObject.optJSONObject(orgID);
                Map<String, String> m = new HashMap<>();
                if (o.has("app")) m.put("app", o.optString("app"));
                m.put("orgID", orgID);
                m.put("url", o.optString("url"));
                m.put("balance", o.optString("balance"));
                m.put("bookCount", o.optString("bookCount"));
                list.add(m);
            }
        } catch (JSONException e) {
        }
        return list;
    }

    /**
     * A null field returns an empty list before parsing. Otherwise the text is an array with one
     * object per stop, and every field is copied as a string.
     */
    public ArrayList<Map<String,String>> getBusRoutes() {
        ArrayList<Map<String,String>> list = new ArrayList<>();
        if (busRoutes == null) return list;
        try {
            JSONArray jsonArray = new JSONArray(busRoutes);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject o = jsonArray.optJSONObject(i);
                Map<String, String> m = new HashMap<>();
                m.put("address", o.optString("address"));
                m.put("stopDescription", o.optString("stopDescription"));
                m.put("routeDescription", o.optString("routeDescription"));
                m.put("pickUpTime", o.optString("pickUpTime"));
                m.put("dropOffTime", o.optString("dropOffTime"));
                m.put("busID", o.optString("busID"));
                m.put("latitude", o.optString("latitude"));
                m.put("longitude", o.optString("longitude"));
                list.add(m);
            }
        } catch (JSONException e) {
        }
        return list;
    }

    public ForeignCollection<DeliveryAddress> getDeliveryAddresses() {
        return deliveryAddresses;
    }

    public ForeignCollection<Relationship> getRelationships() {
        return relationships;
    }

    /**
     * Not a database column. It holds the parsed form of infoDictStr and is rebuilt lazily after
     * the row is loaded.
     */
    private JSONObject infoDict;

    @DatabaseField(columnName = "infoDict")
    private String infoDictStr;

    /**
     * The first call parses the stored text, and an empty or unparseable value gives an empty
     * object. Later changes to the returned object are not written back to infoDictStr until
     * setInfoDict is called again.
     */
    public JSONObject getInfoDict() {
        if (infoDict == null) {
            try {
                if (PLUtil.validateString(infoDictStr)) {
                    infoDict = new JSONObject(infoDictStr);
                } else {
                    infoDict = new JSONObject();
                }
            } catch (JSONException e) {
                infoDict = new JSONObject();
            }
        }
        return infoDict;
    }

    public void setInfoDict(@NonNull JSONObject obj) {
        // Both forms are set together so the cached object and the persisted text match.
        infoDict = obj;
        infoDictStr = obj.toString();
    }


    @Override
    public String getFilterString() {
        // The account name is the text that PLFilter matches against.
        return name;
    }


    public static Account getAccountIfRefreshNotNeeded(int accountID) {
        Account account = null;
        // Returns null when the account is stale, and also when no local row exists for the ID.
        if (!PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT, accountID)) {
            account = DatabaseUtil.queryForId(Account.class, accountID);
        }
        return account;
    }

    /**
     * Runs the blocking loadAccount through PLUtil.execute, then hands the result to the callback
     * through executeOnMainThread. onSuccess receives null when loading failed.
     */
    public static void loadAccountWithCompletion(final int accountID, final PLUtil.Callback<Account> callback) {
        PLUtil.execute(new Runnable() {
            @Override
            public void run() {
                final Account a = loadAccount(accountID);
                PLUtil.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(a);
                    }
                });
            }
        });
    }

    /**
     * Blocks while it waits for the request, so it must not run where blocking is not allowed.
     * Interruption and request failure are swallowed, and null is returned.
     */
    public static Account loadAccount(int accountID) {
        Account account = getAccountIfRefreshNotNeeded(accountID);
        if (account == null) {
            try {
                VolleyFuture<JSONObject> future = new VolleyFuture<>();
                JSONObject root = Api.AccountGet(accountID, future).get();
                // saveAccount also marks the resource as updated, so later calls read the local
                // row until PLUtil reports it stale again.
                account = saveAccount(root);
            } catch (InterruptedException | ExecutionException ignored) {
            }
        }
        return account;
    }

    @DebugLog
    @Contract("null -> null")
    public static Account saveAccount(final JSONObject jAccount) {
        // A null response gives null with no database work. Otherwise the work runs inside the
        // block given to DatabaseUtil.executeTransactionBlock.
        return jAccount == null ? null : DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Account>() {
            @Nullable
            @Override
            public Account databaseTransaction(@NonNull Data db) throws SQLException {
                Account account;
                Dao<Account, Integer> accountDao = db.getAccounts();
                Dao<DeliveryAddress, Long> deliveryAddressDao = db.getDeliveryAddresses();
                Dao<Relationship, Integer> relationshipDao = db.getRelationships();
                int accountID = jAccount.optInt("id");
                // Updating an existing row keeps the fields the JSON does not carry, such as the
                // locally saved profile picture flag and cached attendance.
                account = accountDao.queryForId(accountID);
                if (account == null) {
                    account = Account.fromJSON(jAccount);
                } else {
                    account.updateFromJson(jAccount);
                }

                // Delivery Addresses
                DeleteBuilder<DeliveryAddress, Long> deleteBuilder = deliveryAddressDao.deleteBuilder();
                // All of this account's addresses are removed first, so addresses absent from the
                // new JSON do not remain.
                deleteBuilder.where().eq("accountID", accountID);
                deleteBuilder.delete();
                JSONObject contactInfo = jAccount.optJSONObject("deliveryAddresses");
                if (contactInfo != null) {
                    for (Iterator<String> keys = contactInfo.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        JSONArray addresses = contactInfo.optJSONArray(key);
                        if (addresses != null) {
                            for (int i = 0; i < addresses.length(); i++) {
                                JSONObject jsonObject = addresses.optJSONObject(i);
                                DeliveryAddress deliveryAddress = DeliveryAddress.fromJson(jsonObject, account);
                                // The order restarts at 0 for each key group. Two addresses under
                                // one key get 0 and 1, and the next key's first address gets 0
                                // again.
                                deliveryAddress.setOrder(i);
                                deliveryAddressDao.createOrUpdate(deliveryAddress);
                            }
                        }
                    }
                }

                // Relationships
                DeleteBuilder<Relationship, Integer> deleteBuilder1 = relationshipDao.deleteBuilder();
                // Old relationships for this account are deleted before the new ones are written,
                // for the same reason as the addresses.
                deleteBuilder1.where().eq("accountID", accountID);
                deleteBuilder1.delete();
                JSONObject jFamily = jAccount.optJSONObject("relationships");
                if (jFamily != null) {
                    Iterator<String> types = jFamily.keys();

                    Map<String, Relationship.Type> typeMap = new HashMap<>();
                    typeMap.put("Students", Relationship.Type.STUDENT);
                    typeMap.put("Parents", Relationship.Type.PARENT);
                    typeMap.put("Parents/Guardians", Relationship.Type.PARENT);
                    typeMap.put("Spouse", Relationship.Type.SPOUSE);

                    while (types.hasNext()) {
                        String sType = types.next();
                        // Any type name not in the map, such as "Siblings", is stored as OTHER.
                        // Both parent spellings map to PARENT.
                        Relationship.Type type = (typeMap.containsKey(sType)) ? typeMap.get(sType) : Relationship.Type.OTHER;
                        JSONArray jRelationships = jFamily.optJSONArray(sType);
                        for (int i = 0; i < jRelationships.length(); i++) {
                            JSONObject jPerson = jRelationships.optJSONObject(i);
                            Relationship r = new Relationship(account, type, jPerson);

                            List<Relationship> existing = relationshipDao.queryForMatchingArgs(r);
                            if (!existing.isEmpty()) {
                                // Reuse the existing id so createOrUpdate updates instead of creating.
                                r.setId(existing.get(0).getId());
                            }

                            relationshipDao.createOrUpdate(r);
                        }
                    }
                }
                // The account is written after its child rows, then refreshed so the eager
                // collections reflect the rows just written.
                accountDao.createOrUpdate(account);
                accountDao.refresh(account);
                // Recording the time here marks the account fresh for
                // getAccountIfRefreshNotNeeded.
                PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT, accountID);
                return account;
            }
        });
    }
}
