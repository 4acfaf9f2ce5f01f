/*
 * Stores one entry of a mixed activity stream as an ORMLite row, keyed by its group (the kind of
 * entry) and a key taken from its raw JSON detail. updateFromJson and fromJson fill an item from
 * that detail plus a "stream" object, whose "sources" map supplies the calendars, media sources
 * and feeds an entry belongs to; from these the item's organization is found. CreateOrUpdateTask
 * then writes each item, and the records it depends on, on a background thread, and afterwards
 * deletes stored status rows that are not in the batch. The static SparseArray caches are shared
 * by every item and task, so a lookup done once is reused later. compareTo puts status entries
 * before all others and newest first within each part.
 */
package net.dorrilin.common.model;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.table.DatabaseTable;

import hugo.weaving.DebugLog;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import com.google.common.collect.ComparisonChain;

import org.jetbrains.annotations.Contract;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are keyed by id, built as group + " - " + key, and group and key are also declared as a
 * unique pair.
 */
@DatabaseTable(tableName = "StreamItem")
public class StreamItem implements Serializable, Comparable<StreamItem> {
    // Static Cache
    static SparseArray<Cal> cachedCalendars = new SparseArray<>();
    /**
     * Feeds keyed by feed ID; CreateOrUpdateTask stores each feed it upserts here, and this class
     * never removes entries.
     */
    static SparseArray<Feed> cachedFeeds = new SparseArray<>();
    /**
     * Media sources keyed by source ID, checked by the MEDIA_ENTRY branch of CreateOrUpdateTask
     * before it queries the database.
     */
    static SparseArray<MediaSource> cachedMediaSources = new SparseArray<>();


    /**
     * Organizations keyed by organization ID, read and filled both by updateFromJson and by
     * getOrFetchOrg, so a lookup in one is reused by the other.
     */
    private static SparseArray<Organization> cachedOrgs = new SparseArray<>();

    /**
     * Each constant holds the group string that appears in the JSON detail and in the group
     * column.
     */
    public enum Type {
        ORG_STATUS("status"),
        CALENDAR_EVENT("calendarEvents"),
        FEED_ENTRY("feedEntries"),
        MEDIA_ENTRY("media"),
        INBOX_MESSAGE("messages"),
        ACADEMIC_ALERT("alerts"),
        FLYER("flyers"),
        MARKETPLACE("marketplace"),
        ADVERTISEMENT("ad");

        private final String group;

        Type(String group) {
            this.group = group;
        }

        /**
         * Scans the constants for an exact match, e.g. "feedEntries" gives FEED_ENTRY, while
         * "feed", null or a string PLUtil.validateString rejects gives null.
         */
        @Nullable
        @Contract("null -> null")
        public static Type fromGroup(@Nullable final String group) {
            if (PLUtil.validateString(group)) {
                for (Type type : Type.values()) {
                    if (type.group.equals(group)) {
                        return type;
                    }
                }
            }
            return null;
        }

    }

    //region Database fields
    @DatabaseField(columnName = "_id", id = true)
    private String id;

    /**
     * Holds the same text as a Type's group string; getType and the isAd/isStatus/isCalendarEvent
     * checks read it.
     */
    @DatabaseField(canBeNull = false, uniqueCombo = true)
    private String group;

    // The ID of the object this column describes (and {@link #group} will tell us which kind of object this is)
    @DatabaseField(canBeNull = false, uniqueCombo = true)
    private String key;
    /**
     * JSON detail kept as text, so it is persisted; getDetail parses it back into the detail field
     * when first needed.
     */
    @DatabaseField(columnName = "detail", canBeNull = false, dataType = DataType.LONG_STRING)
    private String detailStr;
    /**
     * Foreign column holding the organization ID; foreignAutoRefresh makes ORMLite load the full
     * Organization when the row is read.
     */
    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization; // Organization
    @DatabaseField(columnName = "private")
    private boolean isPrivate; // Whether this item is a private feed item

    /**
     * Parsed from the detail's "time" text in UTC; compareTo sorts by it.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_TIME)
    private DateTime time; // The actual time of the item, not necessarily when it was retrieved

    /**
     * Set by updateFromJson from the detail's "calendarID", or 0 when missing; feedID and
     * mediaSourceID are filled the same way.
     */
    @DatabaseField
    private int calendarID;
    @DatabaseField
    int mediaSourceID;
    @DatabaseField
    private int feedID;
    //endregion

