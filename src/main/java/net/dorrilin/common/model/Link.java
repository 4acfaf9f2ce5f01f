/*
 * Persists a custom link in the CustomLink table with ORMLite and fills it from JSON. Each JSON
 * constructor goes through updateFromJson. That method takes the organization from the caller or,
 * failing that, looks it up by orgID in the local database. fromJson then rejects links whose
 * organization is still null.
 */
package net.dorrilin.common.model;

import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;

import org.json.JSONObject;

@DatabaseTable(tableName = "CustomLink")
public class Link implements PLFilter.PLFilterable, BasicInfo {

	@DatabaseField(columnName = "_id", id = true)
	private int id;
	@DatabaseField
	private String name;
	/**
	 * Foreign key on organizationID; foreignAutoRefresh makes ORMLite load the whole Organization
	 * each time a Link is read.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "organizationID")
	private Organization organization;
	@DatabaseField
	private String type;
	@DatabaseField
	private String url;

	@Override
	public String toString () {
		return String.format("<CustomLink:%s>", id);
	}

	public Link () {

	}

	public Link (JSONObject jLink) {
		this(jLink, null);
	}

	public Link (JSONObject jLink, Organization org) {
		updateFromJson(jLink, org);
	}

	public void updateFromJson(JSONObject jLink, @Nullable Organization org) {
		// The id comes from "customLinkID". Missing keys give 0 or an empty string rather than
		// throwing.
		id = jLink.optInt("customLinkID");
		name = jLink.optString("name");
		url = jLink.optString("url");
		type = jLink.optString("type");
        if (org != null) {
            organization = org;
        } else {
            // Without an organization from the caller, the link takes whatever the local lookup by
            // orgID returns.
            organization = DatabaseUtil.queryForId(Organization.class, jLink.optInt("orgID"));
        }
	}

	@Override
	public int getId () {
		return id;
	}

	public void setId (int id) {
		this.id = id;
	}

	@Override
	public String getName() {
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

	public String getUrl () {
		return url;
	}

	public void setUrl (String url) {
		this.url = url;
	}

	@Override
	public String getFilterString() {
		return name;
	}

	/**
	 * Returns null instead of a Link whose organization ended up null, whether that organization
	 * was passed in or looked up.
	 */
	@Nullable
	public static Link fromJson(JSONObject jLink, Organization org) {
		Link result = new Link(jLink, org);
		if (result.organization == null)
			result = null;
		return result;
	}
}
