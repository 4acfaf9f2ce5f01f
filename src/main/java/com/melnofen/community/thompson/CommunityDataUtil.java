/*
 * Static helpers that copy server data for inbox messages, feeds and calendars into the local
 * ORMLite database. Each helper wraps its writes in a DatabaseBlock. The block runs through
 * DatabaseUtil when no Data is passed; otherwise it runs directly on the caller's Data, so it can
 * join a transaction the caller already holds. Feed and calendar fetches call the API only when
 * their resource is stale, wait on a Volley future, and record the update time only after storing.
 * The one-argument overloads swallow SQLException, so callers learn nothing about database
 * failures.
 */
package com.melnofen.community.thompson;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;

import hugo.weaving.DebugLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityDataUtil {


    /**
     * Inserts or updates an inbox message, ignoring database errors.
     */
    public static void insertInboxMessage(@NonNull final JSONObject message) {
        try {
            // A null Data makes the two-argument version run its own block through DatabaseUtil.
            insertInboxMessage(message, null);
        } catch (SQLException ignored) {}
    }

    /**
     * Don't just update Inbox message state. use this method instead
     * @throws java.sql.SQLException
     */
    public static void insertInboxMessage(@NonNull final JSONObject msg, @Nullable Data db)
            throws SQLException{
        DatabaseUtil.DatabaseBlock<Object> block = new DatabaseUtil.DatabaseBlock<Object>() {
            @Override
            @Nullable
            public Object databaseTransaction(@NonNull Data db) throws SQLException {
                Dao<InboxMessage, Integer> dao = db.getInboxMessages();
                // The JSON messageID is the primary key. optInt yields 0 when the field is absent.
                InboxMessage grabbed = dao.queryForId(msg.optInt("messageID") );
                if (grabbed != null) {
                    // An existing row is changed in place from the JSON; otherwise a new row is
                    // built and created.
                    InboxMessage.updateFromJson(grabbed, msg);
                    dao.update(grabbed);
                } else {
                    InboxMessage insert = InboxMessage.fromJSON(msg);
                    dao.create(insert);
                }
                return null;
            }
        };
        if (db == null){
            // Messages use executeBlock, while feeds and calendars below use
            // executeTransactionBlock.
            DatabaseUtil.executeBlock(block);
        } else {
            block.databaseTransaction(db);
        }
    }


    /**
     * Update all feeds - use asynchronously
     */
    public static void fetchAllFeeds(final String type){
        try{
            fetchAllFeeds(type, null);
        } catch (SQLException ignored){}
    }

    /**
     * Fetches and inserts all feeds of the given type, if they are outdated.
     */
    @DebugLog
    public static void fetchAllFeeds(final String type, Data db) throws SQLException {
        // The type string keys the staleness check, so each feed type refreshes on its own
        // schedule.
        if (net.dorrilin.common.PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEEDS, type)) {
            try {
                try {
                    // get() blocks until the request finishes. On interruption or failure nothing
                    // is written and the update time stays old, so the next call tries again.
                    final JSONArray feeds = Api.FeedsGet(type, new VolleyFuture<JSONArray>()).get();
                    DatabaseUtil.DatabaseBlock<Object> block = new DatabaseUtil.DatabaseBlock<Object>() {
                        @Override
                        @Nullable
                        public Object databaseTransaction(@NonNull Data db) throws SQLException {
                            Dao<Feed, Integer> dao = db.getFeeds();
                            for (int i = 0; i < feeds.length(); i++) {
                                JSONObject feed = feeds.optJSONObject(i);
                                Feed f = Feed.fromJSON(feed);
                                if (f != null) {
                                    // Entries that Feed.fromJSON cannot turn into a Feed are
                                    // skipped. Others are inserted or overwritten by ID. Feeds
                                    // missing from the response are kept.
                                    dao.createOrUpdate(f);
                                }
                            }
                            // Runs inside the block, after every row has been written, so a failed
                            // write leaves the feeds still stale.
                            PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEEDS, type);
                            return null;
                        }
                    };
                    if (db == null) {
                        DatabaseUtil.executeTransactionBlock(block);
                    } else {
                        block.databaseTransaction(db);
                    }
                } catch (InterruptedException ignored) {
                }
            } catch (ExecutionException ignored) {
            }
        }
    }

    /**
     * Retrieves all calendars, if they are outdated
     */
    public static void fetchAllCalendars(){
        try {
            fetchAllCalendars(null);
        } catch (SQLException ignored){}
    }

    /**
     * Retrieves all calendars, if they are outdated
     */
    @DebugLog
    public static void fetchAllCalendars(Data db) throws SQLException {
        DatabaseUtil.DatabaseBlock<Object> block = new DatabaseUtil.DatabaseBlock<Object>() {
            @Override
            @Nullable
            public Object databaseTransaction(@NonNull Data db) throws SQLException {
                Dao<Cal, Integer> calendars = db.getCalendars();
                // Collects the IDs the server returned. After the upsert loop, rows of the same
                // type whose IDs are not listed are deleted.
                List<Integer> calIDsToKeep;

                //Native calendars
                if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDARS, "native")) {
                    calIDsToKeep = new ArrayList<Integer>();
                    ApiJsonArrayRequest calendarsNativeRequest = Api.CalendarsGetAllNative(new VolleyFuture<JSONArray>());
                    try {

                        final JSONArray jCalendars = calendarsNativeRequest.get();
                        for(int i = 0; i < jCalendars.length(); i++){
                            JSONObject jCal = jCalendars.optJSONObject(i);
                            // Native calendars are matched by calendarID. A known one is updated
                            // from the JSON; an unknown one is parsed and inserted.
                            Cal cal = calendars.queryForId(jCal.optInt("calendarID"));
                            if (cal != null){
                                cal.updateFromJSON(jCal);
                                cal.update(calendars);
                                calIDsToKeep.add(cal.getId());
                            } else {
                                cal = Cal.fromJSON(jCal);
                                // An entry that does not parse is not added to the keep list, so
                                // any local row with that ID is deleted below.
                                if (cal != null){
                                    cal.insert(calendars);
                                    calIDsToKeep.add(cal.getId());
                                }
                            }
                        }

                        DeleteBuilder<Cal, Integer> deleteBuilder = calendars.deleteBuilder();
                        // The filter on type limits the pruning to native rows, leaving web
                        // calendars alone. For example, local native IDs 1, 2 and 3 with a server
                        // list of 2 and 3 delete only row 1.
                        deleteBuilder.where().eq("type", Constants.CALENDAR_NATIVE).and().notIn("_id", calIDsToKeep);
                        PreparedDelete<Cal> needsDeleted = deleteBuilder.prepare();

                        int rowCount = calendars.delete(needsDeleted);
                        PLLog.debug("Delete " + rowCount + " native calendars.");

                        // The timestamp is set only after a fetch, upsert and prune that all
                        // succeed; an interrupted or failed request skips it.
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDARS, "native");
                    } catch (InterruptedException ignored) {
                    } catch (ExecutionException ignored) {
                    }
                }

                //Web calendars
                if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDARS, "web")) {
                    // A fresh keep list, so IDs kept from the native pass do not protect web rows.
                    calIDsToKeep = new ArrayList<Integer>();
                    ApiJsonArrayRequest calendarsWebRequest = Api.CalendarsGetAllWeb(new VolleyFuture<JSONArray>());
                    try {
                        JSONArray jCalendars = calendarsWebRequest.get();
                        for (int i = 0; i < jCalendars.length(); i++) {
                            Cal cal = Cal.fromJSON(jCalendars.optJSONObject(i));
                            if (cal != null) {
                                // Web calendars are written with insertOrUpdate directly, without
                                // first querying for the existing row.
                                cal.insertOrUpdate(calendars);
                                calIDsToKeep.add(cal.getId());
                            }
                        }

                        DeleteBuilder<Cal, Integer> deleteBuilder = calendars.deleteBuilder();
                        // Only web-type rows missing from this response are removed.
                        deleteBuilder.where().eq("type", Constants.CALENDAR_WEB).and().notIn("_id", calIDsToKeep);
                        PreparedDelete<Cal> needsDeleted = deleteBuilder.prepare();

                        int rowCount = calendars.delete(needsDeleted);
                        PLLog.debug("Deleted " + rowCount + " web calendars.");

                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDARS, "web");
                    } catch (InterruptedException ignored) {
                    } catch (ExecutionException ignored) {
                    }
                }
                return null;
            }
        };
        if (db == null) {
            // Without a caller's Data, the native and web passes run inside a single transaction.
            DatabaseUtil.executeTransactionBlock(block);
        } else {
            block.databaseTransaction(db);
        }
    }

}
