/*
 * Exposes the local ORMLite store as static calls, each logged by Hugo. A public method pairs its
 * static part from initJoinPoints with the call's arguments, boxes primitives into the closure
 * state and unboxes what Hugo hands back, while rethrow lets any throwable out unwrapped. Most
 * bodies get the shared helper, make one DAO call and release it in finally, turning a caught
 * SQLException into a logged null, false, zero or empty list. The transaction helpers and
 * update(object, db) use a helper the caller holds, and the async variants schedule a runnable
 * that reports to a UI-thread callback.
 */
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
 * NameClosure to Hugo, and the closure calls the nameBody static that holds the body. The class
 * declares no anonymous classes; the runnables and callables are the top-level AsyncBlockRunnable,
 * AsyncTransactionBlockRunnable, BlockCallable and TransactionBlockCallable.
 */
@DebugLog
public class DatabaseUtil {

	/** A unit of database work run against the helper. */
	public interface DatabaseBlock<T> {
		/**
		 * The db passed in is a helper the runner already holds and releases after the block
		 * returns, so the block uses it without getting or releasing one. A thrown SQLException
		 * makes the synchronous runners return null.
		 */
		@Nullable
		T databaseTransaction(@NonNull Data db) throws SQLException;
	}

	/** Receives the result of an asynchronous block on the UI thread. */
	public interface DatabaseCallback<T> {
		/**
		 * Called once per async run, on the UI thread of the activity passed in. result is null
		 * both when the block returned null and when it failed, so the two cases can't be told
		 * apart here.
		 */
		void transactionComplete(@Nullable T result);
	}

	/**
	 * Private, so no code outside this class can create one; everything is reached through the
	 * statics. The constructor is still woven, so building one would log through Hugo with initJp
	 * and run the empty initBody.
	 */
	private DatabaseUtil() {
		try {
			// Here this is passed as both the executing object and the target, unlike the static
			// methods, which pass null for both.
			JoinPoint point = Factory.makeJP(initJp, this, this);
			// linkClosureAndJoinPoint turns the closure into the ProceedingJoinPoint that
			// logAndExecute takes; proceeding it calls the closure's run, which calls the body.
			Hugo.aspectOf().logAndExecute(
				new InitClosure(new Object[] {this, point}).linkClosureAndJoinPoint(69648));
		} catch (Throwable t) {
			// rethrow throws t itself, so this throw is never reached. It lets the compiler see
			// the path end, and a checked throwable from the closure reaches the caller unwrapped.
			throw rethrow(t);
		}
	}

	/**
	 * The constructor's body; it is empty because the class holds no instance state.
	 */
	static final void initBody(DatabaseUtil util, JoinPoint point) {
	}

