/*
 * Adds app-specific values to the shared common constants. These cover Google OAuth2 settings,
 * mash IDs, value codes, broadcast action names, calendar type and view codes, and sport codes.
 * The Google key, client ID and secret are read from string resources through the application
 * context when the class is first loaded, so that context must exist by then.
 */
package com.melnofen.community.thompson;

import net.dorrilin.common.PLApplication;

public class Constants extends net.dorrilin.common.Constants {

    //Google API info.
    public static final String GOOGLE_API_KEY      = PLApplication.getContext().getString(R.string.google_api_key);
    public static final String GOOGLE_CLIENT_ID = PLApplication.getContext().getResources().getString(R.string.google_client_id);
    public static final String GOOGLE_CLIENT_SECRET = PLApplication.getContext().getResources().getString(R.string.google_client_secret);
    public static final String OAUTH2_ENDPOINT = "https://accounts.google.com/o/oauth2/";
    /**
     * This is the standard OAuth2 out-of-band redirect for installed apps: the authorization code
     * is shown to the user instead of being sent to a web address.
     */
    public static final String OAUTH2_REDIRECT = "urn:ietf:wg:oauth:2.0:oob";
    /**
     * Two space-separated scopes, requesting the user's profile and email address.
     */
    public static final String OAUTH2_SCOPE = "https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";

    public static final int MASH_ID_NEWS = 1;
    public static final int MASH_ID_SPORTS = 2;
    public static final int MASH_ID_SUPER = 3;

    public static final int VALUE_ORG = 10;
    public static final int VALUE_HEADER = 11;

    /**
     * Each action name is equal to its constant's name.
     */
    public static final String BROADCAST_NEWS_CHANGED = "BROADCAST_NEWS_CHANGED";
    public static final String BROADCAST_SPORTS_CHANGED = "BROADCAST_SPORTS_CHANGED";
    public static final String BROADCAST_FLYER_CHANGED = "BROADCAST_FLYER_CHANGED";
    public static final String BROADCAST_CALENDAR_CHANGED = "BROADCAST_CALENDAR_CHANGED";
    public static final String BROADCAST_MARKETPLACE_CHANGED = "BROADCAST_MARKETPLACE_CHANGED";
    public static final String BROADCAST_MEDIA_CHANGED = "BROADCAST_MEDIA_CHANGED";
    public static final String BROADCAST_INBOX_CHANGED = "BROADCAST_INBOX_CHANGED";



    /**
     * CALENDAR_NATIVE and CALENDAR_WEB are the values of the Cal "type" column that
     * CommunityDataUtil filters on when it prunes calendars.
     */
    public static final String CALENDAR_NATIVE = "NATIVE";
    public static final String CALENDAR_NATIVE_LIST = "LIST";
    public static final String CALENDAR_NATIVE_MONTH = "MONTH";
    public static final String CALENDAR_WEB = "WEB";

    public static final String SPORT_SCORES = "SPORTSCORE";
    public static final String SPORT_SITES = "SPORTWEBSITE";

}
