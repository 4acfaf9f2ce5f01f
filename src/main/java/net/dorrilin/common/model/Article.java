/*
 * Maps a feed entry from server JSON onto the FeedEntry table and links it to its Feed.
 * updateFromJson fills every field, reformats inline images and parses the two dates with a
 * fallback format. It then resolves the feed from the argument, the database, the feed JSON or a
 * placeholder, in that order. getShareLink builds a public link from the feed's type, URL and eID,
 * and compareTo orders entries newest first.
 */
package net.dorrilin.common.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

@DatabaseTable(tableName = "FeedEntry")
public class Article implements PLFilter.PLFilterable, Comparable<Article> {

    @DatabaseField(id = true, columnName = "_id")
    private int id;

    @DatabaseField
    private String title;

    @DatabaseField
    private String author;

    @DatabaseField
    private String summary;

    @DatabaseField
    private String link;

    @DatabaseField(columnName = "imgUrl")
    private String imageURL;

    @DatabaseField
    private String thumbnailURL;

    /**
     * Stored in the postedDate column; compareTo sorts on this field.
     */
    @DatabaseField(dataType = DataType.DATE_TIME, columnName = "postedDate")
    private DateTime posted;

    @DatabaseField(dataType = DataType.DATE_TIME, columnName = "modifiedDate")
    private DateTime modified;

    @DatabaseField
    private String videoURL;

    /**
     * Id of the post on its source network, which getShareLink uses to build links.
     */
    @DatabaseField
    private String eID;

    /**
     * Only the feed id is stored in this table; foreignAutoRefresh loads the rest of the Feed when
     * an article is read from the database.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "feedID")
    private Feed feed;

    @Override
    public String toString() {
        return String.format("<FeedEntry:%s>", id);
    }

    public static Article fromJSON(@NonNull JSONObject jArticle) {
        // The cast to Feed picks the overload that looks the feed up, rather than the one that
        // builds it from JSON.
        return fromJSON(jArticle, (Feed)null);
    }

    // Uses the given feed instead of looking it up
    public static Article fromJSON(@NonNull JSONObject jArticle, @Nullable Feed feed) {
        Article article = new Article();
        updateFromJson(article, jArticle, null, feed);
        return article;
    }

    // Creates the feed from jFeed if it isn't stored yet
    public static Article fromJSON(@NonNull JSONObject jArticle, @Nullable JSONObject jFeed) {
        Article article = new Article();
        updateFromJson(article, jArticle, jFeed, null);
        return article;
    }

    public static void updateFromJson(@NonNull Article article, @NonNull JSONObject jArticle) {
        updateFromJson(article, jArticle, null, null);
    }

    public static void updateFromJson(@NonNull Article article, @NonNull JSONObject jArticle, @Nullable JSONObject jFeed, @Nullable Feed feed) {
        // The JSON key is feedEntryID, and a missing key gives an id of 0.
        article.id = jArticle.optInt("feedEntryID");
        article.title = jArticle.optString("title");
        article.author = jArticle.optString("author");
        String summary = jArticle.optString("summary");
        if (summary != null) {
            // Keep inline images within the view width
            summary = summary.replace("<img", "<img style=\"max-width:100%\"");
            article.summary = summary;
        }
        article.link = jArticle.optString("link");
        article.thumbnailURL = jArticle.optString("imgThumbnailUrl");
        article.imageURL = jArticle.optString("imgUrl");
        article.videoURL = jArticle.optString("videoUrl");

        article.eID = jArticle.optString("eID");

        // Fall back to the explicit format if the default parse fails
        try {
            // If either date fails the default parse, both dates are parsed again with the
            // explicit pattern in UTC.
            article.posted = DateUtil.parseDateTime(jArticle.optString("dateTime"));
            article.modified = DateUtil.parseDateTime(jArticle.optString("lastModified"));
        } catch (IllegalArgumentException e) {
            article.posted = DateUtil.parseDateTime(jArticle.optString("dateTime"), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);

            article.modified = DateUtil.parseDateTime(jArticle.optString("lastModified"), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);
        }

        // Get or create the feed
        if (feed != null) {
            article.feed = feed;
        } else {
            // Looks up a stored Feed by the entry's feedID.
            Feed articleFeed = DatabaseUtil.queryForId(Feed.class, jArticle.optInt("feedID"));
            article.feed = articleFeed;
            if (articleFeed == null) {
                if (jFeed != null) {
                    Feed feedFromJson = Feed.fromJSON(jFeed);
                    article.feed = feedFromJson;
                    if (feedFromJson != null) {
                        // Stored so that later articles with the same feedID find this feed in the
                        // database.
                        DatabaseUtil.create(feedFromJson);
                    }
                } else {
                    // Placeholder that carries only the id, so the feedID column is still written.
                    article.feed = new Feed();
                    article.feed.setId(jArticle.optInt("feedID"));
                }
            }
        }
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String geteID() {
        return eID;
    }

    public void seteID(String eID) {
        this.eID = eID;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public DateTime getModified() {
        return modified;
    }

    public void setModified(DateTime modified) {
        this.modified = modified;
    }

    public DateTime getPosted() {
        return posted;
    }

    public void setPosted(DateTime posted) {
        this.posted = posted;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVideoURL() {
        return videoURL;
    }


    @Override
    public String getFilterString() {
        // Filtering matches on the title only.
        return title;
    }

    // Builds a link to the post itself, based on the feed type
    public String getShareLink() {
        // The link stays empty when there is no feed, the type is not one of the four handled, or
        // the Twitter branch throws.
        String l = "";
        if (getFeed() != null) {
            String type = getFeed().getType();
            if ("RSS".equalsIgnoreCase(type)) {
                l = link;

            } else if ("TWITTER".equalsIgnoreCase(type)) {
                try {
                    String streamID;
                    Pattern p = Pattern.compile("^.*?id=(.*?)$");
                    Matcher m = p.matcher(getFeed().getUrl());
                    if (m.find()) {
                        streamID = m.group(1);
                        l = String.format("https://twitter.com/" + streamID + "/status/" + eID);
                    } else {
                        // Without an id= part, the feed URL itself is taken as the account page.
                        l = String.format(getFeed().getUrl() + "/status/" + eID);
                    }
                } catch (Exception e) {
                    PLLog.printStackTrace(e);
                }
            } else if ("FACEBOOK".equalsIgnoreCase(type)) {
                if (eID.contains("_")) {
                    String[] parts = eID.split("_");
                    l = "http://facebook.com/" + parts[0] + "/posts/" + parts[1];
                } else {
                    l = link;
                }
            } else if ("YOUTUBE".equalsIgnoreCase(type)) {
                l = "http://www.youtube.com/watch?v=" + eID;
            }
        }
        return l;
    }

    // POSTED COMPARISON
    @Override
    public int compareTo(@NonNull Article article) {
        // Compares the other article's date to this one's, reversing the natural order, so sorting
        // puts the most recently posted article first.
        return article.posted.compareTo(posted);
    }
}
