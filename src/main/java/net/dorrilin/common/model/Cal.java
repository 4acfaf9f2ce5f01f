/*
 * Maps a server calendar JSON object onto a row of the ORMLite "Calendar" table and saves it,
 * giving calendars without a color the next color from a rotating palette. updateFromJSON fills
 * every field and resolves the organization from the argument or from the database; fromJSON and
 * the static insertOrUpdate treat a calendar with no organization as unusable. Saving goes through
 * insert or update, and both call ensureColor first. The no-argument insertOrUpdate passes through
 * Hugo's logging aspect: InsertOrUpdateClosure calls insertOrUpdateBody, which opens a database
 * block and delegates to insertOrUpdate(Dao).
 */
package net.dorrilin.common.model;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hugo.weaving.DebugLog;
import hugo.weaving.internal.Hugo;

import java.io.Serializable;
import java.sql.SQLException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.SettingsManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONObject;

@DatabaseTable(tableName = "Calendar")
public class Cal implements BasicInfo, Serializable {

    /**
     * Primary key copied from the JSON calendarID rather than generated, so callers look the id up
     * before choosing between insert and update.
     */
    @DatabaseField(columnName = "_id", id = true)
    private int id;
    @DatabaseField
    private String name;
    /**
     * Auto-refreshed on read, so a loaded Cal carries its Organization; a null organization is
     * what fromJSON and the static insertOrUpdate reject.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "organizationID")
    Organization organization;
    @DatabaseField
    private String type;
    /**
     * Zero means no color assigned yet; ensureColor replaces only that value, so a real color int
     * of 0 would also be replaced.
     */
    @DatabaseField
    @ColorInt
    private int color_2;
    @DatabaseField
    private String url;
    /**
     * getSettingSuffix and isCafeteria compare against this literal; updateFromJSON also falls
     * back to it when the key is missing.
     */
    @DatabaseField(defaultValue = "DEFAULT")
    private String category;
    @DatabaseField
    private String surveyName;
    @DatabaseField
    private String surveyUrl;

    public Cal(){}

    @Override
    public String toString() {
        return String.format("<Cal:%s>", id);
    }

    @Nullable
    public static Cal fromJSON(JSONObject jCal) { return Cal.fromJSON(jCal, null); }
    @Nullable
    public static Cal fromJSON(JSONObject jCal, Organization organization) {
        Cal result = new Cal();
        result.updateFromJSON(jCal, organization);
        // Null when neither the argument nor the database lookup by organizationID supplied an
        // organization.
        return result.organization == null ? null : result;
    }

    /**
     * The palette advances only when no color is set, so a calendar keeps its color across
     * repeated updates.
     */
    private void ensureColor() {
        if (this.color_2 == 0) {
            this.color_2 = Cal.getNextColor();
        }
    }

    public void insert(@NonNull Dao<Cal,Integer> dao) throws SQLException {
        // The color is set before create so that the stored row already has it.
        ensureColor();
        dao.create(this);

        // If adding native account, mark it selected
        if ("NATIVE".equals(this.type) && PLUtil.newFeedShouldBeSelected(organization.getId())) {
            PLUtil.selectCalendar(this);
        }
    }

    public void update(@NonNull Dao<Cal,Integer> dao) throws SQLException {
        ensureColor();
        dao.update(this);
    }

