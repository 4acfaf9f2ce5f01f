/*
 * Represents a batch that has been sent, stored as an ORMLite row in the SentBatch table and keyed
 * by the server id in column _id. fromJSON builds a full instance from a server record inside a
 * DatabaseUtil transaction and matches its organization by name; updateFromJSON later refreshes
 * only the progress counts and status flags; the fromNewBatch overloads seed a local record from a
 * SendData. Equality and hashing use the id alone, and getFilterString gives PLFilter the batch
 * name to match.
 */
package net.dorrilin.common.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hugo.weaving.DebugLog;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLFilter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

@DatabaseTable(tableName = "SentBatch")
public class SentBatch implements Serializable, PLFilter.PLFilterable {

    /**
     * Primary key taken from the server's "id". equals and hashCode read it, so an instance from
     * fromNewBatch, which leaves it null, needs an id before it is compared or put in a hash
     * collection.
     */
    @DatabaseField(columnName = "_id", id = true)
    Integer id;

    @DatabaseField
    String sender;

    @DatabaseField
    Integer messageID;

    @DatabaseField
    Integer totalCount;

    @DatabaseField
    Integer deliveredCount;

    @DatabaseField
    Integer attemptedCount;
    
    /**
     * Joda DateTime values are persisted through ORMLite's DATE_TIME data type.
     */
    @DatabaseField(dataType = DataType.DATE_TIME)
    DateTime start;
    
    @DatabaseField(dataType = DataType.DATE_TIME)
    DateTime expire;
    
    @DatabaseField
    Boolean active;

    @DatabaseField
    Boolean deleted;
    
    @DatabaseField
    String priority;
    
    @DatabaseField
    Integer creatorAccountID;

    @DatabaseField
    private String category;

    /**
     * Stored as a serialized blob in one column rather than a child table; neither fromJSON nor
     * updateFromJSON fills these lists.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> deliveryMethods;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> languages;

    /**
     * Only the organization's key is stored in this row; foreignAutoRefresh reloads the full
     * Organization whenever a batch is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    Organization organization;

    @DatabaseField
    String name;

    @DatabaseField
    private String refID;

    /**
     * Has no DatabaseField annotation, so it is not persisted and reads back as false after a
     * batch is loaded from the database.
     */
    boolean activeConnect;

    public SentBatch() {
    }

    /**
     * Refreshes just the progress counts and status flags; missing keys become 0 or false through
     * the opt getters.
     */
    public void updateFromJSON(JSONObject jb) {
        this.deliveredCount = jb.optInt("deliveredCount");
        this.attemptedCount = jb.optInt("attemptedCount");
        this.active = jb.optBoolean("active");
        this.deleted = jb.optBoolean("deleted");
        this.activeConnect = jb.optBoolean("activeConnect");
    }

