package net.dorrilin.common;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;

import hugo.weaving.DebugLog;
import hugo.weaving.internal.Hugo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * Static access to the local ORMLite store ({@link Data}). Every method takes the shared helper
 * from OpenHelperManager and releases it before returning. Each method runs its body through the
 * Hugo logging aspect: the public method builds the join point and hands the matching
 * DatabaseUtil$AjcClosureN to Hugo, and the closure calls the name_aroundBodyN static that holds
 * the body. The class declares no anonymous classes; the runnables and callables are the
 * top-level DatabaseUtil$1..$4.
 */
@DebugLog
public class DatabaseUtil {

	/** A unit of database work run against the helper. */
	public interface DatabaseBlock<T> {
		@Nullable
		T databaseTransaction(@NonNull Data db) throws SQLException;
	}

	/** Receives the result of an asynchronous block on the UI thread. */
	public interface DatabaseCallback<T> {
		void transactionComplete(@Nullable T result);
	}

	private DatabaseUtil() {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
			Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure1(new Object[] {this, point}).linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final void init$_aroundBody0(DatabaseUtil ajc$this, JoinPoint point) {
	}

	public static void beginTransaction(Data db) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_1, null, null, db);
			Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure3(new Object[] {db, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final void beginTransaction_aroundBody2(Data db, JoinPoint point) {
		Data.beginTransaction(db);
	}

	/**
	 * Empties every table and keeps the schema, for a district or language change.
	 */
	public static void clearDatabase() {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_2, null, null);
			Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure5(new Object[] {point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final void clearDatabase_aroundBody4(JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			db.clearDB();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	public static void create(Object object) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_3, null, null, object);
			Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure7(new Object[] {object, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	static final void create_aroundBody6(Object object, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Dao<Object, Object> dao = db.getOrCreateDao((Class<Object>) object.getClass());
			dao.create(object);
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * @return true when the row was created or updated
	 */
	public static boolean createOrUpdate(Object object) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_4, null, null, object);
			return Conversions.booleanValue(Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure9(new Object[] {object, point}).linkClosureAndJoinPoint(65536)));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	static final boolean createOrUpdate_aroundBody8(Object object, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Dao<Object, Object> dao = db.getOrCreateDao((Class<Object>) object.getClass());
			Dao.CreateOrUpdateStatus status = dao.createOrUpdate(object);
			return status.isCreated() || status.isUpdated();
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return false;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * @return true when a row was deleted
	 */
	public static boolean delete(Object object) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_5, null, null, object);
			return Conversions.booleanValue(Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure11(new Object[] {object, point}).linkClosureAndJoinPoint(65536)));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	static final boolean delete_aroundBody10(Object object, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Dao<Object, Object> dao = db.getOrCreateDao((Class<Object>) object.getClass());
			return dao.delete(object) > 0;
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return false;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * @return the number of rows deleted
	 */
	public static int deleteAll(Class<?> clazz) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_6, null, null, clazz);
			return Conversions.intValue(Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure13(new Object[] {clazz, point}).linkClosureAndJoinPoint(65536)));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final int deleteAll_aroundBody12(Class<?> clazz, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Dao<?, Object> dao = db.getOrCreateDao(clazz);
			return dao.deleteBuilder().delete();
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return 0;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	public static void deleteInboxMessages(Integer... ids) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_7, null, null, (Object) ids);
			Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure15(new Object[] {ids, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final void deleteInboxMessages_aroundBody14(Integer[] ids, JoinPoint point) {
		deleteInboxMessages(Arrays.asList(ids));
	}

	/**
	 * Marks the messages deleted rather than removing their rows, so a message the server still
	 * returns stays hidden (getInboxMessages and the stream skip deleted messages).
	 */
	public static void deleteInboxMessages(Iterable<Integer> ids) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_8, null, null, ids);
			Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure17(new Object[] {ids, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final void deleteInboxMessages_aroundBody16(Iterable<Integer> ids, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			UpdateBuilder<InboxMessage, Integer> updateBuilder = db.getInboxMessages().updateBuilder();
			updateBuilder.updateColumnValue("deleted", true);
			updateBuilder.where().in("_id", ids);
			updateBuilder.update();
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * @param table The table name as stored (not the class name)
	 * @param where The WHERE clause without "WHERE"; null deletes every row
	 */
	public static void deleteWhere(String table, String where) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_9, null, null, table, where);
			Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure19(new Object[] {table, where, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final void deleteWhere_aroundBody18(String table, String where, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Data.removeFromDB(table, where, db);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	public static void endTransaction(Data db, boolean success) {
		try {
			Object boxedSuccess = Conversions.booleanObject(success);
			JoinPoint point = Factory.makeJP(ajc$tjp_10, null, null, db, boxedSuccess);
			Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure21(new Object[] {db, boxedSuccess, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final void endTransaction_aroundBody20(Data db, boolean success, JoinPoint point) {
		Data.endTransaction(db, success);
	}

	/**
	 * Runs the block on a background thread, then hands its result (null on failure) to the
	 * callback on the activity's UI thread.
	 */
	public static <T> void executeAsyncBlock(PLActivity activity, DatabaseBlock<T> block, DatabaseCallback<T> callback) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_11, null, null, new Object[] {activity, block, callback});
			Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure23(new Object[] {activity, block, callback, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final void executeAsyncBlock_aroundBody22(PLActivity activity, DatabaseBlock block, DatabaseCallback callback, JoinPoint point) {
		PLUtil.execute(new DatabaseUtil$1(block, callback, activity));
	}

	/**
	 * Same as executeAsyncBlock, with the block run in one transaction.
	 */
	public static <T> void executeAsyncTransactionBlock(PLActivity activity, DatabaseBlock<T> block, DatabaseCallback<T> callback) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_12, null, null, new Object[] {activity, block, callback});
			Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure25(new Object[] {activity, block, callback, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final void executeAsyncTransactionBlock_aroundBody24(PLActivity activity, DatabaseBlock block, DatabaseCallback callback, JoinPoint point) {
		PLUtil.execute(new DatabaseUtil$2(block, callback, activity));
	}

	/**
	 * Runs the block without a transaction.
	 *
	 * @return the block's result, or null when it failed
	 */
	@SuppressWarnings("unchecked")
	public static <T> T executeBlock(DatabaseBlock<T> block) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_13, null, null, block);
			return (T) Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure27(new Object[] {block, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final Object executeBlock_aroundBody26(DatabaseBlock block, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			return new DatabaseUtil$3(block, db).call();
		} catch (Exception e) {
			PLLog.printStackTrace(e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Runs a statement on the writable database. The cursor is filled before the helper is
	 * released, so it can be read after this returns; the caller closes it.
	 */
	public static Cursor executeRawQuery(String query) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_14, null, null, query);
			return (Cursor) Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure29(new Object[] {query, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final Cursor executeRawQuery_aroundBody28(String query, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Cursor cursor = Data.rawQuery(query, db);
			// Fills the cursor's window now, while the database is still open
			cursor.getCount();
			return cursor;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Runs a query on the readable database. The cursor is filled before the helper is released,
	 * so it can be read after this returns; the caller closes it.
	 */
	public static Cursor executeSelectQuery(String query) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_15, null, null, query);
			return (Cursor) Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure31(new Object[] {query, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final Cursor executeSelectQuery_aroundBody30(String query, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Cursor cursor = Data.selectFromDB(query, db);
			// Fills the cursor's window now, while the database is still open
			cursor.getCount();
			return cursor;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Runs the block in one transaction, rolled back if the block throws.
	 *
	 * @return the block's result, or null when it failed
	 */
	@SuppressWarnings("unchecked")
	public static <T> T executeTransactionBlock(DatabaseBlock<T> block) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_16, null, null, block);
			return (T) Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure33(new Object[] {block, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	static final Object executeTransactionBlock_aroundBody32(DatabaseBlock block, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			return TransactionManager.callInTransaction(db.getConnectionSource(), new DatabaseUtil$4(block, db));
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * @param ids Calendar event ids
	 */
	@SuppressWarnings("unchecked")
	public static List<CalendarEvent> getCalendarEvents(Iterable<String> ids) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_17, null, null, ids);
			return (List<CalendarEvent>) Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure35(new Object[] {ids, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final List<CalendarEvent> getCalendarEvents_aroundBody34(Iterable<String> ids, JoinPoint point) {
		return queryByStringIDs(CalendarEvent.class, ids);
	}

	/**
	 * @param nativeCalendars true for NATIVE calendars, false for WEB ones
	 * @param ids Calendar ids
	 * @param cafeteria true for CAFETERIA calendars, false for DEFAULT ones
	 */
	@SuppressWarnings("unchecked")
	public static List<Cal> getCalendars(boolean nativeCalendars, Iterable<Integer> ids, boolean cafeteria) {
		try {
			Object boxedNative = Conversions.booleanObject(nativeCalendars);
			Object boxedCafeteria = Conversions.booleanObject(cafeteria);
			JoinPoint point = Factory.makeJP(ajc$tjp_18, null, null, new Object[] {boxedNative, ids, boxedCafeteria});
			return (List<Cal>) Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure37(new Object[] {boxedNative, ids, boxedCafeteria, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final List<Cal> getCalendars_aroundBody36(boolean nativeCalendars, Iterable<Integer> ids, boolean cafeteria, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			return db.getCalendars().queryBuilder().where()
				.eq("type", nativeCalendars ? "NATIVE" : "WEB")
				.and().eq("category", cafeteria ? "CAFETERIA" : "DEFAULT")
				.and().in("_id", ids)
				.query();
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	public static DeliveryAddress getDeliveryAddress(long id) {
		try {
			Object boxedId = Conversions.longObject(id);
			JoinPoint point = Factory.makeJP(ajc$tjp_19, null, null, boxedId);
			return (DeliveryAddress) Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure39(new Object[] {boxedId, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final DeliveryAddress getDeliveryAddress_aroundBody38(long id, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			return db.getDeliveryAddresses().queryForId(id);
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * @param mashID The mash the feeds belong to
	 * @param ids Feed ids
	 */
	@SuppressWarnings("unchecked")
	public static List<Feed> getFeedsInMash(int mashID, Iterable<Integer> ids) {
		try {
			Object boxedMashID = Conversions.intObject(mashID);
			JoinPoint point = Factory.makeJP(ajc$tjp_20, null, null, boxedMashID, ids);
			return (List<Feed>) Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure41(new Object[] {boxedMashID, ids, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final List<Feed> getFeedsInMash_aroundBody40(int mashID, Iterable<Integer> ids, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			return db.getFeeds().queryBuilder().where()
				.eq("mashID", mashID)
				.and().in("_id", ids)
				.query();
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * @return the messages not marked deleted, newest first; empty (never null) on failure
	 */
	@NonNull
	@SuppressWarnings("unchecked")
	public static List<InboxMessage> getInboxMessages() {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_21, null, null);
			return (List<InboxMessage>) Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure43(new Object[] {point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final List<InboxMessage> getInboxMessages_aroundBody42(JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			return db.getInboxMessages().queryBuilder()
				.orderBy("date", false)
				.where().eq("deleted", false).or().isNull("deleted")
				.query();
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return new ArrayList<>();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * @param ids Media source ids
	 */
	@SuppressWarnings("unchecked")
	public static List<MediaSource> getMediaSources(Iterable<Integer> ids) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_22, null, null, ids);
			return (List<MediaSource>) Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure45(new Object[] {ids, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final List<MediaSource> getMediaSources_aroundBody44(Iterable<Integer> ids, JoinPoint point) {
		return queryByIntegerIDs(MediaSource.class, ids);
	}

	public static long getOrgCount() {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_23, null, null);
			return Conversions.longValue(Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure47(new Object[] {point}).linkClosureAndJoinPoint(65536)));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final long getOrgCount_aroundBody46(JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			return db.getOrganizations().countOf();
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return 0;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * @param ids Organization ids
	 * @return the organizations sorted and grouped as {@link Organization#getSortedOrgList}
	 *         returns them
	 */
	@NonNull
	@SuppressWarnings("unchecked")
	public static List<Object> getSortedOrganizationsWithIDs(Iterable<Integer> ids) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_24, null, null, ids);
			return (List<Object>) Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure49(new Object[] {ids, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final List<Object> getSortedOrganizationsWithIDs_aroundBody48(Iterable<Integer> ids, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			PreparedQuery<Organization> filter = db.getOrganizations().queryBuilder().where().in("_id", ids).prepare();
			return Organization.getSortedOrgList(filter);
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return new ArrayList<>();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> queryByIntegerIDs(Class<T> clazz, Iterable<Integer> ids) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_25, null, null, clazz, ids);
			return (List<T>) Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure51(new Object[] {clazz, ids, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final <T> List<T> queryByIntegerIDs_aroundBody50(Class<T> clazz, Iterable<Integer> ids, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Dao<T, Integer> dao = db.getOrCreateDao(clazz);
			return dao.queryBuilder().where().in("_id", ids).query();
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> queryByStringIDs(Class<T> clazz, Iterable<String> ids) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_26, null, null, clazz, ids);
			return (List<T>) Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure53(new Object[] {clazz, ids, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final <T> List<T> queryByStringIDs_aroundBody52(Class<T> clazz, Iterable<String> ids, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Dao<T, String> dao = db.getOrCreateDao(clazz);
			return dao.queryBuilder().where().in("_id", ids).query();
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> queryForAll(Class<T> clazz) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_27, null, null, clazz);
			return (List<T>) Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure55(new Object[] {clazz, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final <T> List<T> queryForAll_aroundBody54(Class<T> clazz, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Dao<T, Object> dao = db.getOrCreateDao(clazz);
			return dao.queryForAll();
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> queryForEq(Class<T> clazz, String field, Object value) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_28, null, null, new Object[] {clazz, field, value});
			return (List<T>) Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure57(new Object[] {clazz, field, value, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final <T> List<T> queryForEq_aroundBody56(Class<T> clazz, String field, Object value, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Dao<T, Object> dao = db.getOrCreateDao(clazz);
			return dao.queryForEq(field, value);
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * @return the row with this id, or null when there is none
	 */
	@SuppressWarnings("unchecked")
	public static <T> T queryForId(Class<T> clazz, int id) {
		try {
			Object boxedId = Conversions.intObject(id);
			JoinPoint point = Factory.makeJP(ajc$tjp_29, null, null, clazz, boxedId);
			return (T) Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure59(new Object[] {clazz, boxedId, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final <T> T queryForId_aroundBody58(Class<T> clazz, int id, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Dao<T, Integer> dao = db.getOrCreateDao(clazz);
			return dao.queryForId(id);
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * @return the row with this id, or null when there is none
	 */
	@SuppressWarnings("unchecked")
	public static <T> T queryForId(Class<T> clazz, String id) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_30, null, null, clazz, id);
			return (T) Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure61(new Object[] {clazz, id, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final <T> T queryForId_aroundBody60(Class<T> clazz, String id, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Dao<T, String> dao = db.getOrCreateDao(clazz);
			return dao.queryForId(id);
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	public static void refresh(Object object) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_31, null, null, object);
			Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure63(new Object[] {object, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	static final void refresh_aroundBody62(Object object, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Dao<Object, Object> dao = db.getOrCreateDao((Class<Object>) object.getClass());
			dao.refresh(object);
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * @return true when the row was written
	 */
	public static boolean update(Object object) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_32, null, null, object);
			return Conversions.booleanValue(Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure65(new Object[] {object, point}).linkClosureAndJoinPoint(65536)));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final boolean update_aroundBody64(Object object, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			return update(object, db);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * @return true when the row was written
	 */
	public static boolean update(Object object, Data db) {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_33, null, null, object, db);
			return Conversions.booleanValue(Hugo.aspectOf().logAndExecute(
				new DatabaseUtil$AjcClosure67(new Object[] {object, db, point}).linkClosureAndJoinPoint(65536)));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	static final boolean update_aroundBody66(Object object, Data db, JoinPoint point) {
		try {
			Dao<Object, Object> dao = db.getOrCreateDao((Class<Object>) object.getClass());
			return dao.update(object) > 0;
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return false;
		}
	}

	// Rethrows any throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_5;
	private static JoinPoint.StaticPart ajc$tjp_6;
	private static JoinPoint.StaticPart ajc$tjp_7;
	private static JoinPoint.StaticPart ajc$tjp_8;
	private static JoinPoint.StaticPart ajc$tjp_9;
	private static JoinPoint.StaticPart ajc$tjp_10;
	private static JoinPoint.StaticPart ajc$tjp_11;
	private static JoinPoint.StaticPart ajc$tjp_12;
	private static JoinPoint.StaticPart ajc$tjp_13;
	private static JoinPoint.StaticPart ajc$tjp_14;
	private static JoinPoint.StaticPart ajc$tjp_15;
	private static JoinPoint.StaticPart ajc$tjp_16;
	private static JoinPoint.StaticPart ajc$tjp_17;
	private static JoinPoint.StaticPart ajc$tjp_18;
	private static JoinPoint.StaticPart ajc$tjp_19;
	private static JoinPoint.StaticPart ajc$tjp_20;
	private static JoinPoint.StaticPart ajc$tjp_21;
	private static JoinPoint.StaticPart ajc$tjp_22;
	private static JoinPoint.StaticPart ajc$tjp_23;
	private static JoinPoint.StaticPart ajc$tjp_24;
	private static JoinPoint.StaticPart ajc$tjp_25;
	private static JoinPoint.StaticPart ajc$tjp_26;
	private static JoinPoint.StaticPart ajc$tjp_27;
	private static JoinPoint.StaticPart ajc$tjp_28;
	private static JoinPoint.StaticPart ajc$tjp_29;
	private static JoinPoint.StaticPart ajc$tjp_30;
	private static JoinPoint.StaticPart ajc$tjp_31;
	private static JoinPoint.StaticPart ajc$tjp_32;
	private static JoinPoint.StaticPart ajc$tjp_33;
	static {
		ajc$preClinit();
	}

	private static void ajc$preClinit() {
		Factory factory = new Factory("DatabaseUtil.java", DatabaseUtil.class);
		// One static part per woven member, in closure order: the signature Hugo logs (modifiers
		// in hex, colon-separated parameter types and names, return type) and the source line.
		ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("2", "net.dorrilin.common.DatabaseUtil", "", "", ""), 56);
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "beginTransaction", "net.dorrilin.common.DatabaseUtil", "net.dorrilin.common.model.Data", "db", "", "void"), 69);
		ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "clearDatabase", "net.dorrilin.common.DatabaseUtil", "", "", "", "void"), 86);
		ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "create", "net.dorrilin.common.DatabaseUtil", "java.lang.Object", "object", "", "void"), 105);
		ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "createOrUpdate", "net.dorrilin.common.DatabaseUtil", "java.lang.Object", "object", "", "boolean"), 131);
		ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "delete", "net.dorrilin.common.DatabaseUtil", "java.lang.Object", "object", "", "boolean"), 159);
		ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "deleteAll", "net.dorrilin.common.DatabaseUtil", "java.lang.Class", "clazz", "", "int"), 186);
		ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("89", "deleteInboxMessages", "net.dorrilin.common.DatabaseUtil", "[Ljava.lang.Integer;", "ids", "", "void"), 209);
		ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "deleteInboxMessages", "net.dorrilin.common.DatabaseUtil", "java.lang.Iterable", "ids", "", "void"), 227);
		ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "deleteWhere", "net.dorrilin.common.DatabaseUtil", "java.lang.String:java.lang.String", "table:where", "", "void"), 255);
		ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "endTransaction", "net.dorrilin.common.DatabaseUtil", "net.dorrilin.common.model.Data:boolean", "db:success", "", "void"), 274);
		ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "executeAsyncBlock", "net.dorrilin.common.DatabaseUtil", "net.dorrilin.common.PLActivity:net.dorrilin.common.DatabaseUtil$DatabaseBlock:net.dorrilin.common.DatabaseUtil$DatabaseCallback", "activity:block:callback", "", "void"), 293);
		ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "executeAsyncTransactionBlock", "net.dorrilin.common.DatabaseUtil", "net.dorrilin.common.PLActivity:net.dorrilin.common.DatabaseUtil$DatabaseBlock:net.dorrilin.common.DatabaseUtil$DatabaseCallback", "activity:block:callback", "", "void"), 310);
		ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "executeBlock", "net.dorrilin.common.DatabaseUtil", "net.dorrilin.common.DatabaseUtil$DatabaseBlock", "block", "", "java.lang.Object"), 330);
		ajc$tjp_14 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "executeRawQuery", "net.dorrilin.common.DatabaseUtil", "java.lang.String", "query", "", "android.database.Cursor"), 356);
		ajc$tjp_15 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "executeSelectQuery", "net.dorrilin.common.DatabaseUtil", "java.lang.String", "query", "", "android.database.Cursor"), 382);
		ajc$tjp_16 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "executeTransactionBlock", "net.dorrilin.common.DatabaseUtil", "net.dorrilin.common.DatabaseUtil$DatabaseBlock", "block", "", "java.lang.Object"), 410);
		ajc$tjp_17 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getCalendarEvents", "net.dorrilin.common.DatabaseUtil", "java.lang.Iterable", "ids", "", "java.util.List"), 437);
		ajc$tjp_18 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getCalendars", "net.dorrilin.common.DatabaseUtil", "boolean:java.lang.Iterable:boolean", "nativeCalendars:ids:cafeteria", "", "java.util.List"), 457);
		ajc$tjp_19 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getDeliveryAddress", "net.dorrilin.common.DatabaseUtil", "long", "id", "", "net.dorrilin.common.model.DeliveryAddress"), 485);
		ajc$tjp_20 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getFeedsInMash", "net.dorrilin.common.DatabaseUtil", "int:java.lang.Iterable", "mashID:ids", "", "java.util.List"), 513);
		ajc$tjp_21 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getInboxMessages", "net.dorrilin.common.DatabaseUtil", "", "", "", "java.util.List"), 544);
		ajc$tjp_22 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getMediaSources", "net.dorrilin.common.DatabaseUtil", "java.lang.Iterable", "ids", "", "java.util.List"), 573);
		ajc$tjp_23 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getOrgCount", "net.dorrilin.common.DatabaseUtil", "", "", "", "long"), 587);
		ajc$tjp_24 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getSortedOrganizationsWithIDs", "net.dorrilin.common.DatabaseUtil", "java.lang.Iterable", "ids", "", "java.util.List"), 616);
		ajc$tjp_25 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "queryByIntegerIDs", "net.dorrilin.common.DatabaseUtil", "java.lang.Class:java.lang.Iterable", "clazz:ids", "", "java.util.List"), 640);
		ajc$tjp_26 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "queryByStringIDs", "net.dorrilin.common.DatabaseUtil", "java.lang.Class:java.lang.Iterable", "clazz:ids", "", "java.util.List"), 664);
		ajc$tjp_27 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "queryForAll", "net.dorrilin.common.DatabaseUtil", "java.lang.Class", "clazz", "", "java.util.List"), 688);
		ajc$tjp_28 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "queryForEq", "net.dorrilin.common.DatabaseUtil", "java.lang.Class:java.lang.String:java.lang.Object", "clazz:field:value", "", "java.util.List"), 712);
		ajc$tjp_29 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "queryForId", "net.dorrilin.common.DatabaseUtil", "java.lang.Class:int", "clazz:id", "", "java.lang.Object"), 739);
		ajc$tjp_30 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "queryForId", "net.dorrilin.common.DatabaseUtil", "java.lang.Class:java.lang.String", "clazz:id", "", "java.lang.Object"), 767);
		ajc$tjp_31 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "refresh", "net.dorrilin.common.DatabaseUtil", "java.lang.Object", "object", "", "void"), 790);
		ajc$tjp_32 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "update", "net.dorrilin.common.DatabaseUtil", "java.lang.Object", "object", "", "boolean"), 816);
		ajc$tjp_33 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "update", "net.dorrilin.common.DatabaseUtil", "java.lang.Object:net.dorrilin.common.model.Data", "object:db", "", "boolean"), 838);
	}
}
