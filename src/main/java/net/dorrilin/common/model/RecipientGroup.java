/*
 * Persisted recipient group that belongs to an organization, stored through ORMLite in the
 * RecipientGroup table with a foreign key to its Organization. Instances are built from server
 * JSON by fromJSON, which also takes the display order from the caller. Two static queries read
 * them back inside DatabaseUtil blocks: one flattens every organization and its groups into a
 * single list, the other returns one organization's groups wrapped as HeaderItemRow items.
 * Equality and hashing rest on id, organization id and name, and the name is also the text
 * PLFilter matches.
 */
package net.dorrilin.common.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hugo.weaving.DebugLog;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.util.HeaderItemRow;

import org.json.JSONObject;

@DatabaseTable(tableName = "RecipientGroup")
public class RecipientGroup implements Serializable, PLFilter.PLFilterable {
    /**
     * Primary key kept as a string; fromJSON fills it from either a numeric groupID or a string
     * id.
     */
    @DatabaseField(id = true, columnName = "_id")
    private String id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String count;
    @DatabaseField
    private String type;
    @DatabaseField
    private Integer roleID;
    @DatabaseField
    private Integer removeWithGroupID;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "organizationID")
    private Organization organization;
    /**
     * Position within the organization; both queries sort ascending on this column, and fromJSON
     * takes it from the caller, not from the JSON.
     */
    @DatabaseField
    private Integer order;


    public RecipientGroup() {}

    public RecipientGroup(String id, String name, String count, String type, int roleID, int removeWithGroupId, Organization organization, int order) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.type = type;
        this.roleID = roleID;
        this.removeWithGroupID = removeWithGroupId;
        this.organization = organization;
        this.order = order;
    }

    public static RecipientGroup fromJSON(@NonNull JSONObject jGroup, Organization org, int order) {
        RecipientGroup g = new RecipientGroup();
        // A numeric groupID wins over id: {"groupID": 42} gives id "42", while {"id": "a7"}
        // without groupID gives "a7".
        g.setId(jGroup.has("groupID") ? Integer.toString(jGroup.optInt("groupID")) : jGroup.optString("id"));
        g.setName(jGroup.optString("name"));
        g.setCount(jGroup.optString("count"));
        g.setType(jGroup.optString("type"));
        // roleID is set only when the key is present and otherwise stays null, which is why
        // getRoleID is nullable; removeWithGroupID is not filled here at all.
        if (jGroup.has("roleID"))    g.setRoleID(jGroup.optInt("roleID"));
        g.setOrganization(org);
        g.order = order;
        return g;
    }


    // Public methods

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public int getRemoveWithGroupID() {
        return removeWithGroupID;
    }

    public void setRemoveWithGroupID(int removeWithGroupID) {
        this.removeWithGroupID = removeWithGroupID;
    }

    @Nullable
    public Integer getRoleID() {
        return roleID;
    }

    public void setRoleID(int roleID) {
        this.roleID = roleID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    @DebugLog
    public static List getAllRecipientGroups() {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<Object>>() {
            @Nullable
            @Override
            public List<Object> databaseTransaction(@NonNull Data db) throws SQLException {
                // The result mixes types: each Organization that has groups is followed directly
                // by its groups, e.g. [OrgA, g1, g2, OrgB, g3]. Organizations with no groups are
                // left out, so callers must check each element's type.
                List<Object> results = new ArrayList<>();
                Dao<RecipientGroup, String> dao = db.getRecipientGroups();

                List<Organization> organizations = db.getOrganizations().queryForAll();
                for (Organization o : organizations) {
                    // Groups of one organization come back ascending by their order column.
                    List<RecipientGroup> group = dao.queryBuilder().orderBy("organizationID", true).orderBy("order", true).where().eq("organizationID", o.getId()).query();
                    if (!group.isEmpty()) {
                        results.add(o);
                        results.addAll(group);
                    }
                }

                return results;
            }
        });
    }


    @DebugLog
    public static List<HeaderItemRow<RecipientGroup>> getGroupsForOrg(final Organization org) {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<HeaderItemRow<RecipientGroup>>>() {
            @Nullable
            @Override
            public List<HeaderItemRow<RecipientGroup>> databaseTransaction(@NonNull Data db) throws SQLException {
                List<RecipientGroup> groups = db.getRecipientGroups().queryBuilder().orderBy("order", true).where().eq("organizationID", org.getId()).query();
                return HeaderItemRow.wrapItemList(groups);
            }
        });
    }


    @Override
    public String toString() {
        return name + "(" + count + ") - " + organization.getName();
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal groups always hash alike.
        int hash = id.hashCode() * 123;
        hash += organization.getId() * 343;
        hash += name.hashCode() * 321;
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        // Two groups count as equal when their id, organization id and name all match.
        if (!(o instanceof RecipientGroup)) return false;
        RecipientGroup g = (RecipientGroup) o;
        return id.equals(g.id) && organization.getId().equals(g.organization.getId()) && name.equals(g.name);
    }


    // PLFilterable
    @Override
    public String getFilterString() {
        // Filtering matches on the group name only.
        return name;
    }
}
