/*
 * DistrictResource is an ORMLite row for a link shown in filterable lists, built from server JSON.
 * Its icon code drives which image URL and default drawable are chosen. fromJSON fills the fields
 * and attaches a stub Organization holding only an ID and name; the two-argument overload replaces
 * that stub with a supplied one. isA, isFolder, getImageUrl and getDefaultIcon dereference icon,
 * originalIcon or type directly, so those fields must be non-null, which fromJSON's optString
 * calls ensure.
 */
package net.dorrilin.common.model;

import android.support.annotation.DrawableRes;
import android.webkit.MimeTypeMap;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.json.JSONObject;

@DatabaseTable(tableName = "DistrictResource")
public class DistrictResource implements Serializable, PLFilter.PLFilterable {

    @DatabaseField(columnName = "_id", id = true)
    private int id;
    /**
     * Only the organizationID column is stored; foreignAutoRefresh loads the full Organization row
     * when this one is read.
     */
    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;
    @DatabaseField
    private String name;
    @DatabaseField
    private String url;
    @DatabaseField
    private String type;
    @DatabaseField
    private String icon;
    /**
     * Read from the "parentID" key; 0 when absent.
     */
    @DatabaseField
    private int parentLinkID;
    @DatabaseField
    private String thumbnail;
    @DatabaseField
    private String previewUrl;
    @DatabaseField
    private String iconUrl;
    @DatabaseField
    private String originalIcon;
    @DatabaseField
    private int order;

    @Override
    public String toString() {
        return String.format("<DistrictResource:%s>", id);
    }

    public static DistrictResource fromJSON(JSONObject jLink) {
        DistrictResource r = new DistrictResource();
        r.id = jLink.optInt("customLinkID");
        r.name = jLink.optString("name");
        r.url = jLink.optString("url");
        r.thumbnail = jLink.optString("thumbnail");
        r.parentLinkID = jLink.optInt("parentID");
        r.previewUrl = jLink.optString("previewUrl");
        r.iconUrl = jLink.optString("iconURL");
        r.originalIcon = jLink.optString("originalIconID");
        r.type = jLink.optString("type");
        // Sort position; 0 when the key is absent.
        r.order = jLink.optInt("order", 0);

        // setup icon; links to audio files always get the audio icon
        String extension = MimeTypeMap.getFileExtensionFromUrl(r.url);
        // For a url ending in "talk.mp3", the extension "mp3" maps to an audio MIME type, so icon
        // becomes "AUDIO" whatever iconID says; an unknown extension yields null and iconID is
        // used.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null && mimeType.startsWith("audio"))
            r.icon = "AUDIO";
        else r.icon = jLink.optString("iconID");
        // A stub that is never looked up in the database, so fields other than ID and name are
        // unset.
        r.organization = new Organization();
        r.organization.setId(jLink.optInt("orgID"));
        r.organization.setName(jLink.optString("orgName"));
        return r;
    }

    /**
     * The supplied organization, which may be null, replaces the stub.
     */
    public static DistrictResource fromJSON(JSONObject jLink, Organization organization) {
        DistrictResource r = fromJSON(jLink);
        r.organization = organization;
        return r;
    }

    /**
     * Primary-key lookup through DatabaseUtil.
     */
    public static DistrictResource withID(Integer resourceID) {
        return DatabaseUtil.queryForId(DistrictResource.class, resourceID);
    }

    /**
     * The parameter shadows the thumbnail field. A "WEB" icon uses previewUrl. A "CUSTOM" icon
     * uses the thumbnail field only when one is requested and PLUtil.validateString accepts it,
     * and otherwise uses iconUrl. Every other icon uses the thumbnail field. A null icon throws in
     * the switch.
     */
    public String getImageUrl(boolean thumbnail) {
        String previewUrl;
        switch (icon) {
            case "WEB":
                previewUrl = this.previewUrl;
                break;
            case "CUSTOM":
                previewUrl = thumbnail && PLUtil.validateString(this.thumbnail) ? this.thumbnail : iconUrl;
                break;
            default:
                previewUrl = this.thumbnail;
                break;
        }
        return previewUrl;
    }

    /**
     * Also checks originalIcon, so a link whose icon was replaced by "AUDIO" still matches its
     * server icon type.
     */
    public boolean isA(String type) {
        return icon.equals(type) || originalIcon.equals(type);
    }

    public boolean isFolder() {
        return type.equals("FOLDER");
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * The match ignores case: "pdf" and "audio" map to bundled drawables, and anything else gives
     * 0.
     */
    @DrawableRes
    public int getDefaultIcon() {
        String i = getIcon().toLowerCase();
        return "pdf".equals(i) ? R.drawable.resourceicon_pdf : "audio".equals(i) ? R.drawable.resourceicon_audio : 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getFilterString() {
        return name;
    }
}
