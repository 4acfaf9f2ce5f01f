/*
 * Manages the app's SQLite database through OrmLite. On first open it creates a table for each
 * model class in baseTables, and when the stored version is older than DB_VERSION it migrates the
 * schema step by step. It also hands out one cached DAO per model class. Static helpers give raw
 * SQL access (query, insert, update, delete, transactions), either on a given helper or on one
 * borrowed from OpenHelperManager and released right after. processOrgAnonInfo copies organization
 * login settings from a JSON payload into SettingsManager.
 */
package net.dorrilin.common.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.SettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class Data extends OrmLiteSqliteOpenHelper {
    /**
     * Name of the on-disk database file. Both the constructor and ClearDatabase use it, so
     * deleting by this name removes the same file this helper opens.
     */
    protected static final String DB_NAME = "database.db";
    /**
     * Schema version passed to the base class. Raising it makes the framework call onUpgrade with
     * the old and new values, so each bump needs a matching block there.
     */
    private static final int DB_VERSION = 6;
    /**
     * DAOs keyed by model class, filled lazily by getOrCreateDao. A concurrent map, so lookups and
     * inserts need no outside locking.
     */
    private Map<Class<?>, Dao<?, ?>> daoMap = new ConcurrentHashMap<Class<?>, Dao<?, ?>>();
    /**
     * Tables created by onCreate and emptied by clearDB. A class left out of this list gets no
     * table at create time, but getOrCreateDao still creates its table on the first DAO request.
     */
    private List<Class<?>> baseTables = PLUtil.<Class<?>>newArrayList(Account.class, DirectoryAccount.class, DeliveryAddress.class,
            Organization.class, Relationship.class, Advertisement.class, AlertTrigger.class, Article.class, CalendarEvent.class, Directory.class,
            DistrictResource.class, Feed.class, Cal.class, Link.class, InboxMessage.class, MediaSource.class, ExternalApp.class,
            StreamItem.class, RecipientGroup.class, SentBatch.class, Message.class);

    /**
     * Opens the database file with the default cursor factory at DB_VERSION.
     */
    public Data(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Called by the framework when the database file is new. Each table is created in its own try,
     * so a failing class is logged and the rest are still created.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        for (Class<?> aClass : baseTables) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, aClass);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }
    }

    /**
     * Each block runs when the upgrade crosses its version, so a jump from 2 to 6 runs all four
     * blocks in order 3, 4, 5, 6. Blocks 3 and 4 drop and recreate tables, losing their rows;
     * blocks 5 and 6 add columns and keep existing rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The rows in Article and Account are discarded, and both tables are rebuilt from the
            // current model definitions.
            if (newVersion >= 3 && oldVersion < 3) {
                TableUtils.dropTable(connectionSource, Article.class, true);
                TableUtils.createTable(connectionSource, Article.class);
                TableUtils.dropTable(connectionSource, Account.class, true);
                TableUtils.createTable(connectionSource, Account.class);
            }
            if (newVersion >= 4 && oldVersion < 4) {
                TableUtils.dropTable(connectionSource, DeliveryAddress.class, true);
                TableUtils.createTable(connectionSource, DeliveryAddress.class);
            }
            if (newVersion >= 5 && oldVersion < 5) {
                // executeRaw runs the ALTER through the DAO's connection. Calling getEvents here may
                // first run createTableIfNotExists, which does nothing when the table already
                // exists.
                getEvents().executeRaw("ALTER TABLE CalendarEvent ADD COLUMN eventUrl TEXT");
            }
            if (newVersion >= 6 && oldVersion < 6) {
                getInboxMessages().executeRaw("ALTER TABLE InboxMessage ADD COLUMN attachments TEXT");
                // Sets plainText to an empty string on every existing inbox row.
                getInboxMessages().executeRaw("UPDATE InboxMessage SET plainText = ''");
                getAccounts().executeRaw("ALTER TABLE Account ADD COLUMN infoDict TEXT");
            }

            // Runs once after the version blocks. Because the catch wraps everything, an exception
            // in any block skips this call and the blocks after it.
            PLUtil.clearUpdatedTimes();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so it needs no helper instance. It removes the whole database file rather than
     * clearing tables.
     */
    public static void ClearDatabase() {
        PLApplication.getContext().deleteDatabase(DB_NAME);
    }

    /**
     * Empties every table in baseTables inside one transaction. A table that fails is logged and
     * skipped, and endTransaction(this) marks the transaction successful anyway, so the clears
     * that did work are committed together.
     */
    public void clearDB() {
        beginTransaction(this);
        for (Class<?> aClass : baseTables) {
            try {
                TableUtils.clearTable(connectionSource, aClass);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }
        endTransaction(this);
    }

    /**
     * Empties only the Account, DeliveryAddress and Relationship tables, outside any transaction,
     * so each clear commits on its own.
     */
    public void clearLoggedInTables() {
        Class<?>[] classes = {Account.class, DeliveryAddress.class, Relationship.class};
        for (Class<?> aClass : classes) {
            try {
                TableUtils.clearTable(connectionSource, aClass);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }
    }

    /**
     * Runs the SQL with no bind arguments on the readable database. The caller owns the returned
     * Cursor and must close it.
     */
    public static Cursor selectFromDB(String query, Data db) {
        SQLiteDatabase bd = db.getReadableDatabase();
        return bd.rawQuery(query, null);
    }

    /**
     * Borrows the shared helper from OpenHelperManager, runs the query through the overload above,
     * and releases one helper reference before returning the cursor.
     */
    public static Cursor selectFromDB(String query) {
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
        Cursor c = selectFromDB(query, db);
        OpenHelperManager.releaseHelper();
        return c;
    }

    /**
     * Inserts with CONFLICT_REPLACE: when a row collides on a unique or primary key, the old row
     * is deleted and the new one inserted.
     */
    public static void insertToDB(String tableName, ContentValues cv, Data db) {
        SQLiteDatabase bd = db.getWritableDatabase();
        bd.insertWithOnConflict(tableName, "", cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Same insert, on a helper borrowed from OpenHelperManager; the reference is released after
     * the write.
     */
    public static void insertToDB(String tableName, ContentValues cv) {
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
        insertToDB(tableName, cv, db);
        OpenHelperManager.releaseHelper();
    }

    /**
     * Inserts with CONFLICT_IGNORE, so a row that would break a constraint is skipped and the
     * existing row stays. Android then returns -1, which this method drops.
     */
    public static void insertToDBIgnore(String tableName, ContentValues cv, Data db) {
        SQLiteDatabase bd = db.getWritableDatabase();
        bd.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public static void insertToDBIgnore(String tableName, ContentValues cv) {
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
        insertToDBIgnore(tableName, cv, db);
        OpenHelperManager.releaseHelper();
    }

    /**
     * Updates the rows that match the raw where clause, with no bind arguments. CONFLICT_REPLACE
     * makes a constraint clash replace the conflicting row.
     */
    public static void updateInDB(String tableName, ContentValues cv, String where, Data db) {
        SQLiteDatabase bd = db.getWritableDatabase();
        bd.updateWithOnConflict(tableName, cv, where, null, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void updateInDB(String tableName, ContentValues cv, String where) {
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
        updateInDB(tableName, cv, where, db);
        OpenHelperManager.releaseHelper();
    }

    /**
     * Deletes the rows in table who that match where. As with SQLiteDatabase.delete, a null where
     * deletes every row.
     */
    public static void removeFromDB(String who, String where, Data db) {
        SQLiteDatabase bd = db.getWritableDatabase();
        bd.delete(who, where, null);
    }

    /**
     * Unlike selectFromDB, this runs on the writable database.
     */
    public static Cursor rawQuery(String string, Data db) {
        SQLiteDatabase bd = db.getWritableDatabase();
        return bd.rawQuery(string, null);
    }

    /**
     * Starts a transaction on the writable database. It must be paired with an endTransaction on
     * the same helper.
     */
    public static void beginTransaction(Data db) {
        db.getWritableDatabase().beginTransaction();
    }

    public static void endTransaction(Data db) {
        endTransaction(db, true);
    }

    /**
     * With success false, the transaction ends without being marked successful, so SQLite rolls
     * back its changes.
     */
    public static void endTransaction(Data db, boolean success) {
        if (success) {
            db.getWritableDatabase().setTransactionSuccessful();
        }
        db.getWritableDatabase().endTransaction();
    }

    /**
     * On the first request for a class, it makes sure the table exists and caches the DAO from the
     * base helper; later calls return the cached DAO. The cast is unchecked: the id type V is not
     * checked against the model, and each getter below fixes it.
     */
    @SuppressWarnings("unchecked")
    public <K, V> Dao<K, V> getOrCreateDao(Class<K> clazz) throws SQLException {
        if (!daoMap.containsKey(clazz)) {
            TableUtils.createTableIfNotExists(connectionSource, clazz);
            Dao<K, V> dao = getDao(clazz);
            daoMap.put(clazz, dao);
        }
        Dao<?, ?> dao = daoMap.get(clazz);
        return (Dao<K, V>) dao;
    }

    /**
     * Each getter below delegates to getOrCreateDao, so the first call for a model may also create
     * its table.
     */
    public Dao<Advertisement, Integer> getAdvertisements() throws SQLException {
        return getOrCreateDao(Advertisement.class);
    }

    public Dao<Account, Integer> getAccounts() throws SQLException {
        return getOrCreateDao(Account.class);
    }

    public Dao<Directory, Integer> getDirectories() throws SQLException {
        return getOrCreateDao(Directory.class);
    }

    public Dao<DirectoryAccount, Integer> getDirectoryAccounts() throws SQLException {
        return getOrCreateDao(DirectoryAccount.class);
    }

    public Dao<DeliveryAddress, Long> getDeliveryAddresses() throws SQLException {
        return getOrCreateDao(DeliveryAddress.class);
    }

    public Dao<Relationship, Integer> getRelationships() throws SQLException {
        return getOrCreateDao(Relationship.class);
    }

    public Dao<Organization, Integer> getOrganizations() throws SQLException {
        return getOrCreateDao(Organization.class);
    }

    public Dao<Feed, Integer> getFeeds() throws SQLException {
        return getOrCreateDao(Feed.class);
    }

    public Dao<Article, Integer> getArticles() throws SQLException {
        return getOrCreateDao(Article.class);
    }

    public Dao<Cal, Integer> getCalendars() throws SQLException {
        return getOrCreateDao(Cal.class);
    }

    public Dao<DistrictResource, Integer> getResources() throws SQLException {
        return getOrCreateDao(DistrictResource.class);
    }

    public Dao<CalendarEvent, String> getEvents() throws SQLException {
        return getOrCreateDao(CalendarEvent.class);
    }

    public Dao<ExternalApp, Integer> getExternalApps() throws SQLException {
        return getOrCreateDao(ExternalApp.class);
    }

    public Dao<InboxMessage, Integer> getInboxMessages() throws SQLException {
        return getOrCreateDao(InboxMessage.class);
    }

    public Dao<Link, Integer> getLinks() throws SQLException {
        return getOrCreateDao(Link.class);
    }

    public Dao<MediaSource, Integer> getMediaSources() throws SQLException {
        return getOrCreateDao(MediaSource.class);
    }

    public Dao<SentBatch, Integer> getBatches() throws SQLException {
        return getOrCreateDao(SentBatch.class);
    }

    public Dao<RecipientGroup, String> getRecipientGroups() throws SQLException {
        return getOrCreateDao(RecipientGroup.class);
    }

    public Dao<Message, Integer> getMessages() throws SQLException {
        return getOrCreateDao(Message.class);
    }

    public Dao<StreamItem, String> getStreamItems() throws SQLException {
        return getOrCreateDao(StreamItem.class);
    }

    /**
     * Writes organization settings from JSON into SettingsManager; a null object changes nothing.
     * The two login-provider flags are rewritten only when thirdPartyLoginOptions is present, and
     * then each is true only if its name appears. For example, an array holding only "Google" sets
     * GoogleLogin true and FacebookLogin false.
     */
    public static void processOrgAnonInfo(JSONObject jInfo) {
        if (jInfo != null) {
            JSONArray thirdPartyLoginOptions = jInfo.optJSONArray("thirdPartyLoginOptions");
            if (thirdPartyLoginOptions != null) {
                boolean facebook = false;
                boolean google = false;
                for (int i = 0; i < thirdPartyLoginOptions.length(); ++i) {
                    String option = thirdPartyLoginOptions.optString(i);
                    if ("Facebook".equals(option)) facebook = true;
                    else if ("Google".equals(option)) google = true;
                }
                SettingsManager.setBoolean(SettingsManager.Setting.FacebookLogin, facebook);
                SettingsManager.setBoolean(SettingsManager.Setting.GoogleLogin, google);
            }

            // optString gives "" and optBoolean gives false for missing keys, so absent fields
            // overwrite earlier settings with these defaults. Only viewStaffDirectory defaults to
            // true.
            SettingsManager.setString(SettingsManager.Setting.LoginHelpText, jInfo.optString("loginHelpText"));
            SettingsManager.setBoolean(SettingsManager.Setting.HasEula, jInfo.optBoolean("hasEula"));
            SettingsManager.setBoolean(SettingsManager.Setting.ShowForgotPassword, jInfo.optBoolean("showForgotPassword"));
            SettingsManager.setBoolean(SettingsManager.Setting.LoginEnabled, jInfo.optBoolean("communityAppLoginEnabled"));
            SettingsManager.setBoolean(SettingsManager.Setting.CommunityAppRequireLogin, jInfo.optBoolean("communityAppRequireLogin"));
            SettingsManager.setBoolean(SettingsManager.Setting.PublicInfoEnabled, jInfo.optBoolean("communityAppPublicInfoEnabled"));
            SettingsManager.setBoolean(SettingsManager.Setting.ViewStaffDirectory, jInfo.optBoolean("viewStaffDirectory", true));
            SettingsManager.setString(SettingsManager.Setting.Market, jInfo.optString("market"));
            // A valid orgLabel stores both the singular and plural labels; otherwise both are
            // deleted, so the pair always changes together.
            if (PLUtil.validateString(jInfo.optString("orgLabel"))) {
                SettingsManager.setString(SettingsManager.Setting.OrgLabel, jInfo.optString("orgLabel"));
                SettingsManager.setString(SettingsManager.Setting.OrgLabelPlural, jInfo.optString("orgLabelPlural"));
            } else {
                SettingsManager.delete(SettingsManager.Setting.OrgLabel);
                SettingsManager.delete(SettingsManager.Setting.OrgLabelPlural);
            }
            SettingsManager.setBoolean(SettingsManager.Setting.AdminAppAutoLogout, jInfo.optBoolean("adminAppAutoLogout"));

            // The default here is null rather than "". The stored name is left unchanged when the
            // value fails validateString or equals the one excluded literal.
            String orgName = jInfo.optString("orgName", null);
            if (PLUtil.validateString(orgName) && !"ParentLink".equals(orgName))
                PLUtil.setOrgName(orgName);

            // Records the refresh time for SCHOOL_INFO after all the settings are written.
            PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOL_INFO);
        }
    }

    /**
     * Builds a new UpgradeManager on each call and delegates to it.
     */
    public static void resetDatabaseOnUpgrade() {
        new UpgradeManager().upgrade();
    }
}
