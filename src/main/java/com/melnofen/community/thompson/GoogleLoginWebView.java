/*
 * Runs Google's OAuth 2.0 authorization page in a WebView to obtain an authorization code.
 * onResume builds the request URL from the client id, an out-of-band redirect and the profile and
 * email scopes, and loads it only on first display. After each page load the WebView client checks
 * the page title. Once the title contains "code=", the text after the last "=" is returned as
 * "auth_code" with RESULT_OK and the activity finishes. The refresh menu item shows a progress
 * view while a page loads.
 */
package com.melnofen.community.thompson;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.dorrilin.common.PLActivity;

public class GoogleLoginWebView extends PLActivity
{
    private WebView browser;
    private MenuItem refresh;

    @Override
    protected String getAnalyticsViewTitle()
    {
        return "Login - Google";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        browser = new WebView(this);
        // JavaScript is enabled so the sign-in pages can run.
        browser.getSettings().setJavaScriptEnabled(true);
        browser.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // The menu may not exist yet when the first page starts loading, so the refresh
                // item is null-checked.
                if (refresh != null)
                {
                    refresh.setActionView(R.layout.abs_refresh);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                if (refresh != null)
                {
                    refresh.setActionView(null);
                }

                // The out-of-band redirect shows the result in the page title. For example, a
                // title ending in "code=abc" yields "abc" via the substring after the last "=".
                if (browser.getTitle().contains("code="))
                {
                    Intent i = new Intent();
                    i.putExtra("auth_code", PLUtil.substringAfterLast(browser.getTitle(), "="));
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        });

        setContentView(browser);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        refresh = menu.add(0, R.id.ab_refresh, 0, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
        refresh.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Positional placeholders take the client id, redirect URI and space-separated scopes, in that
     * order.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private final String QUERY_STRING = "auth?response_type=code&client_id=%1$s&redirect_uri=%2$s&scope=%3$s";

    @Override
    protected void onResume()
    {
        super.onResume();

        String url = "https://accounts.google.com/o/oauth2/";
        url += String.format(QUERY_STRING, Constants.GOOGLE_CLIENT_ID, "urn:ietf:wg:oauth:2.0:oob", "https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email");

        // The cache is cleared and the page loaded only when nothing has been loaded yet, so
        // sign-in progress is kept across pauses.
        if (browser.getUrl() == null)
        {
            browser.clearCache(true);
            browser.loadUrl(url);
        }
    }
}
