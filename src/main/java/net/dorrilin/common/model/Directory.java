/*
 * Directory is an ORMLite row that stores group, account-flag and VIP data as raw JSON text
 * columns and parses them again on every read. fromJSON and updateFromJson fill the columns from a
 * server object. getRoleGroups and setAccounts both walk roleGroups alongside the per-organization
 * roleGroupHasAccounts flags in orgDetails, so setAccounts' index is a position in the list
 * getRoleGroups returns for the same orgID. setAccounts writes its change back into the roleGroups
 * text, and later reads see it; only setAccounts is synchronized.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "Directory")
public class Directory {

    /**
     * Primary key column "_id", filled from the JSON "id" key.
     */
    @DatabaseField(columnName = "_id", id = true)
    private int id;
    @DatabaseField
    private int organizationID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String type;
    /**
     * JSON object text keyed by organization ID as a string; each value holds a
     * roleGroupHasAccounts boolean array that lines up index by index with roleGroups.
     */
    @DatabaseField
    private String orgDetails;
    @DatabaseField
    private String orgGroups;
    /**
     * JSON array text of group objects; each carries a roleIDs array and may carry an accountDict
     * keyed by organization ID.
     */
    @DatabaseField
    private String roleGroups;
    /**
     * JSON object text mapping organization ID strings to arrays of keys into vipDetails.
     */
    @DatabaseField
    private String vips;
    @DatabaseField
    private String vipDetails;

    @Override
    public String toString() {
        return String.format("<Directory:%s>", id);
    }

    public static Directory fromJSON(JSONObject jDirectory) {
        Directory d = new Directory();
        updateFromJson(d, jDirectory);
        return d;
    }

    /**
     * optInt and optString return 0 and "" for absent keys, so a missing key overwrites the stored
     * value instead of keeping it.
     */
    public static void updateFromJson(Directory directory, JSONObject jDirectory) {
        directory.id = jDirectory.optInt("id");
        directory.name = jDirectory.optString("name");
        directory.type = jDirectory.optString("type");
        directory.orgDetails = jDirectory.optString("orgDetails");
        directory.orgGroups = jDirectory.optString("orgGroups");
        directory.roleGroups = jDirectory.optString("roleGroups");
        directory.vips = jDirectory.optString("vips");
        directory.vipDetails = jDirectory.optString("vipDetails");
    }

    public JSONArray getOrgGroups() {
        return PLUtil.parseJsonArray(orgGroups);
    }

    /**
     * Group i is kept only when flag i is true, so flags [true,false,true] return groups 0 and 2.
     * A missing org entry, unparsable orgDetails or a flags array shorter than roleGroups throws;
     * the exception is logged and the groups collected so far are returned, possibly none.
     */
    public List<JSONObject> getRoleGroups(int orgID) {
        JSONArray roleGroupsArray = PLUtil.parseJsonArray(roleGroups);
        List<JSONObject> filteredGroups = new ArrayList<>();
        if (roleGroupsArray != null) {
            try {
                JSONArray hasAccounts = PLUtil.parseJsonObject(orgDetails)
                        .getJSONObject(String.valueOf(orgID)).getJSONArray("roleGroupHasAccounts");
                for (int i = 0; i < roleGroupsArray.length(); i++) {
                    if (hasAccounts.getBoolean(i)) {
                        JSONObject jsonObject = roleGroupsArray.getJSONObject(i);
                        filteredGroups.add(jsonObject);
                    }
                }
            } catch (JSONException | NullPointerException e) {
                PLLog.printStackTrace(e);
            }
        }
        return filteredGroups;
    }

    /**
     * The index counts only flagged groups: with flags [true,false,true], index 1 targets group 2.
     * jAccounts is stored under accountDict[orgID], and entries for other organizations are kept.
     */
    public synchronized void setAccounts(int index, int orgID, JSONArray jAccounts) {
        JSONArray roleGroupsArray = PLUtil.parseJsonArray(roleGroups);
        if (roleGroupsArray != null) {
            try {
                int cur = 0;
                JSONArray hasAccounts = new JSONObject(orgDetails)
                        .getJSONObject(String.valueOf(orgID)).getJSONArray("roleGroupHasAccounts");
                for (int i = 0; i < roleGroupsArray.length(); i++) {
                    if (hasAccounts.getBoolean(i)) {
                        if (index == cur) {
                            JSONObject jsonObject = roleGroupsArray.getJSONObject(i);
                            // A group without an accountDict gets an empty one before the put.
                            if (jsonObject.optJSONObject("accountDict") == null)
                                jsonObject.put("accountDict", new JSONObject());
                            jsonObject.getJSONObject("accountDict").put(
                                    String.valueOf(orgID), jAccounts);
                            // The group object belongs to a freshly parsed array, so the change
                            // persists only once the whole array is serialized back into the
                            // column.
                            this.roleGroups = roleGroupsArray.toString();
                        }
                        // cur advances only on flagged groups, which keeps it aligned with
                        // getRoleGroups' positions.
                        cur++;
                    }
                }
            } catch (JSONException | NullPointerException e) {
                PLLog.printStackTrace(e);
            }
        }
    }

    /**
     * Keys listed for the organization in vips are resolved through vipDetails in array order;
     * keys with no details object are skipped. For example, vips {"7":["a","b"]} with details for
     * "b" only gives one entry. Unparsable or missing text gives an empty list.
     */
    public List<JSONObject> getVips(int organizationID) {
        List<JSONObject> vipsList = new ArrayList<>();
        JSONObject jsonObject = PLUtil.parseJsonObject(vips);
        JSONObject vipDetailsObject = PLUtil.parseJsonObject(vipDetails);
        if (jsonObject != null && vipDetailsObject != null) {
            JSONArray vipsArray = jsonObject.optJSONArray(String.valueOf(organizationID));
            if (vipsArray != null) {
                for (int i = 0; i < vipsArray.length(); i++) {
                    JSONObject vipObject = vipDetailsObject.optJSONObject(vipsArray.optString(i));
                    if (vipObject != null)
                        vipsList.add(vipObject);
                }
            }
        }
        return vipsList;
    }

    public boolean isOrgDirectory() {
        return "ORG".equals(type);
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the union of every group's roleIDs with duplicates removed, in HashSet order rather
     * than sorted. A JSON error is logged and the IDs gathered up to that group are returned.
     */
    public JSONArray getAllRoleIDs() {
        Set<Integer> ids = new HashSet<>();
        try {
            JSONArray roleGroupsArray = new JSONArray(roleGroups);
            for (int i = 0; i < roleGroupsArray.length(); i++) {
                ids.addAll(PLUtil.integerListFromJSONArray(roleGroupsArray.getJSONObject(i).getJSONArray("roleIDs")));
            }
        } catch (JSONException e) {
            PLLog.error("Error reading directory role groups", e);
        }
        return new JSONArray(ids);
    }

    /**
     * Same union, over the organizationIDs arrays in orgGroups.
     */
    public JSONArray getAllOrganizationIDs() {
        Set<Integer> ids = new HashSet<>();
        try {
            JSONArray orgGroupsArray = new JSONArray(orgGroups);
            for (int i = 0; i < orgGroupsArray.length(); i++) {
                ids.addAll(PLUtil.integerListFromJSONArray(orgGroupsArray.getJSONObject(i).getJSONArray("organizationIDs")));
            }
        } catch (JSONException e) {
            PLLog.error("Error reading directory org groups", e);
        }
        return new JSONArray(ids);
    }
}
