/*
 * Drives the settings, source selection, setup wizard and delivery preferences screens from a
 * fresh install against StandIn, checking both what each screen shows and what the server or the
 * stored settings hold afterwards. The helpers find list rows by the start of their text, so taps
 * go by label rather than position, and wait first for rows that load asynchronously. Dialogs are
 * answered by picking an item of the latest list dialog or pressing the latest dialog's positive
 * button, each followed by idling the main looper. The user's alert triggers are read from the
 * server on a separate thread, and every step that reaches the server is checked with a waitUntil
 * poll rather than at once.
 */
package com.melnofen.community.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.UserDeliveryPreferences;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.Marquee;
import net.dorrilin.common.widget.MarqueeItemViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

/** Following sources, settings and the setup wizard, delivery preferences, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {
    @BeforeClass
    public static void server() {
        // Runs once for the class; seed resets the server's data before each test.
        StandIn.ensureRunning();
    }

    @Before
    public void seed() {
        StandIn.reset();
        // Each test starts as a new install with nothing stored.
        Robo.freshInstall();
    }

    /** Home, after picking alpha (and logging in when a user is given). */
    private static HomeScreen home(String user, String password) {
        Robo.chooseDistrict("alpha.qa.example");
        // A null user leaves the app logged out.
        if (user != null) {
            // nextStarted takes the intent the login screen started, so it is not mistaken later
            // for one a test step started.
            Robo.nextStarted(Robo.logIn(user, password));
        }
        HomeScreen home = Robo.start(HomeScreen.class, new Intent());
        ListView list = (ListView) home.findViewById(R.id.home_list);
        // Home rows load asynchronously; more than three is taken as loaded.
        Robo.waitUntil("home rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
        return home;
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(android.R.id.list);
    }

    /** The texts of a PLRecyclerViewAdapter's rows. */
    private static List<String> rows(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (Object row : ((PLRecyclerViewAdapter<?, ?>) list(activity).getAdapter()).getRows()) {
            // String.valueOf makes a null row a "null" text rather than an error.
            texts.add(String.valueOf(((RecyclerViewRow<?>) row).data));
        }
        return texts;
    }

    private static int indexOf(Activity activity, String start) {
        List<String> rows = rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            // A prefix match lets rows whose text carries a value after the label still be found;
            // the first match wins and -1 means none.
            if (rows.get(i).startsWith(start)) {
                return i;
            }
        }
        return -1;
    }

    private static void waitForRow(Activity activity, String start) {
        // The adapter is checked first because rows casts it and reads its rows.
        Robo.waitUntil("row " + start, () -> list(activity).getAdapter() != null && indexOf(activity, start) >= 0);
    }

    private static void tap(Activity activity, String start) {
        waitForRow(activity, start);
        Robo.tapRow(list(activity), indexOf(activity, start));
    }

    /** Picks an item of the latest list dialog by its label. */
    private static void pick(String label) {
        // Items are matched by their full label; a label not in the dialog fails the test.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        CharSequence[] items = shadow.getItems();
        for (int i = 0; i < items.length; i++) {
            if (label.contentEquals(items[i])) {
                shadow.clickOnItem(i);
                // The item's click handler may post work, so the main looper is idled before
                // returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's alert trigger of the type as the server now holds it. */
    private static JSONObject serverTrigger(String type) {
        // A one-element array lets the lambda hand the answer back to this thread.
        JSONArray[] answer = new JSONArray[1];
        // The future blocks until the server answers, so the fetch runs on its own thread and this
        // thread only polls until that thread ends.
        Thread fetch = new Thread(() -> {
            VolleyFuture<JSONArray> future = new VolleyFuture<>();
            Api.AlertTriggersGet(future);
            answer[0] = future.getOrNull();
        });
        fetch.start();
        Robo.waitUntil("alert triggers", () -> !fetch.isAlive());
        JSONArray triggers = answer[0];
        for (int i = 0; i < triggers.length(); i++) {
            // Triggers are matched by alertType; a type the server lacks fails the test.
            if (type.equals(triggers.optJSONObject(i).optString("alertType"))) {
                return triggers.optJSONObject(i);
            }
        }
        throw new AssertionError("no trigger " + type);
    }

    @Test
    public void followingANewsFeedFromTheStreamSavesItAndTellsTheStream() {
        HomeScreen home = home(null, null);
        // follow turns the intent the Community row started into a running CommunityStream.
        CommunityStream stream = Robo.follow(Robo.openRow(home, "Community"));
        RoboMenu menu = new RoboMenu(stream);
        // The options menu is built into a RoboMenu so the settings item's intent can be read and
        // SourceSelection started with it.
        stream.onCreateOptionsMenu(menu);
        ActivityController<SourceSelection> controller = Robolectric.buildActivity(SourceSelection.class,
                menu.findItem(R.id.ab_settings).getIntent()).setup();
        SourceSelection selection = controller.get();
        waitForRow(selection, "District News");
        Robo.screenshot(selection, "source-selection");
        assertTrue(rows(selection).containsAll(Arrays.asList("News", "Sports", "Calendars", "Media", "Flyers", "Marketplace")));
        // Notifications are protected on alpha: not offered to the stream while logged out.
        assertFalse(rows(selection).contains("Notifications"));

        tap(selection, "District News");
        // Pausing the source screen saves the choice; feed 11 must then be among the selected
        // feeds of ID 1.
        controller.pause();
        Robo.waitUntil("the news selection saved", () -> PLUtil.getSelectedFeedIDs(1).contains(11));
        // The save also tells the open stream, which marks itself for a refresh.
        Robo.waitUntil("the stream told", () -> ReflectionHelpers.<Boolean>getField(stream, "needsRefresh"));
    }

    @Test
    public void settingsTogglesAnAlertAndLogsOutThroughHome() {
        HomeScreen home = home("kmiller", "parent-01");
        Settings settings = Robo.follow(Robo.openRow(home, "Settings"));
        // Tapping the alert row switches the alert on, which reaches the server as its mobile
        // flag.
        tap(settings, "Class grade update");
        Robo.screenshot(settings, "settings");
        Robo.waitUntil("alert on at the server", () -> serverTrigger("ClassGradeUpdate").optBoolean("mobile"));

        tap(settings, "Log out");
        // Log out asks first; only after the confirmation does settings finish and home start the
        // splash screen.
        confirm();
        assertTrue(settings.isFinishing());
        assertEquals(SplashScreen.class.getName(), Robo.nextStarted(home).getComponent().getClassName());
        Robo.waitUntil("logged out", () -> !PLUtil.isLoggedIn());
    }

    @Test
    public void thresholdsAreSentWithoutTheirSignAndFollowTheirAlert() {
        Settings settings = Robo.follow(Robo.openRow(home("kmiller", "parent-01"), "Settings"));
        tap(settings, "Balance drops below");
        // The dialog shows "$10", yet the server receives "10"; likewise "85%" is sent as "85".
        pick("$10");
        tap(settings, "Assignment score below");
        pick("85%");
        Robo.waitUntil("thresholds on the server", () -> "10".equals(serverTrigger("CafeteriaBalance").optString("threshold"))
                && "85".equals(serverTrigger("LowAssignmentScore").optString("threshold")));
        // The row's detail text keeps the sign as shown in the dialog.
        assertEquals("$10", ((TextView) categoryButton(settings, indexOf(settings, "Balance drops below"), R.id.detailText)).getText().toString());

        // Turning the alert off takes its threshold row away.
        tap(settings, "Cafeteria balance");
        assertEquals(-1, indexOf(settings, "Balance drops below"));
        Robo.waitUntil("alert off at the server", () -> !serverTrigger("CafeteriaBalance").optBoolean("mobile"));
    }

    @Test
    public void rowsFollowLoginStateAndWhereSettingsIsOpenedFrom() {
        Settings settings = Robo.follow(Robo.openRow(home(null, null), "Settings"));
        // Logged out, only rows that need no account are shown.
        assertTrue(rows(settings).contains("Select language"));
        assertFalse(rows(settings).contains("Alerts"));
        assertFalse(rows(settings).contains("Log out"));

        // After logging in, a new settings screen is needed to see the rows of a logged-in user.
        Robo.nextStarted(Robo.logIn("kmiller", "parent-01"));
        settings = Robo.start(Settings.class, new Intent());
        assertTrue(rows(settings).contains("Log out"));
        // The delivery preferences row appears only after its data loads, hence the wait.
        waitForRow(settings, "Edit delivery preferences");

        // From the inbox: follow and alerts only.
        settings = Robo.start(Settings.class, new Intent().putExtra("fromInbox", true));
        assertTrue(rows(settings).contains("Alerts"));
        assertFalse(rows(settings).contains("Select language"));
        assertFalse(rows(settings).contains("Log out"));
    }

    @Test
    public void changingTheLanguageClearsContentAndHomeReloadsInIt() {
        HomeScreen home = home(null, null);
        Marquee marquee = (Marquee) home.findViewById(R.id.home_marquee);
        Robo.waitUntil("an English top story", () -> marqueeTitles(marquee).contains("Board approves new school calendar"));

        Settings settings = Robo.follow(Robo.openRow(home, "Settings"));
        // The languages load asynchronously; tapping before they arrive would show an empty
        // choice.
        Robo.waitUntil("languages", () -> !((List<?>) ReflectionHelpers.getField(settings, "languages")).isEmpty());
        tap(settings, "Select language");
        pick("Español");
        // Choosing a language finishes settings at once and stores the language's ID, "es" here.
        assertTrue(settings.isFinishing());
        assertEquals("es", SettingsManager.getString(SettingsManager.Setting.SelectedLanguageID, ""));
        // Home's marquee reloads, and must show the Spanish story and no longer the English one.
        Robo.waitUntil("the Spanish top story", () -> marqueeTitles(marquee).contains("La junta aprueba el nuevo calendario escolar"));
        assertFalse(marqueeTitles(marquee).contains("Board approves new school calendar"));
    }

    private static List<String> marqueeTitles(Marquee marquee) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < marquee.getItemCount(); i++) {
            // Each marquee item keeps its MarqueeItemViewHolder as the view's tag.
            titles.add(String.valueOf(((MarqueeItemViewHolder) marquee.getItem(i).getTag()).title.getText()));
        }
        return titles;
    }

    @Test
    public void changeDistrictAsksThenHomeGoesBackToTheChoice() {
        HomeScreen home = home(null, null);
        Settings settings = Robo.follow(Robo.openRow(home, "Settings"));
        tap(settings, "Change district");
        // After the confirmation home starts ChooseDistrict and the stored virtual host is
        // emptied.
        confirm();
        assertEquals(ChooseDistrict.class.getName(), Robo.nextStarted(home).getComponent().getClassName());
        Robo.waitUntil("district forgotten", () -> !PLUtil.validateString(PLUtil.getVirtualHost()));
    }

    @Test
    public void notesRateShareAndManageOpenTheirIntents() {
        HomeScreen home = home(null, null);
        CalendarEvent event = new CalendarEvent();
        event.setId("e1");
        event.setSummary("Science fair");
        event.setNotes("Bring the poster");
        // An event with notes is stored directly, giving the notes row something to send.
        DatabaseUtil.createOrUpdate(event);
        Settings settings = Robo.follow(Robo.openRow(home, "Settings"));
        tap(settings, "Send my event notes");
        Intent notes = Robo.nextStarted(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser's inner intent carries the summary, anything after it, then a line with the
        // notes.
        assertTrue(notes.getStringExtra(Intent.EXTRA_TEXT).matches("Science fair.*\nBring the poster"));
        tap(settings, "Rate this app");
        // Rating opens the app's market page for this package.
        assertEquals("market://details?id=com.melnofen.community.thompson", Robo.nextStarted(settings).getDataString());
        tap(settings, "Share this app");
        Intent share = Robo.nextStarted(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.melnofen.community.thompson"));
        tap(settings, "Manage App");
        // Manage App opens the system screen with this app's details.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Robo.nextStarted(settings).getAction());
    }

    @Test
    public void fiveVersionTapsOpenTheDeveloperMenuAndItsWizard() {
        Settings settings = Robo.follow(Robo.openRow(home(null, null), "Settings"));
        for (int i = 0; i < 5; i++) {
            // Five taps on the version row open the developer menu.
            tap(settings, "Version");
        }
        pick("Change cache time");
        AlertDialog cacheTime = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(cacheTime).getView()).setText("60");
        confirm();
        assertEquals(Integer.valueOf(60), SettingsManager.getInteger(SettingsManager.Setting.OverriddenStaleThreshold, 0));
        for (int i = 0; i < 5; i++) {
            tap(settings, "Version");
        }
        pick("Enable developer mode");
        assertTrue(PLUtil.isDeveloperMode());

        // A new settings screen is needed for the developer-mode rows such as Setup Wizard to
        // appear.
        settings = Robo.start(Settings.class, new Intent());
        tap(settings, "Setup Wizard");
        SetupWizard wizard = Robo.follow(Robo.nextStarted(settings));
        Robo.screenshot(wizard, "setup-wizard");
        wizard.findViewById(R.id.setup_wizard_follow).performClick();
        Intent follow = Robo.nextStarted(wizard);
        assertEquals(SourceSelection.class.getName(), follow.getComponent().getClassName());
        // The follow button asks SourceSelection for eight source types.
        assertEquals(8, follow.getStringArrayListExtra("types").size());
        wizard.findViewById(R.id.setup_wizard_done).performClick();
        assertTrue(wizard.isFinishing());
        // Pressing done finishes the wizard and records that it was shown.
        assertTrue(SettingsManager.getBoolean(SettingsManager.Setting.SetupWizardShown, false));
    }

    @Test
    public void offlineSettingsShowsItsDialogAndCloses() {
        home(null, null);
        // With no active network the settings screen opens only its no-internet dialog.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Settings settings = Robo.start(Settings.class, new Intent());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.settings_not_available_without_internet), shadowOf(dialog).getMessage().toString());
        // The neutral button closes the dialog, and settings finishes with it.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
    }

    /** A view of a row of the activity's list, laid out. */
    private static View categoryButton(Activity activity, int row, int button) {
        RecyclerView list = list(activity);
        // Laid out at 480 by 4000 so the holder at the row exists; without the layout it would be
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(button);
    }

    private static CheckedTextView addressRow(UserDeliveryPreferences prefs, int row) {
        return (CheckedTextView) categoryButton(prefs, row, android.R.id.text1);
    }

    @Test
    public void deliveryPreferencesRequireTheirMethodAndSave() {
        HomeScreen home = home("kmiller", "parent-01");
        Settings settings = Robo.follow(Robo.openRow(home, "Settings"));
        tap(settings, "Edit delivery preferences");
        UserDeliveryPreferences prefs = Robo.follow(Robo.nextStarted(settings));
        // The screen holds three category rows once its data has loaded.
        Robo.waitUntil("categories", () -> list(prefs).getAdapter().getItemCount() == 3);
        Robo.screenshot(prefs, "delivery-preferences");

        // Emergency requires a phone: its only phone stays on.
        categoryButton(prefs, 0, R.id.phoneButton).performClick();
        // Unticking the category's only phone is refused: the row stays ticked and the
        // Delivery_Method_Required dialog appears.
        addressRow(prefs, 1).performClick();
        assertTrue(addressRow(prefs, 1).isChecked());
        assertEquals(prefs.getString(R.string.Delivery_Method_Required), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        // General announcements by email: turned off and saved.
        categoryButton(prefs, 0, R.id.phoneButton).performClick();
        categoryButton(prefs, 2, R.id.emailButton).performClick();
        addressRow(prefs, 3).performClick();
        assertFalse(addressRow(prefs, 3).isChecked());
        // Saving finishes the screen once the server has taken the change.
        prefs.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        Robo.waitUntil("saved", prefs::isFinishing);

        UserDeliveryPreferences again = Robo.start(UserDeliveryPreferences.class, new Intent());
        Robo.waitUntil("categories", () -> list(again).getAdapter().getItemCount() == 3);
        // Reopening shows the unticked email as the server now holds it.
        categoryButton(again, 2, R.id.emailButton).performClick();
        assertFalse(addressRow(again, 3).isChecked());

        // A save that the server does not take keeps the screen and the change, and says so.
        addressRow(again, 3).performClick();
        // Pointing the common PLUtil at a host the server does not answer makes this save fail.
        net.dorrilin.common.PLUtil.setVirtualHost("offline.qa.example");
        again.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        Robo.waitUntil("the error", () -> again.getString(R.string.error_occurred).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed save the screen stays open, an error toast appears and the re-ticked
        // row is still ticked.
        assertFalse(again.isFinishing());
        assertTrue(addressRow(again, 3).isChecked());
    }
}
