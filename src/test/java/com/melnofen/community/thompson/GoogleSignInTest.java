/*
 * Robolectric tests of Google sign-in from the Login screen, with a fresh install before each
 * test. The web flow follows the intents Login starts for results, and hands each result back with
 * receiveResult. Because the WebView draws nothing, showPage pushes each fetched page's title and
 * reports the page as finished. The device-account test registers an account and its OAuth token
 * in the shadow AccountManager before Login starts. The remaining tests return codes straight to
 * Login to check the error messages, and check that the Google button is hidden for a district
 * that does not offer it.
 */
package com.melnofen.community.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import net.dorrilin.common.SettingsManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;

/** Google sign-in from the Login screen, against the Google and district stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoogleSignInTest {
    @BeforeClass
    public static void server() {
        StandIn.ensureRunning();
    }

    @Before
    public void fresh() {
        // Only the app is reset here; the server is never reset between these tests.
        Robo.freshInstall();
    }

    @Test
    public void otherAccountSignsInOnGooglesPageAndLogsIn() throws Exception {
        Robo.chooseDistrict("alpha.qa.example");
        Login login = Robo.start(Login.class, new Intent());
        View google = login.findViewById(R.id.login_google);
        assertEquals(View.VISIBLE, google.getVisibility());
        Robo.screenshot(login, "login-google");

        google.performClick();
        // The chooser intent is taken off both started lists, so a later call returns the next
        // one.
        ShadowActivity.IntentForResult chooserCall = startedForResult(login);
        GoogleAccountChooser chooser = Robo.follow(chooserCall.intent);
        RecyclerView list = (RecyclerView) chooser.findViewById(android.R.id.list);
        Robo.screenshot(chooser, "google-account-chooser");
        // The last row of the chooser is "Other".
        Robo.tapRow(list, list.getAdapter().getItemCount() - 1); // Other
        assertTrue(chooser.isFinishing());
        // Robolectric does not route results between activities, so the chooser's result code and
        // intent are passed to Login by hand.
        shadowOf(login).receiveResult(chooserCall.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        ShadowActivity.IntentForResult webCall = startedForResult(login);
        GoogleLoginWebView web = Robo.follow(webCall.intent);
        // The screen's only content is the WebView, the first child of the content view.
        WebView browser = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(browser).getLastLoadedUrl();
        // Robolectric's WebView renders nothing: the test fetches each page the user sees from the
        // stand-in and reports it finished with that page's title.
        showPage(browser, url, get(url, null));
        assertFalse(web.isFinishing());
        // Posting the form with the credentials (%40 encodes '@') returns the page that makes the
        // screen finish with its result.
        showPage(browser, url, get(url, "email=karen.miller%40gmail.example&password=google-pass"));
        assertTrue(web.isFinishing());
        shadowOf(login).receiveResult(webCall.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());

        assertEquals(HomeScreen.class.getName(), Robo.nextStarted(login).getComponent().getClassName());
        assertTrue(PLUtil.isLoggedIn());
        // The Google account signs in as the district user "kmiller".
        assertEquals("kmiller", SettingsManager.getString(SettingsManager.Setting.LoginID, ""));
    }

    @Test
    public void deviceAccountLogsInWithItsToken() throws Exception {
        Robo.chooseDistrict("alpha.qa.example");
        // The device's Google account, and the token Google's account service gives the app for it.
        Account karen = new Account("karen.miller@gmail.example", "com.google");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(karen);
        // The token is got by posting an authorization code to the token URL, so the test uses the
        // same access token the server accepts.
        String token = new JSONObject(get("https://accounts.google.com/o/oauth2/token", "grant_type=authorization_code&code=4/standin-karen"
                + "&client_id=device&client_secret=device&redirect_uri=device")).getString("access_token");
        // The token type is "oauth2:" plus the app's scope, so the app's request for that type
        // finds this token.
        accounts.setAuthToken(karen, "oauth2:" + Constants.OAUTH2_SCOPE, token);

        Login login = Robo.start(Login.class, new Intent());
        login.findViewById(R.id.login_google).performClick();
        ShadowActivity.IntentForResult chooserCall = startedForResult(login);
        GoogleAccountChooser chooser = Robo.follow(chooserCall.intent);
        // Row 0 is the account that was just added to the device.
        Robo.tapRow((RecyclerView) chooser.findViewById(android.R.id.list), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        shadowOf(login).receiveResult(chooserCall.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        assertEquals(HomeScreen.class.getName(), Robo.nextStarted(login).getComponent().getClassName());
        assertEquals("kmiller", SettingsManager.getString(SettingsManager.Setting.LoginID, ""));
    }

    @Test
    public void refusedCodesAndUnlinkedAccountsDoNotLogIn() {
        Robo.chooseDistrict("alpha.qa.example");
        Login login = Robo.start(Login.class, new Intent());

        // A code the server refuses produces the app's own login_failed text.
        returnCode(login, "4/not-a-code");
        Robo.waitUntil("the error", () -> login.getString(R.string.login_failed).equals(message()));
        returnCode(login, "4/standin-stranger");
        // String.valueOf turns a null message into "null", so the check keeps failing until a
        // dialog with the email appears.
        Robo.waitUntil("the server's message", () -> String.valueOf(message()).contains("stranger@gmail.example"));
        assertFalse(PLUtil.isLoggedIn());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void googleIsOfferedOnlyWhereTheDistrictSaysSo() {
        Login login = Robo.follow(Robo.chooseDistrict("bravo.qa.example"));
        // Bravo's district does not enable Google, so the button is GONE rather than just
        // disabled.
        assertEquals(View.GONE, login.findViewById(R.id.login_google).getVisibility());
    }

    /** Taps the Google button, picks "Other" and has Google's page return the code. */
    private static void returnCode(Login login, String code) {
        login.findViewById(R.id.login_google).performClick();
        Intent chooser = startedForResult(login).intent;
        // The chooser is answered with result code 1 and no data, then the web step returns
        // RESULT_OK with an "auth_code" extra.
        shadowOf(login).receiveResult(chooser, 1, null);
        Intent web = startedForResult(login).intent;
        shadowOf(login).receiveResult(web, Activity.RESULT_OK, new Intent().putExtra("auth_code", code));
    }

    /** The message of the latest dialog other than the progress one. */
    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog is an AlertDialog, so it is filtered out; null means there is no other
        // dialog yet.
        return d == null || d instanceof ProgressDialog ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** The next activity started for a result (also taken off the list of started activities). */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity) {
        // Login's startActivityForResult shows up on the plain started list too, so that entry is
        // dropped before the for-result one is read.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void showPage(WebView browser, String url, String html) {
        // With DOTALL, the regex replaces the whole page with the text between the title tags; a
        // page without a title passes through unchanged.
        shadowOf(browser).pushEntryToHistory(html.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
        // Calling onPageFinished on the screen's own client makes it handle the page the way it
        // would after a real load.
        shadowOf(browser).getWebViewClient().onPageFinished(browser, url);
    }

    /** The page at the URL, or the answer to posting the form to it. */
    private static String get(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            // setDoOutput makes HttpURLConnection send a POST, carrying the form as the
            // url-encoded body.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter makes the whole body a single token; an empty body makes next()
            // throw, and an HTTP error makes getInputStream throw.
            return s.useDelimiter("\\A").next();
        }
    }
}