    CalendarEvent calendarEvent;
    /**
     * Not a database column; CreateOrUpdateTask sets it and calendarEvent for calendar items.
     */
    Cal calendar;
    private Advertisement ad;
    Article feedEntry = null;

    /**
     * Parsed form of detailStr, built by getDetail or passed to setDetail.
     */
    private JSONObject detail = null;
    /**
     * Filled on the first getType call and then kept, even if group is assigned later.
     */
    private Type type = null;

    /**
     * Status items sort first; otherwise time is compared in reverse, so an item at 11:00 comes
     * before one at 10:00.
     */
    @Override
    public int compareTo(@NonNull final StreamItem another) {
        boolean iAmStatus = this.getType() == Type.ORG_STATUS;
        boolean anotherIsStatus = another.getType() == Type.ORG_STATUS;
        return ComparisonChain.start()
                .compareTrueFirst(iAmStatus, anotherIsStatus)
                .compare(another.time, time)
                .result();
    }

    public Advertisement getAd() {
        return ad;
    }

    public Cal getCalendar() {
        return calendar;
    }

    public CalendarEvent getCalendarEvent() {
        return calendarEvent;
    }

    /**
     * Parses detailStr only on the first call, then also runs updateIDs, which overwrites group,
     * key, id and time from the JSON. If parsing fails the trace is printed, null is returned, and
     * the next call tries again.
     */
    @Nullable
    public JSONObject getDetail() {
        if (detail == null) {
            if (detailStr == null) return null;
            try {
                detail = new JSONObject(detailStr);
                // this is so hacky but we know that if we're getting detail, we might actually _still_ need to set our fields.
                updateIDs();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return detail;
    }

    /**
     * Keeps detail and detailStr in step; a null detail clears the text but leaves id, group, key
     * and time as they were.
     */
    public void setDetail(JSONObject detail) {
        this.detail = detail;
        if (detail == null) {
            detailStr = null;
        } else {
            this.detailStr = detail.toString();
            updateIDs();
        }
    }

    public Article getFeedEntry() {
        return feedEntry;
    }

    public String getGroup() {
        return group;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    /**
     * Throws NumberFormatException when the key isn't a number, as for status items, whose key is
     * a time string.
     */
    public Integer getKeyAsInteger() {
        return Integer.parseInt(key);
    }

    /**
     * Returns defaultValue in place of that exception; CreateOrUpdateTask passes 0.
     */
    public Integer getKeyAsInteger(Integer defaultValue) {
        try {
            return getKeyAsInteger();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public Organization getOrganization() {
        return organization;
    }

    public DateTime getTime() {
        return time;
    }

    /**
     * Returns null when group matches no constant, e.g. an empty group.
     */
    public final Type getType() {
        if (type == null) {
            type = Type.fromGroup(group);
        }
        return type;
    }

    /**
     * These checks compare the raw group column, not the cached type.
     */
    public boolean isAd() {
        return "ad".equals(group);
    }

    public boolean isCalendarEvent() {
        return "calendarEvents".equals(group);
    }

    public boolean isStatus() {
        return "status".equals(group);
    }

    @Override
    public String toString() {
        return String.format("<StreamItem:%s>", this.id);
    }


    // Internal methods



    private void updateIDs() {
        // A missing group gives an empty string, so getType() is null and updateFromJson skips
        // the switch.
        group = detail.optString("group");
        // Status items are keyed by their time text, so two statuses with the same time give the
        // same id.
        if (getType() == Type.ORG_STATUS) {
            key = detail.optString("time");
            time = DateUtil.parseDateTime(detail.optString("time"), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);
        } else {
            if (isCalendarEvent()) {
                // Calendar items use the event instance ID, so each occurrence of a repeating
                // event gets its own row.
                key = detail.optString("eventInstanceID");
            } else if (isStatus()) {
                key = detail.optString("time");
            } else {
                key = detail.optString("id");
            }
            // Both branches parse "time" with the same pattern in UTC; a detail without "time"
            // passes an empty string to the parser.
            time = DateUtil.parseDateTime(detail.optString("time"), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);
        }
        // E.g. group "feedEntries" and id 42 give "feedEntries - 42", the value stored in the _id
        // column.
        id = group + " - " + key;
    }


    // Static methods (Creation, Queries, etc)

    @NonNull
    public static Integer deleteAllItems() {
        // Clears the whole StreamItem table and returns the count DatabaseUtil.deleteAll reports.
        int deleted = DatabaseUtil.deleteAll(StreamItem.class);
        PLLog.debug("Deleted " + deleted + " (all) stream items.");
        return deleted;
    }

    @DebugLog
    public static Integer deleteItems(@Nullable final List<String> ids) {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
            @Nullable
            @Override
            public Integer databaseTransaction(@NonNull final Data db) throws SQLException {
                if (ids == null || ids.isEmpty()) return 0;
                Dao<StreamItem, String> dao = db.getStreamItems();
                DeleteBuilder<StreamItem, String> deleteBuilder = dao.deleteBuilder();
                deleteBuilder.where().in("_id", ids);
                final PreparedDelete<StreamItem> deleteQuery = deleteBuilder.prepare();
                PLLog.debug("[Query] " + deleteQuery.getStatement());
                int deleted = dao.delete(deleteQuery);
                PLLog.debug("[Query] Deleted " + deleted + " stream items");
                return deleted;
            }
        });
    }

    @DebugLog
    public static Integer deleteItemsForAlertType(final String alertType) {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
            @Nullable
            @Override
            public Integer databaseTransaction(@NonNull final Data db) throws SQLException {
                Dao<StreamItem, String> dao = db.getStreamItems();
                DeleteBuilder<StreamItem, String> deleteBuilder = dao.deleteBuilder();
                // Matches the alert type anywhere in the stored detail text, so any alert whose
                // JSON mentions it, in any field, is removed; "%" and "_" in alertType act as LIKE
                // wildcards.
                deleteBuilder.where().eq("group", "alerts").and().like("detail", "%" + alertType + "%");
                final PreparedDelete<StreamItem> deleteQuery = deleteBuilder.prepare();
                PLLog.debug("[Query] " + deleteQuery.getStatement());
                int deleted = dao.delete(deleteQuery);
                PLLog.debug("[Query] Deleted" + deleted + " rows");
                return deleted;
            }
        });
    }

    /**
     * Builds an in-memory item with no detail; its id is "ad - " plus the ad ID, e.g. "ad - 7",
     * and CreateOrUpdateTask does not save ad items.
     */
    public static StreamItem forAd(Advertisement ad, DateTime simulatedTime) {
        StreamItem item = new StreamItem();
        item.group = "ad";
        item.time = simulatedTime;
        item.key = String.valueOf(ad.getId());
        item.id = item.group + " - " + item.key;

        item.ad = ad;

        return item;
    }

    @Nullable
    public static StreamItem fromJson(@NonNull JSONObject order, @NonNull JSONObject stream) {
        StreamItem item = new StreamItem();
        updateFromJson(item, order, stream);
        if (item.organization == null) {
            item = null;
        }

        return item;
    }

    @Nullable
    public static JSONObject getSource(@NonNull String group, @NonNull String key, @NonNull JSONObject stream) {
        JSONObject source = stream.optJSONObject("sources").optJSONObject(group);
        if (source != null) {
            source = source.optJSONObject(key);
        }
        return source;
    }

    /**
     * setDetail runs first, because it sets group, key and time, which getType and the switch
     * below rely on.
     */
    public static void updateFromJson(StreamItem item, JSONObject detail, JSONObject stream) {
        item.setDetail(detail);
        Type type = item.getType();

        // Detail is null only when a null JSON was passed; the item then keeps its previous
        // organization and privacy flag, as it does when the type is unknown.
        if (item.detail != null && type != null) {
            // ADVERTISEMENT has no case below, so its organization ID stays 0 and no organization
            // is looked up.
            int organizationID = 0;
            boolean isPrivate = false;
            switch (type) {
                case ACADEMIC_ALERT:
                    organizationID = item.detail.optInt("organizationID", 0);
                    isPrivate = true;
                    break;
                case INBOX_MESSAGE:
                    organizationID = item.detail.optInt("organizationID", 0);
                    // Private unless the detail has an "anonymous" key at all; its value is not
                    // read.
                    isPrivate = !item.detail.has("anonymous");
                    break;
                case ORG_STATUS:
                    organizationID = item.detail.optInt("displayOrgID", 0);
                    break;
                case CALENDAR_EVENT:
                    item.calendarID = item.detail.optInt("calendarID", 0);
                    // Calendar, media and feed items have no organization ID of their own; it is
                    // read from the matching source object in the stream.
                    JSONObject calendar = getSource("calendars", String.valueOf(item.calendarID), stream);
                    if (calendar != null) {
                        organizationID = calendar.optInt("organizationID", 0);
                    }
                    break;
                case MEDIA_ENTRY:
                    item.mediaSourceID = item.detail.optInt("sourceID", 0);
                    JSONObject mediaSource = getSource("mediaSources", String.valueOf(item.mediaSourceID), stream);
                    if (mediaSource != null) {
                        organizationID = mediaSource.optInt("organizationID", 0);
                    }
                    break;
                case FEED_ENTRY:
                    item.feedID = item.detail.optInt("feedID", 0);
                    JSONObject feed = getSource("feeds", String.valueOf(item.feedID), stream);
                    if (feed != null) {
                        organizationID = feed.optInt("organizationID", 0);
                    }
                    break;
                case FLYER:
                    organizationID = item.detail.optInt("orgID", 0);
                    break;
                case MARKETPLACE:
                    organizationID = item.detail.optInt("organizationID", 0);
                    break;
            }
            // A cache hit avoids a database query; otherwise the database is queried only for a
            // nonzero ID, and only a found organization is cached.
            Organization cachedOrg = cachedOrgs.get(organizationID);
            if (cachedOrg != null) {
                item.organization = cachedOrgs.get(organizationID);
            } else {
                // With ID 0 and no cached entry, item.organization is left unchanged, which for a
                // new item makes fromJson return null.
                if (organizationID != 0) {
                    PLUtil.startTiming("lookupOrganization");
                    item.organization = DatabaseUtil.queryForId(Organization.class, organizationID);
                    if (item.organization != null) {
                        cachedOrgs.put(organizationID, item.organization);
                    }
                    PLUtil.stopTiming("lookupOrganization");
                }
            }
            // Only academic alerts and non-anonymous inbox messages end up private; all other
            // types are set to false.
            item.isPrivate = isPrivate;
        }
    }

    /**
     * Saves a batch of items and the records they point to. Items passed to execute() are added to
     * the collection given to the constructor.
     */
    public static class CreateOrUpdateTask extends AsyncTask<StreamItem, Void, Void> {

        Collection<StreamItem> items;
        JSONObject stream;

        public CreateOrUpdateTask(final Collection<StreamItem> items, JSONObject stream) {
            this.items = items;
            this.stream = stream;
        }

        //region Thread Helper methods
        final Organization getOrFetchOrg(int orgID, @NonNull Data db) throws SQLException {
            // A missing organization is cached as null, and SparseArray.get returns null for it,
            // so the next call queries the database again.
            Organization org = cachedOrgs.get(orgID);
            if (org == null) {
                Dao<Organization, Integer> dao = db.getOrganizations();
                org = dao.queryForId(orgID);
                cachedOrgs.put(orgID, org);
            }
            return org;
        }
        //endregion

        @Override
        @DebugLog
        protected Void doInBackground(StreamItem... newItems) {
            // Appends the varargs passed to execute() to the stored collection, which must
            // therefore allow additions.
            if (newItems != null && newItems.length > 0) {
                this.items.addAll(PLUtil.newArrayList(newItems));
            }
            return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Void>() {
                @Nullable
                @Override
                public Void databaseTransaction(@NonNull final Data db) throws SQLException {
                    JSONObject detail;
                    StreamItem.Type type;

                    Dao<Feed, Integer> feedDao = db.getFeeds();
                    Dao<Article, Integer> feedEntryDao = db.getArticles();
                    Dao<Cal, Integer> calDao = db.getCalendars();
                    Dao<MediaSource, Integer> mediaSourceDao = db.getMediaSources();
                    Dao<InboxMessage, Integer> inboxMessagesDao = db.getInboxMessages();

                    Dao<StreamItem, String> streamItemDao = db.getStreamItems();

                    List<String> statusIDs = new ArrayList<>();

                    // Cancellation is checked before each item; returning early skips both the
                    // remaining items and the status cleanup.
                    for (StreamItem item : items) {
                        if (isCancelled()) return null;
                        // getDetail parses the stored text if needed, so items read back from the
                        // database also have a detail here.
                        detail = item.getDetail();
                        type = item.getType();
                        switch (type) {
                            case ACADEMIC_ALERT:
                                break;
                            case INBOX_MESSAGE:
                                InboxMessage message = InboxMessage.fromJSON(detail);
                                message.setDeleted(false);

                                inboxMessagesDao.createOrUpdate(message);
                                break;
                            case ORG_STATUS:
                                // Collects the IDs of statuses in this batch for the cleanup after
                                // the loop.
                                statusIDs.add(item.getId());
                                break;
                            case CALENDAR_EVENT:
                                // The calendar comes from the cache, else from the stream's
                                // source, which is upserted and cached; if neither has it, the
                                // event is built with a null calendar.
                                int calID = detail.optInt("calendarID");
                                Cal cal = cachedCalendars.get(calID);
                                if (cal == null) {
                                    JSONObject calendarObj = getSource("calendars", String.valueOf(calID), stream);
                                    if (calendarObj != null) {
                                        cal = Cal.insertOrUpdate(calendarObj, calDao);
                                        cachedCalendars.put(calID, cal);
                                    }
                                }
                                CalendarEvent event = CalendarEvent.fromJSON(detail, cal);
                                db.getEvents().createOrUpdate(event);
                                item.calendar = cal;
                                item.calendarEvent = event;
                                break;
                            case FLYER:
                                break;
                            case MEDIA_ENTRY:
                                // Checks the cache, then the database, and only creates the source
                                // from the stream's "mediaSources" entry when both miss.
                                MediaSource source = cachedMediaSources.get(item.mediaSourceID);
                                if (source == null) {
                                    source = mediaSourceDao.queryForId(item.mediaSourceID);
                                    if (source == null) {
                                        // detail is reused for the source object; it is reassigned
                                        // at the start of the next item.
                                        detail = getSource("mediaSources", String.valueOf(item.mediaSourceID), stream);
                                        source = MediaSource.fromJSON(detail, getOrFetchOrg(detail.optInt("organizationID"), db));
                                        mediaSourceDao.createOrUpdate(source);
                                    }
                                }
                                break;
                            case FEED_ENTRY:
                                int feedID = detail.optInt("feedID");
                                Feed feed = cachedFeeds.get(feedID);

                                // The feed source is fetched even on a cache hit, because
                                // Article.updateFromJson below needs it.
                                JSONObject source2 = getSource("feeds", String.valueOf(feedID), stream);
                                if (feed == null && source2 != null) {
                                    feed = Feed.fromJSON(source2, getOrFetchOrg(source2.optInt("organizationID"), db));
                                    if (feed != null) {
                                        feedDao.createOrUpdate(feed);
                                        cachedFeeds.put(feedID, feed);
                                    }
                                }

                                // The article is looked up by the item's numeric key, with 0 used
                                // when the key isn't a number.
                                item.feedEntry = feedEntryDao.queryForId(item.getKeyAsInteger(0));
                                if (item.feedEntry == null) {
                                    item.feedEntry = Article.fromJSON(detail, feed);
                                    feedEntryDao.create(item.feedEntry);
                                } else {
                                    Article.updateFromJson(item.feedEntry, detail, source2, feed);
                                    feedEntryDao.update(item.feedEntry);
                                }
                                break;
                            case MARKETPLACE:
                                break;
                        }
                        // Ad items exist only in memory and are never written to the table.
                        if (!item.isAd()) {
                            streamItemDao.createOrUpdate(item);
                        }
                    }

                    // After processing, remove any status objects that didn't come from the new stream
                    DeleteBuilder<StreamItem, String> cleanupBuilder = streamItemDao.deleteBuilder();
                    // Deletes every stored status row whose id was not collected above, so only
                    // the batch's statuses remain.
                    cleanupBuilder.where().eq("group", "status").and().notIn("_id", statusIDs);
                    cleanupBuilder.delete();

                    return null;
                }
            });
        }
    }
}
