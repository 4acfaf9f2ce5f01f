/*
 * Drives the inbox screens end to end under Robolectric against a local test server, which is
 * reset before each test along with a fresh app install. Helpers log in through the home list,
 * open the inbox, wait for its rows, and read a row back as its visible texts joined by '|', so
 * assertions compare plain strings. Tests tap rows and follow the started intents into the message
 * viewer or the alert list. They then check both the screens and the server's own answers (inbox
 * listing, unviewed counts) after reads and deletes. Results from the viewer reach the inbox only
 * when a test hands them over through receiveResult.
 */
package com.melnofen.community.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.AccountClass;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.model.InboxMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandIn;

/** Inbox and MessageViewPager, the alerts of one type, from the launcher against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InboxTest {
    /**
     * Runs once for the class, so every test shares one server; per-test data is cleared in reset
     * instead.
     */
    @BeforeClass
    public static void server() {
        StandIn.ensureRunning();
    }

    @Before
    public void reset() {
        // The server data is reset before the app install, because tests delete messages and mark
        // them read, and later tests expect the full unread listing again.
        StandIn.reset();
        Robo.freshInstall();
    }

    /** Picks alpha, logs in as the parent, taps the home row titled so; the intent it starts. */
    static Intent openLoggedIn(final String title) {
        // The district is chosen first, and the intent the login screen starts is taken off the
        // queue, so the intent returned at the end is the one the tapped row starts.
        Robo.chooseDistrict("alpha.qa.example");
        Robo.nextStarted(Robo.logIn("kmiller", "parent-01"));
        HomeScreen home = Robo.start(HomeScreen.class, new Intent());
        ListView list = (ListView) home.findViewById(R.id.home_list);
        // More than three rows is taken as the home list having loaded. Each row's item must
        // render through toString as the exact title shown.
        Robo.waitUntil("home rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
        // The loop does not stop at the first match, so every row carrying that title gets a
        // click.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, 0);
            }
        }
        return Robo.nextStarted(home);
    }

    /** The Inbox opened from home, once its rows are there. */
    static Inbox inbox() {
        // The home row titled "Notifications" is what starts the Inbox.
        Inbox inbox = Robo.follow(openLoggedIn("Notifications"));
        RecyclerView list = list(inbox);
        // More than eight items is taken as the list being filled from the server; the tests then
        // expect exactly twelve, header rows included.
        Robo.waitUntil("inbox rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 8);
        return inbox;
    }

    /**
     * Inbox and AlertList both keep their RecyclerView under the platform list id, so one lookup
     * serves either screen.
     */
    static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(android.R.id.list);
    }

    /** Row n's visible texts, joined by '|'. */
    static String rowText(RecyclerView list, int n) {
        // A RecyclerView creates view holders only when measured and laid out. Forcing a 480 by
        // 8000 pixel frame makes the holder for the asked position exist, where
        // findViewHolderForAdapterPosition would otherwise return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        StringBuilder out = new StringBuilder();
        texts(list.findViewHolderForAdapterPosition(n).itemView, out);
        return out.toString();
    }

    /**
     * Walks the views depth first, parent before children, skipping any view that is not VISIBLE
     * together with everything under it. Example: a row whose title reads "Missing assignments"
     * and whose badge reads "1" yields "Missing assignments|1"; once the badge is hidden, only
     * "Missing assignments" is left.
     */
    static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // The separator goes in only before the second and later texts, so the result never
            // starts with '|'.
            out.append(out.length() > 0 ? "|" : "").append(((TextView) v).getText());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * rowText is called only for its layout side effect, so the holder exists. The tests then read
     * a bold subject as an unread message and a regular one as read.
     */
    private static boolean bold(RecyclerView list, int n) {
        rowText(list, n);
        TextView subject = (TextView) list.findViewHolderForAdapterPosition(n).itemView.findViewById(R.id.msg_subject);
        return subject.getTypeface() != null && subject.getTypeface().isBold();
    }

    /** The viewer's page showing the given subject. */
    private static View page(ViewPager pager, String subject) {
        // Only the pages the ViewPager has instantiated as children are searched, not every
        // adapter item, so a page far from the current one is not found and the lookup fails with
        // an AssertionError.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (subject.contentEquals(((TextView) pager.getChildAt(i).findViewById(R.id.message_subject)).getText())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + subject);
    }

    static JSONArray serverInbox() {
        // Asks the server through the app's Api call, not the local database, so tests see what
        // the server itself now holds.
        return Robo.<JSONArray>ask(Api::InboxMessagesGet);
    }

    /**
     * Returns null when no entry has the id, which the tests use to confirm that a deletion
     * reached the server.
     */
    static JSONObject serverMessage(JSONArray inbox, int id) {
        for (int i = 0; i < inbox.length(); i++) {
            if (inbox.optJSONObject(i).optInt("messageID") == id) {
                return inbox.optJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Clicks the positive button of whichever dialog was shown last, so the dialog to confirm must
     * be the most recent one.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.waitUntil("the dialog's work", () -> true);
    }

    @Test
    public void inboxListsAlertsAndMessagesThatTheViewerReadsPlaysOpensAndDeletes() {
        // Every media source is given a 3000 ms duration and no preparation delay, so the audio
        // dialog's player can prepare whatever address it receives.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Inbox inbox = inbox();
        RecyclerView list = list(inbox);
        Robo.screenshot(inbox, "inbox");
        // The 12 items mix headers, alert types and messages. Row 1 is an alert type with a badge
        // of 1, row 7 is the "Inbox" header, and rows 8 to 11 are the four messages.
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals("Missing assignments|1", rowText(list, 1));
        assertEquals("Inbox", rowText(list, 7));
        // The date cell is matched only as a word followed by a number.
        assertTrue(rowText(list, 9).matches("Progress report\\|\\w+ \\d+\\|Emma Miller\\|Emma's progress report is attached\\."));
        // Row 8, the first message, starts out unread.
        assertTrue(bold(list, 8));

        // The second message opens in the viewer, which marks it read on the server.
        Robo.tapRow(list, 9);
        // Row 9 is the second message, and the viewer receives its id, 603, in the "id" extra.
        Intent open = Robo.nextStarted(inbox);
        assertEquals(603, open.getIntExtra("id", 0));
        MessageViewPager viewer = Robo.follow(open);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.message_pager);
        // A child count above one means the pager has also built a page beside the current one,
        // which page() relies on.
        Robo.waitUntil("the messages", () -> pager.getAdapter().getCount() == 4 && pager.getChildCount() > 1);
        Robo.screenshot(viewer, "message");
        // The messages occupy rows 8 to 11, which become pager indices 0 to 3, so the tapped row 9
        // opens at index 1.
        assertEquals(1, pager.getCurrentItem());
        // Polls the server until the message's "new" flag turns false.
        Robo.waitUntil("read on the server", () -> !serverMessage(serverInbox(), 603).optBoolean("new"));

        // Its attachments: the PDF goes through the FileLauncher, which falls back to the browser here.
        LinearLayout attachments = (LinearLayout) page(pager, "Progress report").findViewById(R.id.message_attachments);
        // Two attachment views; the first one is the PDF.
        assertEquals(2, attachments.getChildCount());
        attachments.getChildAt(0).performClick();
        // No PDF viewer is installed in this test, so the started intent is the browser screen
        // carrying the file's address in its "url" extra.
        assertEquals("http://alpha.qa.example/files/pdf/progress-report.pdf", Robo.nextStarted(viewer).getStringExtra("url"));

        // Paging to the first message reads it too; its audio plays in a dialog.
        pager.setCurrentItem(0, false);
        // setCurrentItem without smooth scrolling switched pages at once, so the first message's
        // page is already the current one here.
        page(pager, "Snow day procedures").findViewById(R.id.message_audio).performClick();
        // The dialog counts only once it is showing and its progress bar view exists.
        Robo.waitUntil("the audio dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.progress_bar) != null);
        ShadowDialog.getLatestDialog().dismiss();

        // Deleting the second message after confirming closes the viewer and tells the server.
        pager.setCurrentItem(1, false);
        // The delete item acts on the current page, set to index 1 just above.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        confirm();
        assertTrue(viewer.isFinishing());
        Intent result = shadowOf(viewer).getResultIntent();
        // readIndices records pages in the order they were read: index 1 when opened, then index 0
        // after paging. deletedIndex is 1.
        assertEquals(Arrays.asList(1, 0), result.getIntegerArrayListExtra("readIndices"));
        assertEquals(1, result.getIntExtra("deletedIndex", -1));
        Robo.waitUntil("deleted on the server", () -> serverMessage(serverInbox(), 603) == null);

        // Back in the inbox: the first message is read, the deleted one is gone and taps reach the rows shown.
        shadowOf(inbox).receiveResult(open, Activity.RESULT_OK, result);
        // Twelve items minus the deleted message leaves 11.
        assertEquals(11, list.getAdapter().getItemCount());
        // Row 8 is the first message, read in the viewer, so its subject is no longer bold.
        assertFalse(bold(list, 8));
        // The rows below the deleted one have moved up: row 9 now holds the message that used to
        // be third, and tapping it starts id 604.
        assertTrue(rowText(list, 9).startsWith("Field trip permission"));
        Robo.tapRow(list, 9);
        assertEquals(604, Robo.nextStarted(inbox).getIntExtra("id", 0));
    }

    @Test
    public void editModeDeletesAlertTypesAndMessagesAfterConfirmingAndFollowsTheConnection() throws Exception {
        // A message stored earlier that the server no longer lists goes at the sync.
        CommunityDataUtil.insertInboxMessage(new JSONObject("{\"messageID\": 999, \"subject\": \"Old\", \"date\": \"2026-01-05 08:00:00\"}"));
        // Stores a message locally with an id the server does not list. The sync that runs when
        // the inbox opens must remove it, which is checked once the rows have loaded.
        assertTrue(DatabaseUtil.queryForId(InboxMessage.class, 999) != null);
        Inbox inbox = inbox();
        RecyclerView list = list(inbox);
        assertEquals(12, list.getAdapter().getItemCount());
        assertNull(DatabaseUtil.queryForId(InboxMessage.class, 999));
        // The first ab_edit turns on selection. Row 0 is a header, row 1 an alert type and row 11
        // the last message.
        inbox.onOptionsItemSelected(new RoboMenuItem(R.id.ab_edit));
        Robo.tapRow(list, 0); // a header row has nothing to select
        Robo.tapRow(list, 1);
        Robo.tapRow(list, 11);
        Robo.screenshot(inbox, "inbox_edit");
        // The second ab_edit, with rows selected, asks for confirmation instead of deleting at
        // once.
        inbox.onOptionsItemSelected(new RoboMenuItem(R.id.ab_edit));
        assertEquals(inbox.getString(R.string.delete_notifications_confirmation_message),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        confirm();
        // The two selected rows are gone: 12 minus 2 leaves 10.
        assertEquals(10, list.getAdapter().getItemCount());
        // The next alert type has moved up into row 1, and tapping it starts the alert list for
        // that type.
        assertEquals("Low assignment scores|1", rowText(list, 1));
        Robo.tapRow(list, 1);
        assertEquals("LowAssignmentScore", Robo.nextStarted(inbox).getStringExtra("alertType"));

        // The deleted last row was message 605; the server no longer lists it, and three messages
        // remain in the local database.
        assertNull(serverMessage(serverInbox(), 605));
        assertEquals(3, DatabaseUtil.getInboxMessages().size());
        // The deleted alert type no longer appears in the server's alert counts, so unviewed
        // returns -1.
        assertEquals(-1, unviewed("MissingAssignment"));

        // Going offline hides edit; coming back shows it, also on an inbox opened offline.
        ConnectivityManager cm = (ConnectivityManager) inbox.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored later.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The inbox learns of the change through the connectivity broadcast.
        inbox.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Robo.waitUntil("edit hidden", () -> !shadowOf(inbox).getOptionsMenu().findItem(R.id.ab_edit).isVisible());
        // An inbox created while offline has no edit item at all (null), while the inbox already
        // open keeps the item and only hides it.
        Inbox offline = Robo.start(Inbox.class, new Intent());
        assertNull(shadowOf(offline).getOptionsMenu().findItem(R.id.ab_edit));
        shadowOf(cm).setActiveNetworkInfo(online);
        inbox.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once back online, the inbox opened offline also gains the item.
        Robo.waitUntil("edit shown", () -> shadowOf(inbox).getOptionsMenu().findItem(R.id.ab_edit).isVisible()
                && shadowOf(offline).getOptionsMenu().findItem(R.id.ab_edit) != null);
    }

    /** The unviewed count ALERTS_COUNT now answers for the type, -1 when it lists none. */
    private static int unviewed(String type) {
        // Each call asks the server again, so a waitUntil on this call sees later changes. Entries
        // are matched by their alertType string.
        JSONArray detail = Robo.<JSONObject>ask(Api::AlertsCountGet).optJSONArray("alertDetail");
        for (int i = 0; i < detail.length(); i++) {
            if (type.equals(detail.optJSONObject(i).optString("alertType"))) {
                return detail.optJSONObject(i).optInt("unviewedCount");
            }
        }
        return -1;
    }

    private static AlertList open(Intent intent, int rows) {
        // Starts an AlertList from the given intent and waits until exactly that many rows are
        // shown.
        AlertList alerts = Robo.start(AlertList.class, intent);
        RecyclerView list = list(alerts);
        Robo.waitUntil("alerts", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return alerts;
    }

    private static Intent tap(AlertList alerts) {
        // Taps the first alert and returns the intent it starts.
        Robo.tapRow(list(alerts), 0);
        return Robo.nextStarted(alerts);
    }

    @Test
    public void inboxOpensOneTypesAlertsWhichAreMarkedReadAndOpenTheAssignment() {
        Inbox inbox = inbox();
        RecyclerView inboxList = list(inbox);
        // Row 1 is the missing-assignments alert type with a badge of 1.
        Robo.tapRow(inboxList, 1);
        Intent open = Robo.nextStarted(inbox);
        assertEquals("MissingAssignment", open.getStringExtra("alertType"));
        // This type lists a single alert.
        AlertList alerts = open(open, 1);
        Robo.screenshot(alerts, "alert_list");
        assertEquals("Missing assignments", String.valueOf(alerts.getTitle()));
        assertEquals("Emma Miller|Algebra II|Chapter 5 worksheet", rowText(list(alerts), 0));

        Intent assignment = tap(alerts);
        assertEquals(AccountAssignment.class.getName(), assignment.getComponent().getClassName());
        // The assignment reaches the next screen as JSON text in the "assignment" extra.
        assertTrue(assignment.getStringExtra("assignment").contains("\"description\":\"Chapter 5 worksheet\""));

        // The server's unviewed count for the type drops to 0 once the alert has been opened.
        Robo.waitUntil("read on the server", () -> unviewed("MissingAssignment") == 0);
        // The result carries no data; the inbox row afterwards loses its "|1" badge text.
        shadowOf(inbox).receiveResult(open, Activity.RESULT_OK, null);
        assertEquals("Missing assignments", rowText(inboxList, 1));
    }

    @Test
    public void eachKindOfAlertShowsItsDetailAndOpensItsScreen() {
        // The alert list is started directly here, without going through the inbox, so only the
        // login is needed first.
        Robo.chooseDistrict("alpha.qa.example");
        Robo.nextStarted(Robo.logIn("kmiller", "parent-01"));

        AlertList grades = open(new Intent().putExtra("alertType", "ClassGradeUpdate"), 1);
        assertEquals("Noah Miller|English 7|Meets (3)", rowText(list(grades), 0));
        Intent cls = tap(grades);
        assertEquals(AccountClass.class.getName(), cls.getComponent().getClassName());
        // The class screen gets the account, a fromAlert flag and the class as JSON text.
        assertEquals(3002, cls.getIntExtra("accountID", 0));
        assertTrue(cls.getBooleanExtra("fromAlert", false));
        assertTrue(cls.getStringExtra("class").contains("\"classID\":811"));

        AlertList cafeteria = open(new Intent().putExtra("alertType", "CafeteriaBalance"), 1);
        assertEquals("Noah Miller|Alpha Middle School|$3.25", rowText(list(cafeteria), 0));
        Intent link = tap(cafeteria);
        assertEquals(CustomLink.class.getName(), link.getComponent().getClassName());
        // The cafeteria alert opens the lunch menu PDF through CustomLink's "url" extra.
        assertEquals("http://alpha.qa.example/files/pdf/secondary-lunch-menu.pdf", link.getStringExtra("url"));
    }
}
