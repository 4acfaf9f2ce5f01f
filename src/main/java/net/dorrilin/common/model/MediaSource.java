/*
 * Persists a media source with ORMLite and builds one from JSON only when an owning organization
 * is available. The one-argument fromJSON looks up the organization in the local database by
 * organizationID and hands it to the two-argument form. That form returns null for a null
 * organization and otherwise copies id, name and type.
 */
package net.dorrilin.common.model;

import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;

import org.jetbrains.annotations.Contract;
import org.json.JSONObject;

@DatabaseTable(tableName = "MediaSource")
public class MediaSource implements PLFilter.PLFilterable, BasicInfo {
	@DatabaseField(columnName = "_id", id = true)
	private int id;
	@DatabaseField
	private String name;
	/**
	 * Foreign key column; foreignAutoRefresh makes ORMLite load the full Organization with each
	 * MediaSource.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "organizationID")
	private Organization organization;
	@DatabaseField
	private String type;

	@Override
	public String toString () {
		return String.format("<MediaSource:%s>", id);
	}

	@Nullable
	public static MediaSource fromJSON(JSONObject jMediaSource) {
		Organization org = DatabaseUtil.queryForId(Organization.class, jMediaSource.optInt("organizationID"));
		return MediaSource.fromJSON(jMediaSource, org);
	}

	/**
	 * The contract states the result is null exactly when the organization is null, so callers
	 * passing a known organization need no null check.
	 */
	@Contract("_, null -> null; _, !null -> !null")
	public static MediaSource fromJSON(JSONObject jMediaSource, @Nullable Organization o) {
		if (o == null)
			return null;

		MediaSource s = new MediaSource();
		// The id key is "id", unlike the "organizationID" key used for the lookup. Missing keys
		// yield 0 or an empty string.
		s.id = jMediaSource.optInt("id");
		s.name = jMediaSource.optString("name");
		s.type = jMediaSource.optString("type");
		s.organization = o;

		return s;
	}

	@Override
	public String getFilterString() {
		return name;
	}

	@Override
	public int getId () {
		return id;
	}

	public void setId (int id) {
		this.id = id;
	}

	@Override
	public String getName () {
		return name;
	}

	public void setName (String name) {
		this.name = name;
	}

	@Override
	public Organization getOrganization () {
		return organization;
	}

	public void setOrganization (Organization organization) {
		this.organization = organization;
	}

	public String getType () {
		return type;
	}

	public void setType (String type) {
		this.type = type;
	}
}