    @DebugLog
    static public SentBatch fromJSON(final JSONObject jb) {
        // The batch is built inside a database block so the organization lookup can use the DAO;
        // the method returns whatever executeBlock returns for the block.
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<SentBatch>() {
            @Nullable
            @Override
            public SentBatch databaseTransaction(@NonNull Data db) throws SQLException {

                Dao<Organization, Integer> orgs = db.getOrganizations();

                SentBatch b = new SentBatch();
                b.id = jb.optInt("id");
                b.name = jb.optString("name");
                b.sender = jb.optString("sender");
                b.messageID = jb.optInt("messageID");
                // The server's "totalMessages" key feeds totalCount.
                b.totalCount = jb.optInt("totalMessages");
                b.deliveredCount = jb.optInt("deliveredCount");
                b.attemptedCount = jb.optInt("attemptedCount");

                // Both dates use the pattern "yyyy-MM-dd H:mm:ss Z", where the offset is part of
                // the text and the record's timezoneID sets the result's zone.
                DateTimeZone timeZone = DateTimeZone.forID(jb.optString("timezoneID"));
                b.start = DateUtil.parseDateTime(jb.optString("startDateTime"), "yyyy-MM-dd H:mm:ss Z", timeZone);
                b.expire = DateUtil.parseDateTime(jb.optString("expireDateTime"), "yyyy-MM-dd H:mm:ss Z", timeZone);

                b.active = jb.optBoolean("active");
                b.deleted = jb.optBoolean("deleted");

                b.priority = jb.optString("priority");

                b.creatorAccountID = jb.optInt("creatorAccountID");

                b.activeConnect = jb.optBoolean("activeConnect");

                // Takes the first organization with the same name. With no match, a new
                // Organization carrying just that name is attached without being saved here.
                List<Organization> matchingOrgs = orgs.queryForEq("name", jb.optString("organization"));
                if (!matchingOrgs.isEmpty()) {
                    b.organization = matchingOrgs.get(0);
                } else {
                    b.organization = new Organization();
                    b.organization.setName(jb.optString("organization"));
                }

                return b;
            }
        });
    }

    /**
     * Seeds a local record with the message id, the priority name and the batch window. id, counts
     * and flags are left unset.
     */
    static public SentBatch fromNewBatch(SendData nb, Message message) {
        SentBatch sb = new SentBatch();

        sb.messageID = message.getId();

        sb.priority = nb.getPriorityName();

        // getStartDateTime replaces a start already in the past with the current time, so the
        // stored start is never earlier than creation.
        sb.start = nb.getStartDateTime();
        sb.expire = nb.getEndDateTime();

        return sb;
    }

    /**
     * Same as the Message overload, but takes the message id directly.
     */
    static public SentBatch fromNewBatch(SendData nb, Integer messageID) {
        SentBatch sb = new SentBatch();

        sb.messageID = messageID;

        sb.priority = nb.getPriorityName();

        sb.start = nb.getStartDateTime();
        sb.expire = nb.getEndDateTime();

        return sb;
    }

    @Override
    public boolean equals(Object o) {
        // Compares server ids only; this instance's id must not be null or the call throws.
        return o instanceof SentBatch && this.id.equals(((SentBatch) o).id);
    }

    /**
     * Like equals, this reads the server id alone. A null id throws.
     */
    @Override
    public int hashCode() {
        // For example, id 7 gives 861. Larger ids wrap around on int overflow, which still keeps
        // equal ids at equal hashes.
        int c = this.id * 123;
        return c;
    }

    /* region Setters & Getters */
    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Integer getAttemptedCount() {
        return attemptedCount;
    }

    public void setAttemptedCount(Integer attemptedCount) {
        this.attemptedCount = attemptedCount;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Integer getDeliveredCount() {
        return deliveredCount;
    }

    public void setDeliveredCount(Integer deliveredCount) {
        this.deliveredCount = deliveredCount;
    }

    public ArrayList<String> getDeliveryMethods() {
        return deliveryMethods;
    }

    public void setDeliveryMethods(ArrayList<String> deliveryMethods) {
        this.deliveryMethods = deliveryMethods;
    }

    public DateTime getExpire() {
        return expire;
    }

    public void setExpire(DateTime expire) {
        this.expire = expire;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public ArrayList<String> getLanguages() {
        return languages;
    }

    public void setLanguages(ArrayList<String> languages) {
        this.languages = languages;
    }

    public Integer getMessageID() {
        return messageID;
    }

    public void setMessageID(Integer messageID) {
        this.messageID = messageID;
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

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public DateTime getStart() {
        return start;
    }

    public void setStart(DateTime start) {
        this.start = start;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public String getRefID() {
        return refID;
    }

    public void setRefID(String refID) {
        this.refID = refID;
    }

    public Integer getCreatorAccountID() {
        return creatorAccountID;
    }

    public void setCreatorAccountID(Integer creatorAccountID) {
        this.creatorAccountID = creatorAccountID;
    }

    @Override
    public String getFilterString() {
        // The batch name is the only text PLFilter matches against.
        return this.name;
    }

    /* endregion */

    public boolean isActiveConnect() {
        return activeConnect;
    }
}