	/**
	 * Works on the caller's helper: neither this nor endTransaction gets or releases one, so
	 * whoever holds db keeps it open across the whole transaction.
	 */
	public static void beginTransaction(Data db) {
		try {
			// The two nulls stand for this and target of a static method; the trailing arguments
			// are the values Hugo logs for the call.
			JoinPoint point = Factory.makeJP(beginTransactionJp, null, null, db);
			// logAndExecute returns whatever the closure's run returns, which is null for this
			// void method and is discarded.
			Hugo.aspectOf().logAndExecute(
				new BeginTransactionClosure(new Object[] {db, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final void beginTransactionBody(Data db, JoinPoint point) {
		// Nothing is caught here, so an exception from Data.beginTransaction leaves through the
		// closure and rethrow to the caller.
		Data.beginTransaction(db);
	}

	/**
	 * Empties every table and keeps the schema, for a district or language change.
	 */
	public static void clearDatabase() {
		try {
			JoinPoint point = Factory.makeJP(clearDatabaseJp, null, null);
			Hugo.aspectOf().logAndExecute(
				new ClearDatabaseClosure(new Object[] {point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * No catch: a failure in clearDB propagates to the caller once finally has released the
	 * helper.
	 */
	static final void clearDatabaseBody(JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			db.clearDB();
		} finally {
			// Balances getHelper. OpenHelperManager counts users and closes the helper when the
			// count returns to zero, so skipping this would keep the database open.
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Insert failures are only logged; the caller gets no signal, unlike createOrUpdate, delete
	 * and update, which return false.
	 */
	public static void create(Object object) {
		try {
			JoinPoint point = Factory.makeJP(createJp, null, null, object);
			Hugo.aspectOf().logAndExecute(
				new CreateClosure(new Object[] {object, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	static final void createBody(Object object, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			// The object's runtime class selects the DAO. A null object throws
			// NullPointerException here; that exception is not caught and reaches the caller after
			// the helper is released.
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
			JoinPoint point = Factory.makeJP(createOrUpdateJp, null, null, object);
			// The body's boolean comes back boxed from CreateOrUpdateClosure, and
			// Conversions.booleanValue unboxes it.
			return Conversions.booleanValue(Hugo.aspectOf().logAndExecute(
				new CreateOrUpdateClosure(new Object[] {object, point}).linkClosureAndJoinPoint(65536)));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	static final boolean createOrUpdateBody(Object object, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Dao<Object, Object> dao = db.getOrCreateDao((Class<Object>) object.getClass());
			Dao.CreateOrUpdateStatus status = dao.createOrUpdate(object);
			// ORMLite inserts when the object's id is not stored and updates the row otherwise.
			// Either flag being set counts as success, and a SQLException gives false.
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
			JoinPoint point = Factory.makeJP(deleteJp, null, null, object);
			return Conversions.booleanValue(Hugo.aspectOf().logAndExecute(
				new DeleteClosure(new Object[] {object, point}).linkClosureAndJoinPoint(65536)));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	static final boolean deleteBody(Object object, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Dao<Object, Object> dao = db.getOrCreateDao((Class<Object>) object.getClass());
			// delete returns the number of rows removed. The > 0 check turns 1 or more into true
			// and 0 into false, as for an object whose id is not stored.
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
			JoinPoint point = Factory.makeJP(deleteAllJp, null, null, clazz);
			// The body's int comes back boxed through the closure and is unboxed here.
			return Conversions.intValue(Hugo.aspectOf().logAndExecute(
				new DeleteAllClosure(new Object[] {clazz, point}).linkClosureAndJoinPoint(65536)));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * A delete builder with no WHERE removes every row of the class's table. The 0 returned on
	 * failure looks the same as a table that was already empty.
	 */
	static final int deleteAllBody(Class<?> clazz, JoinPoint point) {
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
			// The (Object) cast passes the Integer[] as one logged argument instead of spreading
			// it as the varargs of makeJP.
			JoinPoint point = Factory.makeJP(deleteInboxMessagesArrayJp, null, null, (Object) ids);
			Hugo.aspectOf().logAndExecute(
				new DeleteInboxMessagesArrayClosure(new Object[] {ids, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Arrays.asList gives a List, which is an Iterable, so this calls the Iterable overload and
	 * the work is logged a second time under that overload. A null array throws
	 * NullPointerException here.
	 */
	static final void deleteInboxMessagesBody(Integer[] ids, JoinPoint point) {
		deleteInboxMessages(Arrays.asList(ids));
	}

	/**
	 * Marks the messages deleted rather than removing their rows, so a message the server still
	 * returns stays hidden (getInboxMessages and the stream skip deleted messages).
	 */
	public static void deleteInboxMessages(Iterable<Integer> ids) {
		try {
			JoinPoint point = Factory.makeJP(deleteInboxMessagesJp, null, null, ids);
			Hugo.aspectOf().logAndExecute(
				new DeleteInboxMessagesClosure(new Object[] {ids, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final void deleteInboxMessagesBody(Iterable<Integer> ids, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			// Runs one UPDATE on the inbox table through its DAO, not one statement per id.
			UpdateBuilder<InboxMessage, Integer> updateBuilder = db.getInboxMessages().updateBuilder();
			updateBuilder.updateColumnValue("deleted", true);
			// An IN over every id: ids with no stored row match nothing, without error, and a
			// repeated id marks its row once.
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
			JoinPoint point = Factory.makeJP(deleteWhereJp, null, null, table, where);
			Hugo.aspectOf().logAndExecute(
				new DeleteWhereClosure(new Object[] {table, where, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Hands the raw table and clause to Data.removeFromDB together with the held helper. There is
	 * no catch, so its failures reach the caller after the release.
	 */
	static final void deleteWhereBody(String table, String where, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Data.removeFromDB(table, where, db);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	public static void endTransaction(Data db, boolean success) {
		try {
			// Boxed once, so the same Boolean object is logged and stored in the closure state;
			// the body takes the primitive again.
			Object boxedSuccess = Conversions.booleanObject(success);
			JoinPoint point = Factory.makeJP(endTransactionJp, null, null, db, boxedSuccess);
			Hugo.aspectOf().logAndExecute(
				new EndTransactionClosure(new Object[] {db, boxedSuccess, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final void endTransactionBody(Data db, boolean success, JoinPoint point) {
		// success is passed on unchanged to Data's static on the caller's helper; no helper is got
		// or released here.
		Data.endTransaction(db, success);
	}

	/**
	 * Runs the block on a background thread, then hands its result (null on failure) to the
	 * callback on the activity's UI thread.
	 */
	public static <T> void executeAsyncBlock(PLActivity activity, DatabaseBlock<T> block, DatabaseCallback<T> callback) {
		try {
			// The three arguments go in an explicit array because the fixed-argument forms of
			// makeJP stop at two arguments.
			JoinPoint point = Factory.makeJP(executeAsyncBlockJp, null, null, new Object[] {activity, block, callback});
			Hugo.aspectOf().logAndExecute(
				new ExecuteAsyncBlockClosure(new Object[] {activity, block, callback, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final void executeAsyncBlockBody(PLActivity activity, DatabaseBlock block, DatabaseCallback callback, JoinPoint point) {
		// Only schedules the work. The runnable calls executeBlock, a separate logged call that
		// gets and releases its own helper, and then posts the result to the callback.
		PLUtil.execute(new AsyncBlockRunnable(block, callback, activity));
	}

	/**
	 * Same as executeAsyncBlock, with the block run in one transaction.
	 */
	public static <T> void executeAsyncTransactionBlock(PLActivity activity, DatabaseBlock<T> block, DatabaseCallback<T> callback) {
		try {
			JoinPoint point = Factory.makeJP(executeAsyncTransactionBlockJp, null, null, new Object[] {activity, block, callback});
			Hugo.aspectOf().logAndExecute(
				new ExecuteAsyncTransactionBlockClosure(new Object[] {activity, block, callback, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final void executeAsyncTransactionBlockBody(PLActivity activity, DatabaseBlock block, DatabaseCallback callback, JoinPoint point) {
		// Same as executeAsyncBlockBody, except that the runnable calls executeTransactionBlock,
		// so the whole block runs in one transaction on the worker thread.
		PLUtil.execute(new AsyncTransactionBlockRunnable(block, callback, activity));
	}

	/**
	 * Runs the block without a transaction.
	 *
	 * @return the block's result, or null when it failed
	 */
	@SuppressWarnings("unchecked")
	public static <T> T executeBlock(DatabaseBlock<T> block) {
		try {
			JoinPoint point = Factory.makeJP(executeBlockJp, null, null, block);
			// The cast to T is unchecked and erased, so nothing is checked at this point. A wrong
			// type would fail only where the caller uses the result.
			return (T) Hugo.aspectOf().logAndExecute(
				new ExecuteBlockClosure(new Object[] {block, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Catches Exception, not only SQLException, so a runtime exception from the block also yields
	 * a logged null. The helper stays held for the whole block.
	 */
	static final Object executeBlockBody(DatabaseBlock block, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			// Calling the callable directly keeps the block on the current thread, with no
			// executor and no transaction.
			return new BlockCallable(block, db).call();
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
			JoinPoint point = Factory.makeJP(executeRawQueryJp, null, null, query);
			return (Cursor) Hugo.aspectOf().logAndExecute(
				new ExecuteRawQueryClosure(new Object[] {query, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * There is no catch here, so a failing statement throws to the caller instead of turning into
	 * null as the DAO methods do. The helper is still released.
	 */
	static final Cursor executeRawQueryBody(String query, JoinPoint point) {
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
			JoinPoint point = Factory.makeJP(executeSelectQueryJp, null, null, query);
			return (Cursor) Hugo.aspectOf().logAndExecute(
				new ExecuteSelectQueryClosure(new Object[] {query, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Follows the same pattern as executeRawQueryBody but uses Data.selectFromDB. A query error is
	 * not caught and reaches the caller after the release.
	 */
	static final Cursor executeSelectQueryBody(String query, JoinPoint point) {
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
			JoinPoint point = Factory.makeJP(executeTransactionBlockJp, null, null, block);
			return (T) Hugo.aspectOf().logAndExecute(
				new ExecuteTransactionBlockClosure(new Object[] {block, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	static final Object executeTransactionBlockBody(DatabaseBlock block, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			// callInTransaction commits when the callable returns and rolls back when it throws,
			// rethrowing as SQLException and wrapping non-SQL exceptions. That lands in the catch
			// below, so any failure of the block yields null.
			return TransactionManager.callInTransaction(db.getConnectionSource(), new TransactionBlockCallable(block, db));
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
			JoinPoint point = Factory.makeJP(getCalendarEventsJp, null, null, ids);
			return (List<CalendarEvent>) Hugo.aspectOf().logAndExecute(
				new GetCalendarEventsClosure(new Object[] {ids, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Delegates to queryByStringIDs, a separate logged call that gets its own helper; the ids are
	 * matched against the _id column as strings.
	 */
	static final List<CalendarEvent> getCalendarEventsBody(Iterable<String> ids, JoinPoint point) {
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
			// Each flag is boxed once and the same object goes to both the join point and the
			// closure state.
			Object boxedNative = Conversions.booleanObject(nativeCalendars);
			Object boxedCafeteria = Conversions.booleanObject(cafeteria);
			JoinPoint point = Factory.makeJP(getCalendarsJp, null, null, new Object[] {boxedNative, ids, boxedCafeteria});
			return (List<Cal>) Hugo.aspectOf().logAndExecute(
				new GetCalendarsClosure(new Object[] {boxedNative, ids, boxedCafeteria, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final List<Cal> getCalendarsBody(boolean nativeCalendars, Iterable<Integer> ids, boolean cafeteria, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			// For example, with nativeCalendars true and cafeteria false the filter is type =
			// 'NATIVE' AND category = 'DEFAULT' AND _id IN ids, and a row must meet all three
			// conditions.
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
			// The primitive long is boxed for the join point and the closure, and the body
			// receives it back as a long.
			JoinPoint point = Factory.makeJP(getDeliveryAddressJp, null, null, boxedId);
			return (DeliveryAddress) Hugo.aspectOf().logAndExecute(
				new GetDeliveryAddressClosure(new Object[] {boxedId, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final DeliveryAddress getDeliveryAddressBody(long id, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			// Looks up the row by primary key. A missing row gives null, which looks the same as a
			// failure.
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
			// The mash id is boxed for logging and for the closure state; the body takes the
			// primitive int.
			Object boxedMashID = Conversions.intObject(mashID);
			JoinPoint point = Factory.makeJP(getFeedsInMashJp, null, null, boxedMashID, ids);
			return (List<Feed>) Hugo.aspectOf().logAndExecute(
				new GetFeedsInMashClosure(new Object[] {boxedMashID, ids, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final List<Feed> getFeedsInMashBody(int mashID, Iterable<Integer> ids, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			// Both conditions must hold, so a feed listed in ids but stored under another mash is
			// left out.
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
			JoinPoint point = Factory.makeJP(getInboxMessagesJp, null, null);
			return (List<InboxMessage>) Hugo.aspectOf().logAndExecute(
				new GetInboxMessagesClosure(new Object[] {point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final List<InboxMessage> getInboxMessagesBody(JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			// For example, rows with deleted set to true, false and unset: the true row is
			// dropped, and the other two come back with the newest date first. The isNull branch
			// counts rows that were never marked as not deleted.
			return db.getInboxMessages().queryBuilder()
				.orderBy("date", false)
				.where().eq("deleted", false).or().isNull("deleted")
				.query();
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			// Returns an empty list rather than null on failure, unlike the queryBy methods, so
			// callers can iterate without a null check.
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
			JoinPoint point = Factory.makeJP(getMediaSourcesJp, null, null, ids);
			return (List<MediaSource>) Hugo.aspectOf().logAndExecute(
				new GetMediaSourcesClosure(new Object[] {ids, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final List<MediaSource> getMediaSourcesBody(Iterable<Integer> ids, JoinPoint point) {
		// Delegates to queryByIntegerIDs, a separate logged call with its own helper, matching
		// MediaSource rows on _id.
		return queryByIntegerIDs(MediaSource.class, ids);
	}

	public static long getOrgCount() {
		try {
			JoinPoint point = Factory.makeJP(getOrgCountJp, null, null);
			return Conversions.longValue(Hugo.aspectOf().logAndExecute(
				new GetOrgCountClosure(new Object[] {point}).linkClosureAndJoinPoint(65536)));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final long getOrgCountBody(JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			// countOf runs a count over the organizations table. The 0 returned on failure can't
			// be told from a table with no organizations.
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
			JoinPoint point = Factory.makeJP(getSortedOrganizationsWithIDsJp, null, null, ids);
			return (List<Object>) Hugo.aspectOf().logAndExecute(
				new GetSortedOrganizationsWithIDsClosure(new Object[] {ids, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final List<Object> getSortedOrganizationsWithIDsBody(Iterable<Integer> ids, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			// Only a prepared IN filter on _id is built here. It is handed to
			// Organization.getSortedOrgList while this method still holds the helper.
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
			JoinPoint point = Factory.makeJP(queryByIntegerIDsJp, null, null, clazz, ids);
			return (List<T>) Hugo.aspectOf().logAndExecute(
				new QueryByIntegerIDsClosure(new Object[] {clazz, ids, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Matches on the _id column, so it fits only classes whose id column has that name. It returns
	 * an empty list when nothing matches and null on failure.
	 */
	static final <T> List<T> queryByIntegerIDsBody(Class<T> clazz, Iterable<Integer> ids, JoinPoint point) {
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
			JoinPoint point = Factory.makeJP(queryByStringIDsJp, null, null, clazz, ids);
			return (List<T>) Hugo.aspectOf().logAndExecute(
				new QueryByStringIDsClosure(new Object[] {clazz, ids, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Same as queryByIntegerIDsBody but with String keys. Callers must check for null, since a
	 * failure yields null and not an empty list.
	 */
	static final <T> List<T> queryByStringIDsBody(Class<T> clazz, Iterable<String> ids, JoinPoint point) {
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
			JoinPoint point = Factory.makeJP(queryForAllJp, null, null, clazz);
			return (List<T>) Hugo.aspectOf().logAndExecute(
				new QueryForAllClosure(new Object[] {clazz, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final <T> List<T> queryForAllBody(Class<T> clazz, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Dao<T, Object> dao = db.getOrCreateDao(clazz);
			// Every row of the class's table. The result is empty for an empty table and null on
			// failure.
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
			JoinPoint point = Factory.makeJP(queryForEqJp, null, null, new Object[] {clazz, field, value});
			return (List<T>) Hugo.aspectOf().logAndExecute(
				new QueryForEqClosure(new Object[] {clazz, field, value, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final <T> List<T> queryForEqBody(Class<T> clazz, String field, Object value, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Dao<T, Object> dao = db.getOrCreateDao(clazz);
			// field is taken as a column name and value is compared with =. The result is empty
			// when nothing matches and null on failure.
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
			// The int is boxed for the join point and the closure, then handed back to the int
			// overload of queryForIdBody.
			Object boxedId = Conversions.intObject(id);
			JoinPoint point = Factory.makeJP(queryForIntIdJp, null, null, clazz, boxedId);
			return (T) Hugo.aspectOf().logAndExecute(
				new QueryForIntIdClosure(new Object[] {clazz, boxedId, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final <T> T queryForIdBody(Class<T> clazz, int id, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Dao<T, Integer> dao = db.getOrCreateDao(clazz);
			// The DAO is viewed with Integer keys, so id autoboxes for queryForId. A missing row
			// returns null.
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
			// This overload has its own static part, queryForStringIdJp, so the logs show which of
			// the two queryForId methods ran.
			JoinPoint point = Factory.makeJP(queryForStringIdJp, null, null, clazz, id);
			return (T) Hugo.aspectOf().logAndExecute(
				new QueryForStringIdClosure(new Object[] {clazz, id, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static final <T> T queryForIdBody(Class<T> clazz, String id, JoinPoint point) {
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
			JoinPoint point = Factory.makeJP(refreshJp, null, null, object);
			Hugo.aspectOf().logAndExecute(
				new RefreshClosure(new Object[] {object, point}).linkClosureAndJoinPoint(65536));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	static final void refreshBody(Object object, JoinPoint point) {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Dao<Object, Object> dao = db.getOrCreateDao((Class<Object>) object.getClass());
			// refresh copies the stored row's values into this same object. Its result is not
			// used, and failures are only logged.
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
			JoinPoint point = Factory.makeJP(updateJp, null, null, object);
			return Conversions.booleanValue(Hugo.aspectOf().logAndExecute(
				new UpdateClosure(new Object[] {object, point}).linkClosureAndJoinPoint(65536)));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Gets a helper only to hand it to update(object, db), a second logged call that uses the
	 * helper without releasing it. The release here balances this method's getHelper.
	 */
	static final boolean updateBody(Object object, JoinPoint point) {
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
			JoinPoint point = Factory.makeJP(updateWithDataJp, null, null, object, db);
			return Conversions.booleanValue(Hugo.aspectOf().logAndExecute(
				new UpdateWithDataClosure(new Object[] {object, db, point}).linkClosureAndJoinPoint(65536)));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	static final boolean updateBody(Object object, Data db, JoinPoint point) {
		// Uses the caller's db and never gets or releases a helper, so it can run inside a
		// transaction or a block that already holds one.
		try {
			Dao<Object, Object> dao = db.getOrCreateDao((Class<Object>) object.getClass());
			// Updates the row that has the object's id. The > 0 check gives true when a stored row
			// matched and false when none did.
			return dao.update(object) > 0;
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			return false;
		}
	}

	// Rethrows any throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site and the cast is erased, so a checked
		// throwable passes through without being declared or wrapped.
		throw (T) thrown;
	}

	/**
	 * Set once when the class loads and only read afterwards. makeJP pairs each with one call's
	 * this, target and arguments to form the full join point.
	 */
	private static JoinPoint.StaticPart initJp;
	private static JoinPoint.StaticPart beginTransactionJp;
	private static JoinPoint.StaticPart clearDatabaseJp;
	private static JoinPoint.StaticPart createJp;
	private static JoinPoint.StaticPart createOrUpdateJp;
	private static JoinPoint.StaticPart deleteJp;
	private static JoinPoint.StaticPart deleteAllJp;
	private static JoinPoint.StaticPart deleteInboxMessagesArrayJp;
	private static JoinPoint.StaticPart deleteInboxMessagesJp;
	private static JoinPoint.StaticPart deleteWhereJp;
	private static JoinPoint.StaticPart endTransactionJp;
	private static JoinPoint.StaticPart executeAsyncBlockJp;
	private static JoinPoint.StaticPart executeAsyncTransactionBlockJp;
	private static JoinPoint.StaticPart executeBlockJp;
	private static JoinPoint.StaticPart executeRawQueryJp;
	private static JoinPoint.StaticPart executeSelectQueryJp;
	private static JoinPoint.StaticPart executeTransactionBlockJp;
	private static JoinPoint.StaticPart getCalendarEventsJp;
	private static JoinPoint.StaticPart getCalendarsJp;
	private static JoinPoint.StaticPart getDeliveryAddressJp;
	private static JoinPoint.StaticPart getFeedsInMashJp;
	private static JoinPoint.StaticPart getInboxMessagesJp;
	private static JoinPoint.StaticPart getMediaSourcesJp;
	private static JoinPoint.StaticPart getOrgCountJp;
	private static JoinPoint.StaticPart getSortedOrganizationsWithIDsJp;
	private static JoinPoint.StaticPart queryByIntegerIDsJp;
	private static JoinPoint.StaticPart queryByStringIDsJp;
	private static JoinPoint.StaticPart queryForAllJp;
	private static JoinPoint.StaticPart queryForEqJp;
	private static JoinPoint.StaticPart queryForIntIdJp;
	private static JoinPoint.StaticPart queryForStringIdJp;
	private static JoinPoint.StaticPart refreshJp;
	private static JoinPoint.StaticPart updateJp;
	private static JoinPoint.StaticPart updateWithDataJp;
	static {
		// Runs at class load, before any outside caller can reach a static method, so no method
		// finds its static part null.
		initJoinPoints();
	}

	private static void initJoinPoints() {
		// The file name given here is what every static part reports as its source location in
		// Hugo's log lines.
		Factory factory = new Factory("DatabaseUtil.java", DatabaseUtil.class);
		// One static part per woven member, in closure order: the signature Hugo logs (modifiers
		// in hex, colon-separated parameter types and names, return type) and the source line.
		initJp = factory.makeSJP("constructor-execution", factory.makeConstructorSig("2", "net.dorrilin.common.DatabaseUtil", "", "", ""), 56);
		// "9" is the public flag 0x1 plus the static flag 0x8. The constructor's "2" above is the
		// private flag 0x2.
		beginTransactionJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "beginTransaction", "net.dorrilin.common.DatabaseUtil", "net.dorrilin.common.model.Data", "db", "", "void"), 69);
		clearDatabaseJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "clearDatabase", "net.dorrilin.common.DatabaseUtil", "", "", "", "void"), 86);
		createJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "create", "net.dorrilin.common.DatabaseUtil", "java.lang.Object", "object", "", "void"), 105);
		createOrUpdateJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "createOrUpdate", "net.dorrilin.common.DatabaseUtil", "java.lang.Object", "object", "", "boolean"), 131);
		deleteJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "delete", "net.dorrilin.common.DatabaseUtil", "java.lang.Object", "object", "", "boolean"), 159);
		deleteAllJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "deleteAll", "net.dorrilin.common.DatabaseUtil", "java.lang.Class", "clazz", "", "int"), 186);
		// "89" adds the varargs flag 0x80 to 0x9. [Ljava.lang.Integer; is the JVM name for
		// Integer[].
		deleteInboxMessagesArrayJp = factory.makeSJP("method-execution", factory.makeMethodSig("89", "deleteInboxMessages", "net.dorrilin.common.DatabaseUtil", "[Ljava.lang.Integer;", "ids", "", "void"), 209);
		deleteInboxMessagesJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "deleteInboxMessages", "net.dorrilin.common.DatabaseUtil", "java.lang.Iterable", "ids", "", "void"), 227);
		// With several parameters, types and names are joined with colons in the same order, for
		// example String:String against table:where.
		deleteWhereJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "deleteWhere", "net.dorrilin.common.DatabaseUtil", "java.lang.String:java.lang.String", "table:where", "", "void"), 255);
		endTransactionJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "endTransaction", "net.dorrilin.common.DatabaseUtil", "net.dorrilin.common.model.Data:boolean", "db:success", "", "void"), 274);
		// Nested interfaces are written with $, which is their binary name.
		executeAsyncBlockJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "executeAsyncBlock", "net.dorrilin.common.DatabaseUtil", "net.dorrilin.common.PLActivity:net.dorrilin.common.DatabaseUtil$DatabaseBlock:net.dorrilin.common.DatabaseUtil$DatabaseCallback", "activity:block:callback", "", "void"), 293);
		executeAsyncTransactionBlockJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "executeAsyncTransactionBlock", "net.dorrilin.common.DatabaseUtil", "net.dorrilin.common.PLActivity:net.dorrilin.common.DatabaseUtil$DatabaseBlock:net.dorrilin.common.DatabaseUtil$DatabaseCallback", "activity:block:callback", "", "void"), 310);
		// The declared return type is java.lang.Object because T erases to Object.
		executeBlockJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "executeBlock", "net.dorrilin.common.DatabaseUtil", "net.dorrilin.common.DatabaseUtil$DatabaseBlock", "block", "", "java.lang.Object"), 330);
		executeRawQueryJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "executeRawQuery", "net.dorrilin.common.DatabaseUtil", "java.lang.String", "query", "", "android.database.Cursor"), 356);
		executeSelectQueryJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "executeSelectQuery", "net.dorrilin.common.DatabaseUtil", "java.lang.String", "query", "", "android.database.Cursor"), 382);
		executeTransactionBlockJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "executeTransactionBlock", "net.dorrilin.common.DatabaseUtil", "net.dorrilin.common.DatabaseUtil$DatabaseBlock", "block", "", "java.lang.Object"), 410);
		getCalendarEventsJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getCalendarEvents", "net.dorrilin.common.DatabaseUtil", "java.lang.Iterable", "ids", "", "java.util.List"), 437);
		// Primitive parameters keep their primitive names in the signature even though their
		// values are boxed at the join point.
		getCalendarsJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getCalendars", "net.dorrilin.common.DatabaseUtil", "boolean:java.lang.Iterable:boolean", "nativeCalendars:ids:cafeteria", "", "java.util.List"), 457);
		getDeliveryAddressJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getDeliveryAddress", "net.dorrilin.common.DatabaseUtil", "long", "id", "", "net.dorrilin.common.model.DeliveryAddress"), 485);
		getFeedsInMashJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getFeedsInMash", "net.dorrilin.common.DatabaseUtil", "int:java.lang.Iterable", "mashID:ids", "", "java.util.List"), 513);
		getInboxMessagesJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getInboxMessages", "net.dorrilin.common.DatabaseUtil", "", "", "", "java.util.List"), 544);
		getMediaSourcesJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getMediaSources", "net.dorrilin.common.DatabaseUtil", "java.lang.Iterable", "ids", "", "java.util.List"), 573);
		getOrgCountJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getOrgCount", "net.dorrilin.common.DatabaseUtil", "", "", "", "long"), 587);
		getSortedOrganizationsWithIDsJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getSortedOrganizationsWithIDs", "net.dorrilin.common.DatabaseUtil", "java.lang.Iterable", "ids", "", "java.util.List"), 616);
		queryByIntegerIDsJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "queryByIntegerIDs", "net.dorrilin.common.DatabaseUtil", "java.lang.Class:java.lang.Iterable", "clazz:ids", "", "java.util.List"), 640);
		queryByStringIDsJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "queryByStringIDs", "net.dorrilin.common.DatabaseUtil", "java.lang.Class:java.lang.Iterable", "clazz:ids", "", "java.util.List"), 664);
		queryForAllJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "queryForAll", "net.dorrilin.common.DatabaseUtil", "java.lang.Class", "clazz", "", "java.util.List"), 688);
		queryForEqJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "queryForEq", "net.dorrilin.common.DatabaseUtil", "java.lang.Class:java.lang.String:java.lang.Object", "clazz:field:value", "", "java.util.List"), 712);
		// Both overloads of queryForId share a name and differ only by the parameter types in
		// their signatures.
		queryForIntIdJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "queryForId", "net.dorrilin.common.DatabaseUtil", "java.lang.Class:int", "clazz:id", "", "java.lang.Object"), 739);
		queryForStringIdJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "queryForId", "net.dorrilin.common.DatabaseUtil", "java.lang.Class:java.lang.String", "clazz:id", "", "java.lang.Object"), 767);
		refreshJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "refresh", "net.dorrilin.common.DatabaseUtil", "java.lang.Object", "object", "", "void"), 790);
		updateJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "update", "net.dorrilin.common.DatabaseUtil", "java.lang.Object", "object", "", "boolean"), 816);
		// Used by update(object, db). update(object) calls that method, so a single update(object)
		// logs both.
		updateWithDataJp = factory.makeSJP("method-execution", factory.makeMethodSig("9", "update", "net.dorrilin.common.DatabaseUtil", "java.lang.Object:net.dorrilin.common.model.Data", "object:db", "", "boolean"), 838);
	}
}