    // Runs the body through Hugo's logging aspect
    @DebugLog
    public void insertOrUpdate() {
        try {
            // Uses the static part built in the static initializer; the closure carries this
            // object and the join point so the aspect can log the call and then run the body.
            JoinPoint joinPoint = Factory.makeJP(insertOrUpdateJp, this, this);
            Hugo.aspectOf().logAndExecute(
                    new InsertOrUpdateClosure(new Object[]{this, joinPoint}).linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            // rethrow passes any Throwable on unchanged, checked ones included, without wrapping
            // it.
            throw rethrow(throwable);
        }
    }
    /**
     * Runs inside DatabaseUtil.executeBlock with the database's calendar Dao; the block returns
     * null because no result is needed.
     */
    static final void insertOrUpdateBody(final Cal cal, JoinPoint joinPoint) {
        DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
            @Nullable
            @Override
            public Object databaseTransaction(@NonNull Data database) throws SQLException {
                cal.insertOrUpdate(database.getCalendars());
                return null;
            }
        });
    }

    public void insertOrUpdate(@NonNull Dao<Cal,Integer> dao) throws SQLException {
        // Keep the color of an existing calendar
        Cal existing = dao.queryForId(getId());
        if (existing != null) {
            // Overwrites any color set on this instance, and because it is non-zero, update's
            // ensureColor leaves it alone.
            this.color_2 = existing.color_2;
            this.update(dao);
        } else {
            this.insert(dao);
        }
    }

    public void updateFromJSON(JSONObject jCal) { updateFromJSON(jCal, null); }
    public void updateFromJSON(JSONObject jCal, Organization organization) {
        // The opt getters never throw on a missing key: ids become 0 and strings become "", except
        // category, which becomes "DEFAULT".
        setId(jCal.optInt("calendarID"));
        setName(jCal.optString("name"));
        setType(jCal.optString("calendarType"));
        setUrl(jCal.optString("url"));
        setCategory(jCal.optString("category", "DEFAULT"));
        this.surveyName = jCal.optString("surveyName");
        this.surveyUrl = jCal.optString("surveyUrl");

        if (organization != null) {
            setOrganization(organization);
        } else {
            int orgID = jCal.optInt("organizationID");
            // May give null when no Organization row has that id, which leaves the organization
            // unset.
            setOrganization(DatabaseUtil.queryForId(Organization.class, orgID));
        }
    }

    @Nullable
    public static Cal insertOrUpdate(JSONObject jCal, Dao<Cal,Integer> calDao) throws SQLException {
        int id = jCal.optInt("calendarID");
        Cal cal = calDao.queryForId(id);
        if (cal != null) {
            // No organization is passed, so it is always looked up again by the JSON
            // organizationID.
            cal.updateFromJSON(jCal);
            if (cal.organization == null) {
                // A stored calendar whose JSON no longer resolves to a known organization is
                // deleted, and null is returned.
                calDao.delete(cal);
                cal = null;
            } else {
                cal.update(calDao);
            }
        } else {
            // A new calendar without an organization comes back null and is never inserted.
            cal = fromJSON(jCal);
            if (cal != null) {
                cal.insert(calDao);
            }
        }

        return cal;
    }

    /**
     * The palette position is kept in settings. Example with six colors: a stored index of 5
     * returns calendar_brown and stores 0, so the next call returns calendar_red; the modulo on
     * read also keeps a stored index at or above six inside the array.
     */
    @ColorInt
    public static int getNextColor()
    {
        // Get current color (0-based)
        int index = SettingsManager.getInteger(SettingsManager.Setting.CalendarColorIndex, 0) % COLORS.length;

        // Get color
        int color = PLApplication.getContext().getResources().getColor(COLORS[index]);

        // Increase index for next color
        SettingsManager.setInteger(SettingsManager.Setting.CalendarColorIndex, (index + 1) % COLORS.length);

        return color;
    }

    public String getSettingSuffix()
    {
        // Only the exact "DEFAULT" gives ""; every other category, null included, gives
        // "_CAFETERIA".
        return "DEFAULT".equals(category) ? "" : "_CAFETERIA";
    }

    @ColorInt
    public int getColor() { return color_2; }
    public void setColor(@ColorInt int color) { color_2 = color; }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isCafeteria() {
        // Exact, case-sensitive match.
        return "CAFETERIA".equals(category);
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSurveyUrl() {
        return surveyUrl;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /* Colors for Calendars */
    private static final int[] COLORS = new int[] {
            R.color.calendar_red,
            R.color.calendar_orange,
            R.color.calendar_green,
            R.color.calendar_blue,
            R.color.calendar_purple,
            R.color.calendar_brown
    };

    /**
     * Static description of the public void insertOrUpdate() method, built once when the class
     * loads and reused for every call.
     */
    private static JoinPoint.StaticPart insertOrUpdateJp;
    static {
        initJoinPoints();
    }

    private static void initJoinPoints() { Factory factory = new Factory("Cal.java", Cal.class);
        insertOrUpdateJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "insertOrUpdate", "net.dorrilin.common.model.Cal", "", "", "", "void"), 108);
    }
}
