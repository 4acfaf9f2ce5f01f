/*
 * Feed is an ORMLite row for a social or web feed tied to an Organization, usable in filtered
 * lists and as BasicInfo. The one-argument fromJSON looks up the organization named by
 * organizationID in the database and delegates to the two-argument form. That form returns null
 * when no organization is given, so a feed whose organization is not yet stored is dropped.
 * getTypeImageResource maps a type string to a small drawable.
 */
package net.dorrilin.common.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.R;

import org.jetbrains.annotations.Contract;
import org.json.JSONObject;

@DatabaseTable(tableName = "Feed")
public class Feed implements PLFilter.PLFilterable, BasicInfo {

    @DatabaseField(columnName = "_id", id = true)
    private int id;
    @DatabaseField
    private String name;
    /**
     * Only the organizationID column is stored; foreignAutoRefresh loads the full Organization
     * when the feed is read.
     */
    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;
    @DatabaseField
    private String url;
    @DatabaseField
    private String type;
    /**
     * Boxed type, but fromJSON fills it through optInt, so it is 0 rather than null when the key
     * is missing.
     */
    @DatabaseField
    private Integer mashID;

    @Override
    public String toString() {
        return String.format("<Feed:%s>", id);
    }

    @Nullable
    public static Feed fromJSON(@NonNull JSONObject jFeed) {
        // When no Organization row has that ID, queryForId gives null and so does this method.
        return fromJSON(jFeed, DatabaseUtil.queryForId(Organization.class, jFeed.optInt("organizationID")));
    }

    /**
     * The match is exact and case-sensitive: "twitter" falls to the generic parent-link drawable.
     * A null feedType throws in the switch.
     */
    @Contract(pure = true)
    public static int getTypeImageResource(String feedType) {
        int imageResource;
        switch (feedType) {
            case "TWITTER":
                imageResource =  R.drawable.ic_twitter_small;
                break;
            case "FACEBOOK":
                imageResource =  R.drawable.ic_facebook_small;
                break;
            case "YOUTUBE":
                imageResource =  R.drawable.ic_youtube_small;
                break;
            case "INSTAGRAM":
                imageResource =  R.drawable.ic_instagram_small;
                break;
            case "FLICKR":
                imageResource =  R.drawable.ic_flickr_small;
                break;
            case "RSS":
                imageResource =  R.drawable.ic_rss_small;
                break;
            default:
                imageResource =  R.drawable.ic_parentlink_small;
                break;
        }
        return imageResource;
    }

    /**
     * A null organization yields null. Otherwise a new Feed is built with id taken from "feedID";
     * missing keys become 0 or "".
     */
    @Contract("_, null -> null; _, !null -> !null")
    public static Feed fromJSON(@NonNull JSONObject jFeed, @Nullable Organization o) {
        Feed f;
        if (o == null) {
            f = null;
        } else {
            f = new Feed();
            f.id = jFeed.optInt("feedID");
            f.name = jFeed.optString("name");
            f.url = jFeed.optString("url");
            f.mashID = jFeed.optInt("mashID");
            f.type = jFeed.optString("type");
            f.organization = o;
        }
        return f;
    }

    /**
     * List filtering matches on the feed name.
     */
    @Override
    public String getFilterString() {
        return name;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getMashID() {
        return mashID;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
