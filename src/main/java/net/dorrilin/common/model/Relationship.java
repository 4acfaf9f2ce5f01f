/*
 * Persisted link from an Account to a related account, such as a student or parent, stored through
 * ORMLite in the Relationship table. The JSON constructor copies the related account's id, name,
 * thumbnail and view permission from a server object, while the owning account and relation type
 * come from the caller. Type is stored by enum name, and its toString supplies localized labels
 * from the application context for display.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.R;

import org.json.JSONObject;

@SuppressWarnings("unused")
@DatabaseTable(tableName="Relationship")
public class Relationship {
    /**
     * Generated by the database when the row is created, so it is zero on objects that have not
     * been saved yet.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;
    /**
     * Without foreignAutoRefresh, a loaded Relationship's account holds only its id until
     * refreshed; toString relies on that id alone.
     */
    @DatabaseField(foreign = true, columnName = "accountID")
    private Account account;
    /**
     * ENUM_STRING stores the constant's name, so the localized toString below never reaches the
     * database.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING)
    private Type type;
    @DatabaseField
    private int relativeAccountID;
    @DatabaseField
    private String relativeName;
    @DatabaseField
    private String thumbnail;
    @DatabaseField
    private boolean viewable;

    public Relationship() {}

    public Relationship(Account account, Type type, JSONObject jRelation) {
        this.account = account;
        this.type = type;
        // Missing keys fall back to org.json defaults: 0 for id, an empty string for name and
        // thumbnail, and false for canViewAccount, so an absent permission means not viewable.
        this.relativeAccountID = jRelation.optInt("id");
        this.relativeName = jRelation.optString("name");
        this.thumbnail = jRelation.optString("thumbnail");
        this.viewable = jRelation.optBoolean("canViewAccount");
    }

    public String toString() {
        return String.format("<Relationship:%s -> %s>", this.account.getId(), this.relativeAccountID);
    }


    // Public methods


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public int getRelativeAccountID() {
        return relativeAccountID;
    }

    public void setRelativeAccountID(int relativeAccountID) {
        this.relativeAccountID = relativeAccountID;
    }

    public String getRelativeName() {
        return relativeName;
    }

    public void setRelativeName(String relativeName) {
        this.relativeName = relativeName;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public boolean isViewable() {
        return viewable;
    }

    public void setViewable(boolean viewable) {
        this.viewable = viewable;
    }


    public static enum Type {
        STUDENT, PARENT, SPOUSE, OTHER;

        @Override
        public String toString() {
            String str;
            // Labels come from string resources and follow the device locale; OTHER has no case
            // and falls to the fixed, untranslated "Unknown".
            switch (this) {
                case STUDENT:
                    str = PLApplication.getContext().getString(R.string.students);
                    break;
                case PARENT:
                    str = PLApplication.getContext().getString(R.string.Parents_Guardians);
                    break;
                case SPOUSE:
                    str = PLApplication.getContext().getString(R.string.Spouse);
                    break;
                default:
                    str = "Unknown";
            }
            return str;
        }
    }
}
