package com.melnofen.community.thompson;

import android.net.Uri;
import android.support.annotation.DrawableRes;

/**
 * Marketplace items in the community stream: their source logo, their image placeholder, and the
 * sign-on form of an item's URL.
 */
public class Marketplace {

    @DrawableRes
    public static int logoImage() {
        return R.drawable.marketplace_logo;
    }

    @DrawableRes
    public static int defaultImage() {
        return R.drawable.marketplace_default;
    }

    /**
     * A logged-in user's login ID is added to the item URL so the marketplace can sign them on;
     * otherwise the URL is returned as it is.
     */
    public static String ssoUrl(String itemUrl) {
        // When the URL fails PLUtil.validateString or no one is logged in, it is returned
        // unchanged, because there is no login ID to add.
        if (!PLUtil.validateString(itemUrl) || !PLUtil.isLoggedIn()) {
            return itemUrl;
        }
        // Uri.Builder keeps any query parameters already in the URL and encodes the login ID as it
        // appends it.
        return Uri.parse(itemUrl).buildUpon()
                .appendQueryParameter("loginID", PLUtil.getLoginID())
                .build().toString();
    }
}
