/*
 * Shows the app's settings as one recycler list of typed rows. onCreate picks which rows to show
 * from the login state, public-info and developer-mode flags, and whether the screen was opened
 * from the inbox. SettingsAdapter keeps a map from row id to row beside the list, so rows can be
 * found, inserted after, or removed by id as data arrives. Two background tasks fill the shared
 * fields: FetchLanguages fills `languages` and refreshes the translation row, and
 * FetchAlertTriggers fills `alertTriggers` and swaps the loading row for alert rows. Taps are
 * routed by row id; alert edits change the shared trigger JSONObjects in place, and UpdateTrigger
 * then saves and uploads them.
 */
package com.melnofen.community.thompson;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.UserDeliveryPreferences;
import net.dorrilin.common.util.Function;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends PLRecyclerViewActivity {

    /**
     * The market: URI opens the store app directly; PLAY_STORE_LINK is the web address that
     * rateThisApp falls back to when no activity handles the market scheme. Both are built from
     * the package name when the class is initialised.
     */
    private static final String MARKET_LINK = "market://details?id=" + PLApplication.getContext().getPackageName();
    private static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=" + PLApplication.getContext().getPackageName();

    /**
     * Kept only so onDestroy can cancel the task; it stays null when the user is not logged in,
     * because onCreate starts this task only for logged-in users.
     */
    private FetchAlertTriggers fetchTriggers;
    /**
     * Always created in onCreate, even from the inbox where there is no translation row to update.
     */
    private FetchLanguages fetchLanguages;
    /**
     * Alert triggers keyed by each trigger's "alertType" string. FetchAlertTriggers fills the map
     * on a background thread, and the main thread reads it afterwards. Toggles and threshold picks
     * change these JSONObjects in place, and UpdateTrigger serialises every value in the map, so
     * the map is the one copy of alert state on this screen.
     */
    private Map<String, JSONObject> alertTriggers = new HashMap<>();
    /**
     * Each entry is a map with "id" and "name" keys, in server order. changeLanguage relies on
     * this order: dialog item n maps to entry n - 1. An empty list means the languages are either
     * still loading or failed to load.
     */
    private List<Map> languages = new ArrayList<>();
    private SettingsAdapter adapter;
    /**
     * Share text for event notes, set in onCreate only when the screen was not opened from the
     * inbox; sendNotes sends it as the body.
     */
    private String notes;
    /**
     * Counts taps on the version row; versionTapped resets it to zero when the count reaches five.
     */
    private int versionTappedCount = 0;

    public void changeDistrict() {
        // Asks for confirmation first. On "yes" it logs the event, broadcasts
        // BROADCAST_CHANGE_DISTRICT and closes this screen; "no" just dismisses the dialog.
        PLUtil.getAlertDialogBuilder(this)
                .setTitle(R.string.are_you_sure)
                .setMessage(R.string.Are_you_sure_you_want_change_districts)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PLUtil.analyticsTrackEvent(Settings.this, "Change district");
                        PLUtil.sendBroadcast("BROADCAST_CHANGE_DISTRICT");
                        Settings.this.finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    public void changeLanguage() {
        // With no languages, a tap shows an error only when the translation row's detail is not
        // the loading text. So a tap while FetchLanguages is still fetching does nothing, and a
        // tap after a failed fetch shows the error. When the row is absent, getLanguageName
        // returns null and nothing is shown.
        if (languages.size() == 0) {
            CharSequence currentLanguageName = getLanguageName();
            if (currentLanguageName != null && !currentLanguageName.toString().equals(getString(R.string.loading))) {
                PLUtil.getAlertDialogBuilder(this)
                        .setMessage(R.string.error_occurred)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        } else {
            // The app's current locale gives both the label of the "Default" entry and the
            // language id that counts as "no explicit choice".
            final Locale curLocale = PLApplication.getContext().getResources().getConfiguration().locale;

            List<String> languageNames = new ArrayList<>();

            // The Default entry always sits at index 0, which shifts every server language by one.
            // With languages [A, B], tapping item 2 selects B, which is languages.get(1).
            languageNames.add(getString(R.string.Default) + " - " + curLocale.getDisplayLanguage(curLocale));
            for (Map map : languages) {
                languageNames.add((String) map.get("name"));
            }

            PLUtil.getAlertDialogBuilder(this)
                    .setTitle(getString(R.string.Select_language))
                    .setItems(languageNames.toArray(new String[languageNames.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // With no stored choice, the device language stands in as the old id.
                            // Example: device "en", nothing stored, user picks Default → old "en",
                            // new "en", so nothing is cleared.
                            String oldLanguageID = SettingsManager.getString(SettingsManager.Setting.SelectedLanguageID, "");
                            if (oldLanguageID == null || oldLanguageID.length() == 0) {
                                oldLanguageID = curLocale.getLanguage();
                            }

                            String newLanguageID;

                            // Picking Default deletes both stored keys rather than storing the
                            // device language. That way a later change of device locale is
                            // followed automatically.
                            if (item == 0) {
                                newLanguageID = curLocale.getLanguage();
                                SettingsManager.delete(SettingsManager.Setting.SelectedLanguageID);
                                SettingsManager.delete(SettingsManager.Setting.SelectedLanguageName);
                            } else {
                                Map selectedLanguage = languages.get(item - 1);
                                newLanguageID = (String) selectedLanguage.get("id");

                                SettingsManager.setString(SettingsManager.Setting.SelectedLanguageID, newLanguageID);
                                SettingsManager.setString(SettingsManager.Setting.SelectedLanguageName, (String) selectedLanguage.get("name"));
                            }

                            // Cached content is wiped and the screen closed only when the id
                            // actually changes. setLanguageName must run after the stored name was
                            // written or deleted above, because it reads SelectedLanguageName to
                            // update the row and to return the name that is logged.
                            if (!oldLanguageID.equals(newLanguageID)) {
                                String newLanguageName = setLanguageName();
                                PLUtil.analyticsTrackEvent(Settings.this, "Auto translate", newLanguageName);

                                // Clears the local database, the cached home screen file, the
                                // resource update times and the home-info request state. It also
                                // sets ReturnSelectedSources before broadcasting PL_LOCALE_CHANGE,
                                // so that content downloaded afterwards comes in the new language.
                                DatabaseUtil.clearDatabase();
                                PLApplication.getContext().deleteFile("home_screen.json");
                                PLUtil.clearUpdatedTimes();
                                SettingsManager.delete(SettingsManager.Setting.LastHomeInfoRequestDateTime);
                                SettingsManager.delete(SettingsManager.Setting.MarqueeEntryIDs);
                                SettingsManager.delete(SettingsManager.Setting.RequestedHomeInfoAfterLoggingIn);
                                SettingsManager.setBoolean(SettingsManager.Setting.ReturnSelectedSources, true);
                                PLUtil.sendBroadcast("PL_LOCALE_CHANGE");

                                Settings.this.finish();
                            }
                        }})
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create()
                    .show();
        }
    }

    /**
     * Inserts the alert rows directly below the alerts header, in a fixed order. Each
     * pre-incremented index puts the next row after the one before. Example: header at 0 gives
     * delivery preferences at 1, then Attendance at 2, and so on. It relies on the header that
     * onCreate adds for logged-in users, and it runs after FetchAlertTriggers has removed the
     * loading row.
     */
    public void displayAlertSettings() {
        boolean anyAlertsVisible = false;

        int index = adapter.indexOfId(R.id.heading_alerts);

        // The delivery preferences row needs both a login and the "editMyDeliveryPreferences"
        // permission; either one alone is not enough.
        if (PLUtil.isLoggedIn() && PLUtil.checkPermission("editMyDeliveryPreferences")) {
            anyAlertsVisible = true;
            adapter.add(++index, SettingRow.textRow(R.id.edit_delivery_preferences, getString(R.string.edit_delivery_preferences)));
        }

        JSONObject trigger = alertTriggers.get("Attendance");

        if (trigger != null) {
            anyAlertsVisible = true;
            // The checkbox starts from the trigger's "mobile" flag, which counts as false when
            // missing. toggleAlertUpdate later flips this same flag, which keeps the checkbox and
            // the trigger in step.
            adapter.add(++index, SettingRow.checkboxRow(R.id.alert_attendance, getString(R.string.Attendance), trigger.optBoolean("mobile")));
        }

        trigger = alertTriggers.get("MissingAssignment");

        if (trigger != null) {
            anyAlertsVisible = true;
            adapter.add(++index, SettingRow.checkboxRow(R.id.alert_missing_assignment, getString(R.string.Missing_Assignments), trigger.optBoolean("mobile")));
        }

        trigger = alertTriggers.get("ClassGradeDropped");

        if (trigger != null) {
            anyAlertsVisible = true;
            boolean enabled = trigger.optBoolean("mobile");

            adapter.add(++index, SettingRow.checkboxRow(R.id.alert_class_grade_dropped, getString(R.string.Class_grade_drop), enabled));
            if (enabled) {
                // The threshold row is added only while the alert is on, and it lands right after
                // its checkbox because the index was just advanced. toggleAlertUpdate adds or
                // removes the same row later.
                adapter.add(++index, getAlertThresholdRow("ClassGradeDropped"));
            }
        }

        trigger = alertTriggers.get("LowAssignmentScore");

        if (trigger != null) {
            anyAlertsVisible = true;
            boolean enabled = trigger.optBoolean("mobile");
            adapter.add(++index, SettingRow.checkboxRow(R.id.alert_low_score, getString(R.string.Low_score), enabled));
            if (enabled) {
                adapter.add(++index, getAlertThresholdRow("LowAssignmentScore"));
            }
        }

        trigger = alertTriggers.get("ClassGradeUpdate");

        if (trigger != null) {
            anyAlertsVisible = true;
            adapter.add(++index, SettingRow.checkboxRow(R.id.alert_class_grade_update, getString(R.string.Class_grade_update), trigger.optBoolean("mobile")));
        }

        trigger = alertTriggers.get("AssignmentUpdate");

        if (trigger != null) {
            anyAlertsVisible = true;
            adapter.add(++index, SettingRow.checkboxRow(R.id.alert_assignment_update, getString(R.string.Assignment_update), trigger.optBoolean("mobile")));
        }

        trigger = alertTriggers.get("CafeteriaBalance");

        if (trigger != null) {
            anyAlertsVisible = true;
            boolean enabled = trigger.optBoolean("mobile");
            adapter.add(++index, SettingRow.checkboxRow(R.id.alert_cafeteria_balance, getString(R.string.Cafeteria_balance), enabled));
            if(enabled) {
                adapter.add(++index, getAlertThresholdRow("CafeteriaBalance"));
            }
        }

        // If no trigger matched and the user may not edit delivery preferences, the header alone
        // would be left; it is removed instead.
        if (!anyAlertsVisible) {
            adapter.removeRowById(R.id.heading_alerts);
        }
    }

    /**
     * Passes the signed-in user's own account id, so the delivery preferences screen edits this
     * user's settings.
     */
    public void editDeliverySettings() {
        Intent i = new Intent(this, UserDeliveryPreferences.class);
        i.putExtra("accountID", PLUtil.getMyAccountID());
        startActivity(i);
    }

    /**
     * When opened from the inbox, only the NOTIFICATIONS source type is offered; otherwise every
     * SourceType constant is passed as a list of names.
     */
    public void followSchools() {
        Intent i = new Intent(this, SourceSelection.class);
        if (getIntent().hasExtra("fromInbox")) {
            i.putStringArrayListExtra("types", PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.NOTIFICATIONS}));
        } else {
            i.putStringArrayListExtra("types", PLUtil.enumNames(SourceSelection.SourceType.class));
        }
        i.putExtra("title", getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true).toLowerCase()));
        startActivity(i);
    }

    /**
     * Formats the stored threshold for display: ClassGradeDropped as stored, LowAssignmentScore
     * with "%" appended, CafeteriaBalance with "$" in front. Example: a stored "70" shows "70%",
     * and a stored "5" shows "$5". It returns null for a missing trigger or any other alert type.
     */
    private SettingRow getAlertThresholdRow(String alertType) {
        SettingRow row = null;

        JSONObject trigger = alertTriggers.get(alertType);

        if (trigger != null) {
            switch (alertType) {
                case "ClassGradeDropped":
                    row = SettingRow.thresholdRow(R.id.alert_threshold_cgd, getString(R.string.Grade_drops_below),
                            trigger.optString("threshold"));
                    break;
                case "LowAssignmentScore":
                    row = SettingRow.thresholdRow(R.id.alert_threshold_ls, getString(R.string.Assignment_score_below),
                            trigger.optString("threshold") + "%");
                    break;
                case "CafeteriaBalance":
                    row = SettingRow.thresholdRow(R.id.alert_threshold_cb, getString(R.string.Balance_drops_below),
                            "$" + trigger.optString("threshold"));
                    break;
            }
        }

        return row;
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Settings";
    }

    @Nullable
    public CharSequence getLanguageName() {
        SettingRow row = adapter.getRowById(R.id.translation);
        return row != null ? row.getDetailText() : null;
    }

    public void logout() {
        // Same confirmation pattern as changeDistrict. Only the broadcast differs.
        PLUtil.getAlertDialogBuilder(this)
                .setTitle(R.string.are_you_sure)
                .setMessage(R.string.Are_you_sure_you_want_to_log_out)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PLUtil.analyticsTrackEvent(Settings.this,"Log out");
                        PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
                        Settings.this.finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loading indicator is on only while the row list is built and the adapter set.
        showLoading(true);

        boolean fromInbox = getIntent().hasExtra("fromInbox");

        List<SettingRow> rows = new ArrayList<>();

        // The follow row's label uses the organisation label, lower-cased, in the same format that
        // followSchools uses for the next screen's title.
        if (PLUtil.isPublicInfoEnabled()) {
            rows.add(SettingRow.textRow(R.id.follow_schools, getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true).toLowerCase())));
        }

        if (PLUtil.isDeveloperMode()) {
            rows.add(SettingRow.textRow(R.id.setup_wizard, getString(R.string.Setup_Wizard)));
        }

        // The header and loading rows are placeholders. FetchAlertTriggers.onPostExecute removes
        // the loading row by id and then inserts the alert rows below the header.
        if (PLUtil.isLoggedIn()) {
            rows.add(SettingRow.headerRow(R.id.heading_alerts, getString(R.string.Alerts)));
            rows.add(SettingRow.loadingRow(R.id.loading, getString(R.string.loading)));
        }

        // Opened from the inbox, the screen shows only the follow, setup wizard and alert rows.
        // The translation, misc, share and version rows are skipped.
        if (!fromInbox) {
            rows.add(SettingRow.headerRow(R.id.heading_translation, getString(R.string.Auto_translate)));
            rows.add(SettingRow.detailRow(R.id.translation, getString(R.string.Select_language), ""));

            rows.add(SettingRow.headerRow(R.id.heading_misc, getString(R.string.misc)));

            if (PLUtil.isLoggedIn()) {
                rows.add(SettingRow.detailRow(R.id.logout, getString(R.string.Log_out), PLUtil.getLoginID()));
            }

            if (!PLUtil.isBranded()) {
                rows.add(SettingRow.textRow(R.id.change_district, getString(R.string.change_district)));
            }

            notes = PLUtil.getEventNotesShareString();
            // The notes row appears only when there is valid share text, so sendNotes never runs
            // with missing notes.
            if (PLUtil.validateString(notes)) {
                rows.add(SettingRow.textRow(R.id.notes, getString(R.string.Send_my_event_notes)));
            }

            rows.add(SettingRow.textDrawableRow(R.id.rate_app, getString(R.string.Rate_this_app), R.drawable.star_bar));
            rows.add(SettingRow.textDrawableRow(R.id.share_app, getString(R.string.Share_this_app), R.drawable.ic_menu_share_dark));
            rows.add(SettingRow.textDrawableRow(R.id.manage_app, getString(R.string.Manage_App), R.drawable.ic_menu_edit_dark));
            rows.add(SettingRow.versionRow(R.id.version, PLUtil.getFormattedVersionString()));
        }

        adapter = new SettingsAdapter(rows);

        setAdapter(adapter);

        showLoading(false);

        // Without a network the screen cannot work. Taps outside the dialog are ignored, and any
        // dismissal, by its button or by back, closes the activity through the dismiss listener.
        if (!PLUtil.isNetworkOn()) {
            Dialog dlg = PLUtil.getAlertDialogBuilder(this)
                    .setTitle(R.string.error)
                    .setMessage(getString(R.string.settings_not_available_without_internet))
                    .setNeutralButton(R.string.ok, null)
                    .show();

            dlg.setCanceledOnTouchOutside(false);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    Settings.this.finish();
                }
            });
        }

        // Shows the stored language name, or "Default", before the fetch starts. When the
        // translation row is absent, this only returns the name.
        setLanguageName();

        fetchLanguages = new FetchLanguages();
        PLUtil.executePooledAsyncTask(fetchLanguages);

        // Alert triggers are fetched only for logged-in users. This matches onCreate, which adds
        // the alerts header and loading row only when logged in.
        if (PLUtil.isLoggedIn()) {
            fetchTriggers = new FetchAlertTriggers();
            PLUtil.executePooledAsyncTask(fetchTriggers);
        }
    }

    /**
     * cancel(false) does not interrupt a running doInBackground. It does stop AsyncTask from
     * calling onPostExecute (onCancelled runs instead), so neither task touches the adapter after
     * the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (fetchTriggers != null) {
            fetchTriggers.cancel(false);
        }

        if (fetchLanguages != null) {
            fetchLanguages.cancel(false);
        }

        super.onDestroy();
    }

    @Override
    public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemID) {
        // Dispatches on the row's id rather than its position, because positions shift as alert
        // and threshold rows are inserted and removed. Header, loading and error rows have no case
        // and do nothing.
        SettingRow row = adapter.getRow(index);

        switch (row.getId()) {
            case R.id.alert_assignment_update:
                // The third argument is the id of the alert's threshold row, or 0 for alerts that
                // have no threshold row.
                toggleAlertUpdate(R.id.alert_assignment_update, "AssignmentUpdate", 0);
                break;

            case R.id.alert_attendance:
                toggleAlertUpdate(R.id.alert_attendance, "Attendance", 0);
                break;

            case R.id.alert_cafeteria_balance:
                toggleAlertUpdate(R.id.alert_cafeteria_balance, "CafeteriaBalance", R.id.alert_threshold_cb);
                break;

            case R.id.alert_class_grade_dropped:
                toggleAlertUpdate(R.id.alert_class_grade_dropped, "ClassGradeDropped", R.id.alert_threshold_cgd);
                break;

            case R.id.alert_class_grade_update:
                toggleAlertUpdate(R.id.alert_class_grade_update, "ClassGradeUpdate", 0);
                break;

            case R.id.alert_low_score:
                toggleAlertUpdate(R.id.alert_low_score, "LowAssignmentScore", R.id.alert_threshold_ls);
                break;

            case R.id.alert_missing_assignment:
                toggleAlertUpdate(R.id.alert_missing_assignment, "MissingAssignment", 0);
                break;

            case R.id.alert_threshold_cb:
                setCafeteriaBalanceThreshold();
                break;

            case R.id.alert_threshold_cgd:
                setClassGradeDropThreshold();
                break;

            case R.id.alert_threshold_ls:
                setLowScoreThreshold();
                break;

            case R.id.change_district:
                changeDistrict();
                break;

            case R.id.edit_delivery_preferences:
                editDeliverySettings();
                break;

            case R.id.follow_schools:
                followSchools();
                break;

            case R.id.logout:
                logout();
                break;

            case R.id.manage_app:
                openDeviceSettings();
                break;

            case R.id.rate_app:
                rateThisApp();
                break;

            case R.id.setup_wizard:
                startSetupWizard();
                break;

            case R.id.share_app:
                shareThisApp();
                break;

            case R.id.translation:
                changeLanguage();
                break;

            case R.id.version:
                versionTapped();
                break;

            case R.id.notes:
                sendNotes();
                break;
        }
    }

    public void openDeviceSettings() {
        String packageName = PLApplication.getContext().getPackageName();

        // Opens the system "app details" screen for this package, identified by a package: URI.
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + packageName));
        startActivity(i);
    }

    public void rateThisApp() {
        // The store app is tried first. If no activity handles the market: scheme, startActivity
        // throws ActivityNotFoundException and the web store page is opened instead.
        PLUtil.analyticsTrackEvent(this,"Rate this app");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_LINK)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_LINK)));
        }
    }

    /**
     * Shows the choices as a list. On a pick, the threshold row shows the item exactly as listed.
     * thresholdFunc, when given, then strips the display symbols before the value is stored in the
     * trigger, and UpdateTrigger saves and uploads it. Example: picking "$5" shows "$5" and stores
     * "5".
     */
    public void selectAlertThreshold(final JSONObject trigger, final @StringRes int title, final String[] items, final int thresholdResID,
            final Function<String, String> thresholdFunc) {
        PLUtil.getAlertDialogBuilder(this)
                .setTitle(title)
                .setNegativeButton(android.R.string.cancel, null)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        try {
                            String threshold = items[item];

                            // Only the visible row is updated here. The stored value is changed on
                            // the next lines, and it may differ from what is shown.
                            setThreshold(thresholdResID, threshold);

                            if(thresholdFunc != null) threshold = thresholdFunc.apply(threshold);

                            trigger.put("threshold", threshold);
                        } catch (JSONException e) {
                            PLLog.error("Error saving threshold", e);
                        }

                        PLUtil.execute(new UpdateTrigger(trigger));
                    }
                })
                .show();
    }

    public void sendNotes() {
        PLUtil.analyticsTrackEvent(this,"Share notes");
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");

        // On Lollipop and later the chooser target opens as its own document task. Older versions
        // use the flag for clearing the task when it is reset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }

        i.putExtra(Intent.EXTRA_TEXT, notes);

        startActivity(Intent.createChooser(i, getString(R.string.Send_using)));
    }

    public void setCafeteriaBalanceThreshold() {
        final JSONObject trigger = alertTriggers.get("CafeteriaBalance");
        // Fixed dollar amounts. The stripping function turns "$10" into the "10" kept in the
        // trigger; getAlertThresholdRow adds the "$" back for display.
        String[] thresholds = {"$0", "$1", "$2", "$5", "$10", "$20"};

        selectAlertThreshold(trigger, R.string.Balance_drops_below, thresholds, R.id.alert_threshold_cb, new Function<String, String>() {
            @Nullable
            @Override
            public String apply(@Nullable String input) {
                return input != null? input.replace("$", "") : null;
            }
        });
    }

    public void setClassGradeDropThreshold() {
        final JSONObject trigger = alertTriggers.get("ClassGradeDropped");
        // The choices come from the trigger's own "thresholds" array, and no function is passed,
        // so the stored value is exactly the item picked.
        List<String> thresholds = PLUtil.stringListFromJSONArray(trigger.optJSONArray("thresholds"));
        String[] items = thresholds.toArray(new String[thresholds.size()]);

        selectAlertThreshold(trigger, R.string.threshold_grade, items, R.id.alert_threshold_cgd, null);
    }

    /**
     * Called from onCreate, from the language dialog and after FetchLanguages, all on the main
     * thread. It shows the stored language name, or the "Default" label when none is stored, in
     * the translation row when that row exists. It returns the name either way, for analytics.
     */
    public String setLanguageName() {

        String languageName = SettingsManager.getString(SettingsManager.Setting.SelectedLanguageName, "");

        assert languageName != null;

        if (languageName.length() == 0) {
            languageName = getString(R.string.Default);
        }

        int index = adapter.indexOfId(R.id.translation);

        // indexOfId returns -1 when there is no translation row (opened from the inbox), and the
        // row update is then skipped.
        if(index != -1) {
            SettingRow row = adapter.getRow(index);
            row.setDetailText(languageName);
            adapter.notifyItemChanged(index);
        }
        return languageName;
    }

    public void setLowScoreThreshold() {
        final JSONObject trigger = alertTriggers.get("LowAssignmentScore");
        List<String> thresholds = new ArrayList<>();

        // Builds 51 choices from 100% down to 50% in steps of one: i = 0 gives "100%" and i = 50
        // gives "50%".
        for (int i = 0, start = 100; i < 51; i++) {
            thresholds.add((start - i) + "%");
        }

        selectAlertThreshold(trigger, R.string.threshold_score, thresholds.toArray(new String[thresholds.size()]), R.id.alert_threshold_ls,
                new Function<String, String>() {
                    @Nullable
                    @Override
                    public String apply(@Nullable String input) {
                        // Strips the percent sign, so "85%" is stored as "85";
                        // getAlertThresholdRow appends it again for display.
                        return input != null? input.replace("%", "") : null;
                    }
                });

    }

    /**
     * Changes only the displayed threshold. It does nothing when the threshold row is not present.
     */
    private void setThreshold(int rowID, CharSequence value) {
        SettingRow row = adapter.getRowById(rowID);
        if(row != null) {
            row.setThreshold(value);
            adapter.notifyItemChanged(adapter.indexOfId(rowID));
        }
    }

    public void shareThisApp() {
        PLUtil.analyticsTrackEvent(this,"Share this app");
        // The share intent comes from PLUtil and is wrapped in a chooser with this screen's own
        // title.
        Intent i = PLUtil.createShareIntent(Settings.this);
        startActivity(Intent.createChooser(i, getString(R.string.Share_using)));
    }

    public void startSetupWizard() {
        Intent intent = new Intent(this, SetupWizard.class);
        startActivity(intent);
    }

    /**
     * Flips both the row's checkbox and the trigger's "mobile" flag, then adds or removes the
     * threshold row and saves the trigger. A missing flag counts as off. Example: CafeteriaBalance
     * off → on checks the row, sets mobile true and inserts "$x" right after the checkbox. Returns
     * the new state.
     */
    public boolean toggleAlertUpdate(@IdRes int alertResID, String triggerName, @IdRes int enabledView) {
        int index = adapter.indexOfId(alertResID);
        SettingRow alertRow = adapter.getRow(index);

        // The row is toggled on its own value, not set from the trigger. The two stay in step only
        // because displayAlertSettings built the row from this same trigger.
        alertRow.toggleChecked();
        adapter.notifyItemChanged(index);

        JSONObject trigger = alertTriggers.get(triggerName);

        boolean enabled;

        if(!trigger.optBoolean("mobile")) {
            enabled = true;
        } else {
            enabled = false;
        }

        try {
            trigger.put("mobile", enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A zero enabledView means this alert has no threshold row to add or remove. If the alert
        // row cannot be found, addRowAfterId appends the threshold row at the end.
        if(enabledView != 0) {
            if (enabled) {
                adapter.addRowAfterId(getAlertThresholdRow(triggerName), alertResID);
            } else {
                adapter.removeRowById(enabledView);
            }
        }

        PLUtil.execute(new UpdateTrigger(trigger));

        return enabled;
    }

    // Tapping the version row five times opens a hidden developer menu.
    public void versionTapped() {
        ++versionTappedCount;

        // On the fifth tap the counter resets, so the menu opens again after five more taps.
        if(versionTappedCount == 5) {
            versionTappedCount = 0;

            final String s = PLUtil.isDeveloperMode() ? "Disable developer mode" : "Enable developer mode";

            new AlertDialog.Builder(this)
                    .setTitle("Misc")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setItems(
                            new String[]{"Change cache time", s},

                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    // Item 0 asks for an override of the cache time in seconds.
                                    // The message shows the current override, or "Default" when
                                    // none is stored.
                                    if (item == 0) {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(Settings.this);

                                        alert.setTitle("Enter cache time in seconds");
                                        alert.setMessage("Current: " + (SettingsManager.exists(SettingsManager.Setting.OverriddenStaleThreshold)?
                                                SettingsManager.getInteger(SettingsManager.Setting.OverriddenStaleThreshold, -1) : "Default"));

                                        final EditText input = new EditText(Settings.this);
                                        input.setInputType(InputType.TYPE_CLASS_NUMBER);

                                        alert.setView(input);

                                        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                String value = input.getText().toString();

                                                // Blank input removes the override, as the "Default"
                                                // button does. Otherwise the digits are stored as an
                                                // integer; the number input type limits the field to
                                                // digits.
                                                if(PLUtil.validateString(value)) {
                                                    SettingsManager.setInteger(SettingsManager.Setting.OverriddenStaleThreshold, Integer.parseInt(value));
                                                } else {
                                                    SettingsManager.delete(SettingsManager.Setting.OverriddenStaleThreshold);
                                                }
                                            }
                                        });

                                        alert.setNegativeButton(android.R.string.cancel, null);

                                        alert.setNeutralButton("Default", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                SettingsManager.delete(SettingsManager.Setting.OverriddenStaleThreshold);
                                            }
                                        });

                                        alert.show();
                                    } else if (item == 1) {
                                        // Flips developer mode. onCreate reads this flag to decide
                                        // whether to show the setup wizard row, so the row appears
                                        // or disappears the next time this screen is created.
                                        PLUtil.setDeveloperMode(!PLUtil.isDeveloperMode());
                                    }
                                }
                            })
                    .show();
        }
    }

    /**
     * One list row. Its id is the key SettingsAdapter uses to find it. The inherited `data` holds
     * its text, and `detail` holds a value that depends on the type: a Boolean for CHECKBOX, a
     * CharSequence for DETAIL and THRESHOLD, and a drawable resource Integer for TEXT_IMAGE. Each
     * accessor checks the type first and gives null, 0 or false for other types, so the binder can
     * call it on any row.
     */
    private static class SettingRow extends RecyclerViewRow<RowType> {
        private int id;
        private Object detail;

        private SettingRow(int id, RowType type, Object data) {
            super(type, data);
            this.id = id;
        }

        private SettingRow(int id, RowType type, Object data, Object detail) {
            this(id, type, data);
            this.detail = detail;
        }

        public CharSequence getDetailText() {
            // Returns null for every type but DETAIL, so getLanguageName gives null for a row of
            // the wrong type, as it does for a missing row.
            return type == RowType.DETAIL? ((CharSequence) detail) : null;
        }

        public void setDetailText(CharSequence text) {
            if(type == RowType.DETAIL) detail = text;
        }

        public int getDrawable() {
            return type == RowType.TEXT_IMAGE? ((Integer) detail) : 0;
        }

        public CharSequence getHeader() {
            return type == RowType.HEADER? ((CharSequence) data) : null;
        }

        public int getId() {
            return id;
        }

        public CharSequence getText() {
            // Every type except HEADER keeps its text in `data`; headers are read through
            // getHeader instead.
            return type != RowType.HEADER? ((CharSequence) data) : null;
        }

        public void setText(CharSequence text) {
            data = text;
        }

        public CharSequence getThreshold() {
            return type == RowType.THRESHOLD? ((CharSequence) detail) : null;
        }

        public void setThreshold(CharSequence text) {
            if(type == RowType.THRESHOLD) detail = text;
        }

        public boolean isChecked() {
            // False for rows that are not checkboxes or whose detail is null; the checkbox rows
            // built from optBoolean always hold a Boolean.
            return type == RowType.CHECKBOX && detail != null && detail instanceof Boolean? ((Boolean) detail) : false;
        }

        public void toggleChecked() {
            if(type == RowType.CHECKBOX && detail != null && detail instanceof Boolean) {
                detail = !((Boolean) detail);
            }
        }

        public static SettingRow checkboxRow(int id, CharSequence text, Boolean checked) {
            return new SettingRow(id, RowType.CHECKBOX, text, checked);
        }

        public static SettingRow detailRow(int id, CharSequence text, CharSequence detail) {
            return new SettingRow(id, RowType.DETAIL, text, detail);
        }

        public static SettingRow headerRow(int id, CharSequence header) {
            return new SettingRow(id, RowType.HEADER, header);
        }

        public static SettingRow loadingRow(int id, @Nullable CharSequence text) {
            // A null label falls back to the shared loading string.
            if(text == null) text = PLApplication.getContext().getString(R.string.loading);

            return new SettingRow(id, RowType.LOADING, text);
        }

        public static SettingRow textDrawableRow(int id, CharSequence text, @DrawableRes int drawable) {
            return new SettingRow(id, RowType.TEXT_IMAGE, text, drawable);
        }

        public static SettingRow textRow(int id, CharSequence text) {
            return new SettingRow(id, RowType.TEXT, text);
        }

        public static SettingRow thresholdRow(int id, CharSequence text, CharSequence threshold) {
            return new SettingRow(id, RowType.THRESHOLD, text, threshold);
        }

        public static SettingRow versionRow(int id, CharSequence text) {
            return new SettingRow(id, RowType.VERSION, text);
        }
    }

    /**
     * Runs through PLUtil.execute after each alert change. It first writes every trigger in the
     * map back to settings, so the cached copy that FetchAlertTriggers reads matches what is on
     * screen. Then it logs the change and sends this trigger's type, mobile flag and threshold
     * (null when the trigger has none) to the API.
     */
    private class UpdateTrigger implements Runnable {
        JSONObject trigger;

        public UpdateTrigger(JSONObject trigger) {
            this.trigger = trigger;
        }

        @Override
        public void run() {
            JSONArray triggers = new JSONArray();

            for (JSONObject trigger : alertTriggers.values()) {
                triggers.put(trigger);
            }

            SettingsManager.setJsonArray(SettingsManager.Setting.AlertTriggers, triggers);

            PLUtil.analyticsTrackEvent(
                    "Alert Settings - " + trigger.optString("shortDescription"),
                    "Toggle alert " + (trigger.optBoolean("mobile")?"on":"off"));

            Api.AlertTriggersPut(trigger.optString("alertType"), trigger.optBoolean("mobile"),
                    trigger.has("threshold")? trigger.optString("threshold") : null, null);

            // For these two alert types a second call sends the ids in InboxFollowing instead of a
            // threshold.
            if("NewMessage".equals(trigger.optString("alertType")) ||
                    "OrgStatusChange".equals(trigger.optString("alertType"))) {
                Api.AlertTriggersPut(trigger.optString("alertType"), trigger.optBoolean("mobile"),
                        null, PLUtil.newArrayList(SettingsManager.getIntegerSet(SettingsManager.Setting.InboxFollowing)));
            }
        }
    }

    /**
     * Each row type gets its own layout, and the constructor finds only the views that type uses.
     * CHECKBOX, HEADER and TEXT layouts are themselves the text view, so they are cast directly.
     */
    private class SettingsViewHolder extends PLRecyclerViewHolder {
        final RowType rowType;

        TextView text1;

        NetworkImageView imageView;

        CheckedTextView checkedTextView;

        TextView text2;

        SettingsViewHolder(View itemView, RowType rowType) {
            super(itemView);
            this.rowType = rowType;

            switch(rowType) {
                case CHECKBOX:
                    checkedTextView = (CheckedTextView) itemView;
                    break;

                case DETAIL:
                    text1 = (TextView) itemView.findViewById(android.R.id.text1);
                    text2 = (TextView) itemView.findViewById(R.id.detailText);
                    break;

                case HEADER:
                    text1 = (TextView) itemView;
                    break;

                case LOADING:
                    text1 = (TextView) itemView.findViewById(android.R.id.text1);
                    break;

                case TEXT:
                    text1 = (TextView) itemView;
                    break;

                case TEXT_IMAGE:
                    text1 = (TextView) itemView.findViewById(android.R.id.text1);
                    imageView = (NetworkImageView) itemView.findViewById(R.id.image);
                    break;

                case THRESHOLD:
                    text1 = (TextView) itemView.findViewById(android.R.id.text1);
                    text2 = (TextView) itemView.findViewById(R.id.detailText);
                    break;

                case VERSION:
                    text1 = (TextView) itemView.findViewById(android.R.id.text1);
                    // The version row gets a gray detail text style and a transparent background.
                    text1.setTextAppearance(itemView.getContext(), R.style.TextAppearance_ParentLink_Detail_Gray);
                    itemView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    break;
            }
        }

        /**
         * Header and version rows are never decorated. A row followed by a header or a threshold
         * row is not decorated either, so nothing is drawn between an alert checkbox and its
         * threshold row.
         */
        @Override
        public boolean shouldDecorate() {
            if(rowType == RowType.HEADER || rowType == RowType.VERSION) return false;

            SettingRow nextRow = getNextItem(adapter);

            if(nextRow != null && (nextRow.type == RowType.HEADER || nextRow.type == RowType.THRESHOLD)) return false;

            return true;
        }
    }

    /**
     * onCreateViewHolder turns the view type back into a constant by ordinal, so the ordinal order
     * of these constants is the view type numbering.
     */
    private enum RowType {
        HEADER,
        TEXT,
        TEXT_IMAGE,
        CHECKBOX,
        THRESHOLD,
        DETAIL,
        LOADING,
        VERSION,
    }

    /**
     * rowIDs mirrors the row list by id, and every add and remove here updates both. A second row
     * with an id already in the map replaces the first in the map, so only the newer row can then
     * be found by id.
     */
    private class SettingsAdapter extends PLRecyclerViewAdapter<SettingRow, SettingsViewHolder> {
        private Map<Integer, SettingRow> rowIDs = new HashMap<>();

        public SettingsAdapter(List<SettingRow> rows) {
            super(rows);

            for(SettingRow row : rows) {
                rowIDs.put(row.getId(), row);
            }
        }

        @Override
        public void add(@NonNull SettingRow row) {
            super.add(row);
            rowIDs.put(row.getId(), row);
            notifyItemInserted(rows.size() - 1);
        }

        @Override
        protected void add(int index, @NonNull SettingRow row) {
            super.add(index, row);
            rowIDs.put(row.getId(), row);
            notifyItemInserted(index);
        }

        /**
         * Inserts the row right after the row with the given id. If that id is absent, it appends
         * the row at the end and returns false. FetchAlertTriggers uses it to put the error row
         * under the alerts header.
         */
        public boolean addRowAfterId(SettingRow row, int id) {
            int index = indexOfId(id);

            if(index != -1) {
                add(index + 1, row);
                return true;
            }

            add(row);
            return false;
        }

        @Nullable
        public SettingRow getRowById(int id) {
            return rowIDs.get(id);
        }

        /**
         * Maps the id to its row, then searches the list. An unknown id gives a null row, and
         * indexOf then returns -1, which callers check before using the index.
         */
        public int indexOfId(int id) {
            SettingRow row = getRowById(id);
            return rows.indexOf(row);
        }

        @Override
        public boolean isRowEnabled(int position) {
            // Header rows cannot be selected, so onItemSelected never receives them.
            return ((SettingRow) getRow(position)).type != RowType.HEADER;
        }

        @Override
        public void onBindViewHolder(SettingsViewHolder holder, int position) {
            SettingRow row = (SettingRow) getRow(position);

            switch(row.type) {
                case TEXT:
                    holder.text1.setText(row.getText());
                    break;

                case TEXT_IMAGE:
                    holder.text1.setText(row.getText());
                    holder.imageView.setDefaultImageResId(row.getDrawable());
                    // A null URL makes the image view show only the default drawable, which is the
                    // row's icon resource.
                    holder.imageView.setImageUrl(null, null);
                    break;

                case DETAIL:
                    holder.text1.setText(row.getText());
                    holder.text2.setText(row.getDetailText());
                    break;

                case HEADER:
                    holder.text1.setText(row.getHeader());
                    break;

                case CHECKBOX:
                    holder.checkedTextView.setText(row.getText());
                    holder.checkedTextView.setChecked(row.isChecked());
                    break;

                case VERSION:
                    holder.text1.setText(row.getText());
                    break;

                case THRESHOLD:
                    holder.text1.setText(row.getText());
                    holder.text2.setText(row.getThreshold());
                    break;

                case LOADING:
                    holder.text1.setText(row.getText());
                    break;
            }
        }

        @Override
        public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is the ordinal of a RowType, converted back here to choose the layout.
            RowType rowType = PLUtil.enumFromOrdinal(viewType, RowType.class);

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            SettingsViewHolder holder = null;

            switch(rowType) {
                case CHECKBOX:
                    holder = new SettingsViewHolder(inflater.inflate(R.layout.new_list_row_checkable_right, parent, false), rowType);
                    break;

                case DETAIL:
                    holder = new SettingsViewHolder(inflater.inflate(R.layout.new_list_row_oneline_rightdetail, parent, false), rowType);
                    break;

                case HEADER:
                    holder = new SettingsViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), rowType);
                    break;

                case LOADING:
                    holder = new SettingsViewHolder(inflater.inflate(R.layout.list_row_loading, parent, false), rowType);
                    break;

                case TEXT:
                    holder = new SettingsViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false), rowType);
                    break;

                case TEXT_IMAGE:
                    holder = new SettingsViewHolder(inflater.inflate(R.layout.new_list_row_oneline_rightimage, parent, false), rowType);
                    break;

                case THRESHOLD:
                    holder = new SettingsViewHolder(inflater.inflate(R.layout.settings_threshold_row, parent, false), rowType);
                    break;

                case VERSION:
                    holder = new SettingsViewHolder(inflater.inflate(R.layout.list_row_centered_wrap, parent, false), rowType);
                    break;
            }

            return holder;
        }

        /**
         * Drops the id mapping first, then lets the base class remove the row from the list.
         */
        @Override
        public boolean remove(SettingRow row) {
            rowIDs.remove(row.getId());
            return super.remove(row);
        }

        @Override
        public boolean removeAll(Collection<SettingRow> rows) {
            for(SettingRow row : rows) {
                rowIDs.remove(row.getId());
            }

            return super.removeAll(rows);
        }

        /**
         * Works on the list directly, then drops the id mapping and notifies the removal at the
         * old index. It returns false, changing nothing, when the id is unknown.
         */
        public boolean removeRowById(int id) {
            int index = indexOfId(id);

            if(index != -1) {
                rows.remove(index);
                rowIDs.remove(id);
                notifyItemRemoved(index);
                return true;
            }

            return false;
        }
    }

    /**
     * Loads alert triggers on a background thread. A stale resource forces a network fetch;
     * otherwise the cached array is used, with a network fetch only when nothing is cached. An
     * interrupted or failed request returns false before anything is stored.
     */
    private class FetchAlertTriggers extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            JSONArray triggers;

            try {
                if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.ALERT_TRIGGERS)) {
                    triggers = Api.AlertTriggersGet(new VolleyFuture<>()).get();
                } else {
                    triggers = SettingsManager.getJsonArray(SettingsManager.Setting.AlertTriggers);

                    if (triggers == null) {
                        triggers = Api.AlertTriggersGet(new VolleyFuture<>()).get();
                    }
                }
            } catch (InterruptedException | ExecutionException e) {
                return false;
            }

            // The array is written back and its update time stamped even when it came from the
            // cache, which also refreshes the stale check.
            SettingsManager.setJsonArray(SettingsManager.Setting.AlertTriggers, triggers);
            PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.ALERT_TRIGGERS);

            // Each trigger is keyed by its "alertType". A later trigger with the same type
            // replaces the earlier one.
            for(int i = 0; i < triggers.length(); i++) {
                JSONObject t = triggers.optJSONObject(i);
                alertTriggers.put(t.optString("alertType"), t);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The loading row goes first either way. On success the alert rows are inserted below
            // the header; on failure a single error row is inserted there.
            adapter.removeRowById(R.id.loading);

            if(success) {
                displayAlertSettings();
            } else {
                adapter.addRowAfterId(SettingRow.textRow(R.id.error, getString(R.string.error_loading_alerts)), R.id.heading_alerts);
            }
        }
    }

    /**
     * Uses the cached language list unless it is missing or stale. In that case it fetches from
     * the API, and a null result means failure. A successful fetch is cached and time-stamped
     * before `languages` is rebuilt.
     */
    private class FetchLanguages extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            JSONArray jLanguages = SettingsManager.getJsonArray(SettingsManager.Setting.TranslationLanguages);

            if (jLanguages == null ||
                    PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.TRANSLATION_LANGUAGES)) {

                // Before a network fetch, shows the loading text in the translation row.
                // changeLanguage checks for this text to skip its error dialog while the fetch
                // runs.
                publishProgress();

                jLanguages = Api.TranslationLanguages(new VolleyFuture<>()).getOrNull();

                // On failure, `languages` keeps its earlier contents, which start as an empty
                // list.
                if (jLanguages == null) {
                    return false;
                }

                SettingsManager.setJsonArray(SettingsManager.Setting.TranslationLanguages, jLanguages);
                PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.TRANSLATION_LANGUAGES);
            }

            // Copies only "id" and "name" from each entry, in server order, which the language
            // dialog's index arithmetic depends on.
            languages = new ArrayList<>();

            for (int i = 0; i < jLanguages.length(); i++) {
                JSONObject jLanguage = jLanguages.optJSONObject(i);

                Map<String, String> language = new HashMap<>();

                language.put("id", jLanguage.optString("id"));
                language.put("name", jLanguage.optString("name"));

                languages.add(language);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs after success or failure, replacing the loading text with the stored name or
            // "Default". After a failure, a tap on the row then shows the error dialog.
            setLanguageName();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            // Skipped when the translation row is absent, as when the screen was opened from the
            // inbox.
            int index = adapter.indexOfId(R.id.translation);

            if(index != -1) {
                ((SettingRow) adapter.getRow(index)).setDetailText(getString(R.string.loading));
                adapter.notifyItemChanged(index);
            }
        }
    }
}
