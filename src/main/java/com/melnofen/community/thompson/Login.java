package com.melnofen.community.thompson;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logs the user in with a username and password, or with Google where the organization offers it.
 * Started by the launcher, ChooseDistrict and the home screen; on success it broadcasts
 * BROADCAST_LOG_IN and opens the home screen.
 * <p>
 * Login response (LOGIN and LOGIN_GOOGLE) fields read here: token (the auth token; a login without
 * it is refused), loginID, loginOrganizationID, permissions (object), schoolInfo (the SCHOOL_INFO
 * fields), account (the user's own account); a refusal carries error: [{msg}].
 */
public class Login extends PLActivity implements View.OnClickListener {

    private static final int REQUEST_GOOGLE_ACCOUNT = 1;
    private static final int REQUEST_GOOGLE_WEB_LOGIN = 2;

    /**
     * The result code GoogleAccountChooser returns for its "Other" row.
     */
    private static final int RESULT_GOOGLE_OTHER_ACCOUNT = 1;

    private EditText usernameField;
    private EditText passwordField;
    private ProgressDialog progressDialog;

    /**
     * The live login screen, which a login finishing in the background reports to; null while
     * there is none.
     */
    private static Login current;

    /**
     * A login outcome that arrived while no login screen was live, for the recreated one.
     */
    private static Runnable pendingOutcome;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Login";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        usernameField = (EditText) findViewById(R.id.login_username);
        passwordField = (EditText) findViewById(R.id.login_password);

        // The help text, forgot-password link, EULA and Google button are each turned on by the
        // organization settings (SCHOOL_INFO, stored by Data.processOrgAnonInfo).
        String helpText = SettingsManager.getString(SettingsManager.Setting.LoginHelpText, "");
        if (PLUtil.validateString(helpText)) {
            TextView helpView = (TextView) findViewById(R.id.login_help_text);
            helpView.setText(helpText);
            helpView.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.login_button).setOnClickListener(this);

        View google = findViewById(R.id.login_google);
        google.setOnClickListener(this);
        // Google login and the EULA default to hidden, and the forgot-password link to shown.
        google.setVisibility(SettingsManager.getBoolean(SettingsManager.Setting.GoogleLogin, false) ? View.VISIBLE : View.GONE);

        View forgotPassword = findViewById(R.id.login_forgot_password);
        forgotPassword.setOnClickListener(this);
        forgotPassword.setVisibility(SettingsManager.getBoolean(SettingsManager.Setting.ShowForgotPassword, true) ? View.VISIBLE : View.GONE);

        View eula = findViewById(R.id.login_eula);
        eula.setOnClickListener(this);
        eula.setVisibility(SettingsManager.getBoolean(SettingsManager.Setting.HasEula, false) ? View.VISIBLE : View.GONE);

        current = this;
        // A pending outcome is always taken, but it runs only when the screen is recreated from
        // saved state, such as after rotation. On a fresh start it is dropped.
        if (pendingOutcome != null) {
            Runnable outcome = pendingOutcome;
            pendingOutcome = null;
            if (savedInstanceState != null) {
                outcome.run();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // This is cleared only if it is still this screen, since a recreated screen may already
        // have set itself.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                logIn();
                break;
            case R.id.login_google:
                PLUtil.analyticsTrackEvent(this, "Google login");
                startActivityForResult(new Intent(this, GoogleAccountChooser.class), REQUEST_GOOGLE_ACCOUNT);
                break;
            case R.id.login_forgot_password:
                openDistrictPage("/forgot-password", getString(R.string.login_forgot_password));
                break;
            case R.id.login_eula:
                openDistrictPage("/eula", getString(R.string.login_eula));
                break;
        }
    }

    /**
     * Opens a page of the district's web site in the in-app viewer.
     */
    private void openDistrictPage(String path, String title) {
        try {
            Intent i = new Intent(this, CustomLink.class);
            i.putExtra("url", Api.buildRequestURL(path, null, true).toString());
            i.putExtra("title", title);
            startActivity(i);
        } catch (MalformedURLException e) {
            PLLog.printStackTrace(e);
        }
    }

    private void logIn() {
        // The username is trimmed but the password is not, so spaces in a password count.
        final String username = usernameField.getText().toString().trim();
        final String password = passwordField.getText().toString();

        // Both fields are required before any request is sent.
        if (!PLUtil.validateString(username) || !PLUtil.validateString(password)) {
            showLoginError(getString(R.string.login_enter_username_password));
            return;
        }

        // The dialog is dismissed by completeLogin's UI step.
        showProgress();
        PLUtil.execute(new Runnable() {
            @Override
            public void run() {
                VolleyFuture<JSONObject> future = new VolleyFuture<>();
                Api.UserGet(username, password, future);
                // This blocks until the answer arrives, hence the background thread.
                awaitLogin(future, username);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_GOOGLE_ACCOUNT) {
            if (resultCode == RESULT_OK && data != null) {
                // A Google account on the device: its access token is asked of the account manager.
                final Account account = data.getParcelableExtra("account");
                showProgress();
                PLUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        String accessToken = null;
                        try {
                            // getResult blocks, so this runs off the main thread. Any failure
                            // leaves the token null.
                            accessToken = AccountManager.get(Login.this)
                                    .getAuthToken(account, "oauth2:" + Constants.OAUTH2_SCOPE, null, Login.this, null, null)
                                    .getResult().getString(AccountManager.KEY_AUTHTOKEN);
                        } catch (Exception e) {
                            PLLog.printStackTrace(e);
                        }
                        // The account name serves as the login ID when the response has none.
                        googleLogin(accessToken, account.name);
                    }
                });
            } else if (resultCode == RESULT_GOOGLE_OTHER_ACCOUNT) {
                // "Other": sign in on Google's page, which hands back an authorization code.
                startActivityForResult(new Intent(this, GoogleLoginWebView.class), REQUEST_GOOGLE_WEB_LOGIN);
            }
        } else if (requestCode == REQUEST_GOOGLE_WEB_LOGIN && resultCode == RESULT_OK && data != null) {
            final String authCode = data.getStringExtra("auth_code");
            showProgress();
            PLUtil.execute(new Runnable() {
                @Override
                public void run() {
                    String accessToken = null;
                    try {
                        VolleyFuture<JSONObject> future = new VolleyFuture<>();
                        Api.GoogleTokenExchange(authCode, future);
                        // The token is null when the answer lacks access_token.
                        accessToken = future.get().optString("access_token", null);
                    } catch (InterruptedException | ExecutionException e) {
                        PLLog.printStackTrace(e);
                    }
                    // The web sign-in has no account name, so the login ID comes from the
                    // response.
                    googleLogin(accessToken, "");
                }
            });
        }
    }

    /**
     * Runs in the background: logs in to the district with a Google access token.
     */
    private void googleLogin(String accessToken, String accountName) {
        if (!PLUtil.validateString(accessToken)) {
            // Without a token the attempt fails with the general message, and the progress dialog
            // is still dismissed.
            completeLogin(null, null, accountName);
            return;
        }
        // The Google token is stored before the district login. clearLogin deletes it on log out.
        SettingsManager.setString(SettingsManager.Setting.GoogleToken, accessToken);
        VolleyFuture<JSONObject> future = new VolleyFuture<>();
        Api.GoogleLogin(accessToken, future);
        awaitLogin(future, accountName);
    }

    /**
     * Runs in the background: waits for a login request's answer and completes the login with it,
     * or with the server's message when it was refused.
     */
    private void awaitLogin(VolleyFuture<JSONObject> future, String loginID) {
        JSONObject response = null;
        String message = null;
        try {
            response = future.get();
        } catch (InterruptedException e) {
            PLLog.printStackTrace(e);
        } catch (ExecutionException e) {
            // The cause is the VolleyError whose body may hold the server's message.
            message = serverMessage(e.getCause());
        }
        completeLogin(response, message, loginID);
    }

    /**
     * Runs in the background. A response carrying a token is stored as the login; otherwise the
     * server's message (or a general one) is shown.
     */
    private void completeLogin(JSONObject response, String message, String loginID) {
        // Even a successful answer may carry an error array. Its messages become the refusal.
        if (response != null && message == null) {
            message = errorMessage(response);
        }

        // Success needs a response, no error message and a non-empty token. A successful answer
        // that carries an error array is refused.
        final boolean success = response != null && !PLUtil.validateString(message)
                && PLUtil.validateString(response.optString("token"));

        if (success) {
            // The login is stored on the background thread before the UI step, so the home screen
            // it opens sees the user logged in.
            storeLogin(response, loginID);
        }

        final String shownMessage = message;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // current is read on the UI thread, where onCreate and onDestroy change it.
                Login login = current;
                if (login == null) {
                    // The same runnable is kept and later run by the recreated screen.
                    pendingOutcome = this;
                    return;
                }
                login.hideProgress();
                if (success) {
                    PLUtil.analyticsTrackEvent(login, "Logged in");
                    PLUtil.sendBroadcast(Constants.BROADCAST_LOG_IN);

                    Intent i = new Intent(login, HomeScreen.class);
                    // A home screen already open (logged out) is replaced by a fresh one.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    login.startActivity(i);
                    login.finish();
                } else {
                    login.showLoginError(PLUtil.validateString(shownMessage) ? shownMessage : login.getString(R.string.login_failed));
                }
            }
        });
    }

    /**
     * Stores what the login response carries: the auth token, the login organization, the
     * permissions, the organization settings and the user's own account.
     */
    private static void storeLogin(JSONObject response, String loginID) {
        SettingsManager.setString(SettingsManager.Setting.AuthToken, response.optString("token"));
        // The typed username or the account name is used when the response has no loginID.
        SettingsManager.setString(SettingsManager.Setting.LoginID, response.optString("loginID", loginID));
        // A missing organization ID stores 0.
        SettingsManager.setInteger(SettingsManager.Setting.LoginOrganization, response.optInt("loginOrganizationID"));

        JSONObject permissions = response.optJSONObject("permissions");
        if (permissions != null) {
            SettingsManager.setJsonObject(SettingsManager.Setting.Permissions, permissions);
        } else {
            // A login without permissions removes those of an earlier login.
            SettingsManager.delete(SettingsManager.Setting.Permissions);
        }

        Data.processOrgAnonInfo(response.optJSONObject("schoolInfo"));

        JSONObject account = response.optJSONObject("account");
        if (account != null) {
            // The account ID is stored first, so saving the account also stores the settings that
            // belong to the signed-in user's own account (my organizations, valid locations).
            SettingsManager.setInteger(SettingsManager.Setting.MyAccountID, account.optInt("id"));
            net.dorrilin.common.model.Account.saveAccount(account);
        }

        // The next home info request asks again for the logged-in user's organization data.
        SettingsManager.delete(SettingsManager.Setting.RequestedHomeInfoAfterLoggingIn);

        // The anonymous alert triggers are replaced by ones for the login organization, and the
        // device token is tied to this user.
        SettingsManager.setBoolean(SettingsManager.Setting.AlertTriggersNeedUpdating, true);
        // Registration follows the stored token, so it is made for this user.
        Api.GcmTokenRegister();
    }

    /**
     * The server's messages in an "error" array of {msg} objects, one per line; null when there
     * are none.
     */
    private static String errorMessage(JSONObject json) {
        JSONArray errors = json.optJSONArray("error");
        if (errors == null) {
            return null;
        }
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < errors.length(); i++) {
            JSONObject error = errors.optJSONObject(i);
            // Entries without a msg are skipped. For example, [{"msg":"A"},{},{"msg":"B"}] gives
            // "A\nB".
            if (error != null && PLUtil.validateString(error.optString("msg"))) {
                messages.add(error.optString("msg"));
            }
        }
        return messages.isEmpty() ? null : android.text.TextUtils.join("\n", messages);
    }

    /**
     * The message in the body of a refused request, when the body is JSON that has one.
     */
    private static String serverMessage(Throwable error) {
        if (error instanceof VolleyError && ((VolleyError) error).networkResponse != null
                && ((VolleyError) error).networkResponse.data != null) {
            try {
                // A body that is not JSON is logged and gives null, so the general message is
                // shown.
                return errorMessage(new JSONObject(new String(((VolleyError) error).networkResponse.data, "UTF-8")));
            } catch (Exception e) {
                PLLog.printStackTrace(e);
            }
        }
        return null;
    }

    private void showLoginError(String message) {
        PLUtil.getAlertDialogBuilder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setNeutralButton(R.string.ok, null)
                .show();
    }

    private void showProgress() {
        // Any earlier dialog is closed first, so only one is ever shown.
        hideProgress();
        // The dialog is indeterminate and cannot be cancelled, so the user waits for the answer.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true, false);
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
