/*
 * Drives a parent's account pages, and a child's, through their screens against the StandIn
 * server, which is reset before each test. Helpers navigate (myAccount, child, tap, edit), lay
 * lists out tall enough to show their rows and search their text (row, text, find, waitRow), and
 * read the server's copy of an account (serverAccount) to confirm a change was saved. Every wait
 * goes through Robo.waitUntil, so the main looper keeps running while requests finish on other
 * threads.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.melnofen.community.thompson.HomeScreen;
import com.melnofen.community.thompson.Robo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** A family's account pages, from HomeScreen's My Account, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountPagesTest {
    @BeforeClass
    public static void server() {
        StandIn.ensureRunning();
    }

    @Before
    public void reset() {
        // Called before every test, so changes one test makes on the server, such as the new
        // password, are reset before the next test.
        StandIn.reset();
    }

    /** Picks alpha, logs in as kmiller and opens My Account from the home screen. */
    static AccountInfo myAccount() {
        // The district comes first, since a fresh install asks for it before login.
        Robo.chooseDistrict("alpha.qa.example");
        // The login's next intent is followed to get the HomeScreen instance that openRow needs.
        HomeScreen home = Robo.follow(Robo.nextStarted(Robo.logIn("kmiller", "parent-01")));
        return loaded(Robo.follow(Robo.openRow(home, "My Account")));
    }

    static <T extends PLAccountActivity> T loaded(T activity) {
        // Tests read rows only after account is non-null, so they don't check a screen that has
        // not read its account yet.
        Robo.waitUntil("the account", () -> activity.account != null);
        return activity;
    }

    /** The row of the screen's list whose text contains the given text. */
    static View row(Activity activity, String text) {
        RecyclerView list = (RecyclerView) activity.findViewById(android.R.id.list);
        // A list that hasn't been laid out has width 0, and 480 is used then, as in Robo.
        int width = list.getWidth() > 0 ? list.getWidth() : 480;
        // The 20000 height lets long lists lay out the wanted row as a child; only laid-out
        // children are searched, so a row below that height would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches on any part of the row's combined text, so a row with a title and a detail
            // matches either one.
            if (text(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // null when no laid-out row matches; callers wait with waitRow, or assert null for rows
        // that must be absent.
        return null;
    }

    static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // A group's text is its children's texts, depth first, each followed by a newline; a view
        // with a title and a detail TextView gives "title\ndetail\n". Any other view gives "".
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(text(((ViewGroup) view).getChildAt(i))).append('\n');
        }
        return all.toString();
    }

    /** The first text view under root whose text contains the given text. */
    static TextView find(View root, String text) {
        // Views that aren't shown are skipped, so text that is present but hidden is not found.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text) && root.isShown()) {
            return (TextView) root;
        }
        // Depth first, so the first shown match in child order wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The account as the server now answers it. */
    static JSONObject serverAccount(int accountID) {
        AtomicReference<JSONObject> account = new AtomicReference<>();
        VolleyFuture<JSONObject> future = new VolleyFuture<>();
        Api.AccountGet(accountID, future);
        // getOrNull blocks, so it runs on its own thread while waitUntil keeps idling the main
        // looper on this one.
        new Thread(() -> account.set(future.getOrNull())).start();
        // Waits for a non-null answer; a null one keeps it waiting until the timeout.
        Robo.waitUntil("the server's account", () -> account.get() != null);
        return account.get();
    }

    static Intent tap(Activity activity, String text) {
        // waitRow comes first because the row may appear only once data arrives; the looper is
        // then idled so work the click posts runs before the intent is read.
        waitRow(activity, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // null if the tap started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void accountInfoShowsProfileContactsAndOpensTheChildsPages() {
        AccountInfo mine = myAccount();
        Robo.screenshot(mine, "my-account");
        assertTrue(row(mine, "Karen Miller") != null);
        assertEquals(Intent.ACTION_DIAL, tap(mine, "(801) 555-0150").getAction());
        assertEquals(Intent.ACTION_SENDTO, tap(mine, "(801) 555-0151").getAction());
        assertEquals(Intent.ACTION_CHOOSER, tap(mine, "karen.miller@mail.example").getAction());
        assertTrue(tap(mine, "321 Oak Street").getDataString().startsWith("geo:"));
        // The parent's own page has no academic rows; those are on the child's page, reached
        // through the child's row below.
        assertTrue(row(mine, "Academic Information") == null);

        // The child's page is a second AccountInfo, waited on like the parent's before its rows
        // are tapped.
        AccountInfo emma = loaded(Robo.follow(tap(mine, "Emma Miller")));
        Robo.screenshot(emma, "emma");
        assertEquals(AccountClasses.class.getName(), tap(emma, "Classes").getComponent().getClassName());
        assertEquals(AccountAttendance.class.getName(), tap(emma, "Attendance").getComponent().getClassName());
        assertEquals(AccountBusRoutes.class.getName(), tap(emma, "Bus").getComponent().getClassName());
        assertEquals(Library.class.getName(), tap(emma, "Library").getComponent().getClassName());
    }

    /** AccountEdit opened from My Account's Edit menu item. */
    static AccountEdit edit(AccountInfo mine) {
        // Calls the menu handler directly with a RoboMenuItem carrying the edit id, without
        // opening the options menu.
        mine.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        // AccountEdit is a PLAccountActivity too, so loaded waits until it has read its account.
        return loaded(Robo.follow(shadowOf(mine).getNextStartedActivity()));
    }

    static AlertDialog openPassword(AccountEdit edit) {
        edit.findViewById(R.id.changePassword).performClick();
        // The dialog fragment is shown through the main looper, so the looper is idled before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Found by its tag; a different tag gives null here and a NullPointerException.
        return (AlertDialog) ((ChangePasswordDialogFragment) edit.getSupportFragmentManager().findFragmentByTag("Change Password")).getDialog();
    }

    static void typePasswords(AlertDialog dialog, String current, String updated, String confirm) {
        ((EditText) dialog.findViewById(R.id.current)).setText(current);
        ((EditText) dialog.findViewById(R.id.updated)).setText(updated);
        ((EditText) dialog.findViewById(R.id.confirm)).setText(confirm);
    }

    static void done(AccountEditDeliveryAddress screen) {
        // The Done button sits in the action bar's custom view, not in the layout, so it is found
        // there.
        screen.getActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        // Idled so the click's work runs before the caller checks dialogs or finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogMessage() {
        // String.valueOf turns a missing message into "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void accountEditAddsDeletesAddressesAndChangesPictureAndPassword() throws Exception {
        AccountInfo mine = myAccount();
        AccountEdit edit = edit(mine);
        Robo.screenshot(edit, "edit");

        // The emails section's Add row opens AccountEditDeliveryAddress, which must finish loading
        // before text is typed into it.
        find(edit.findViewById(R.id.emails), "Add").performClick();
        AccountEditDeliveryAddress adding = loaded(Robo.follow(shadowOf(edit).getNextStartedActivity()));
        ((EditText) adding.findViewById(R.id.row_text)).setText("karen@work.example");
        Robo.screenshot(adding, "add-email");
        done(adding);
        // The screen finishes only after the save, so waiting on that keeps the server check from
        // running too early.
        Robo.waitUntil("the address saved", adding::isFinishing);
        // 4001 is the logged-in parent's account ID, the same one the broadcast test later reads
        // from the database.
        assertTrue(serverAccount(4001).toString().contains("karen@work.example"));
        // The open screens heard the account change.
        assertTrue(find(edit.findViewById(R.id.emails), "karen@work.example") != null);
        // Neither check waits: by the time the address screen finished, the change broadcast must
        // already have reached both open screens.
        assertTrue(row(mine, "karen@work.example") != null);

        ((View) find(edit.findViewById(R.id.smsNumbers), "555-0151").getParent()).findViewById(R.id.delete).performClick();
        // The delete button is a sibling of the number's text, so it is reached through the text
        // view's parent; the delete asks first, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robo.waitUntil("the address deleted", () -> find(edit.findViewById(R.id.smsNumbers), "555-0151") == null);
        assertTrue(!serverAccount(4001).toString().contains("555-0151"));

        edit.findViewById(R.id.profileImage).performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        Robo.screenshot(edit, "picture-choices");
        // The last choice removes the picture. The "x" default keeps a missing key from counting
        // as an empty URL.
        choices.getListView().performItemClick(null, choices.getListView().getCount() - 1, 0);
        Robo.waitUntil("the picture removed", () -> "".equals(serverAccount(4001).optString("profilePicURL", "x")));

        // An 8x8 PNG in a temp file gives the upload a real image to read.
        File png = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        edit.findViewById(R.id.profileImage).performClick();
        choices = ShadowAlertDialog.getLatestAlertDialog();
        // Here the last choice starts an activity, and its result is fed back below with the temp
        // file's URI, as if that file had been picked.
        choices.getListView().performItemClick(null, choices.getListView().getCount() - 1, 0);
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The upload is done once the server's URL lies under /files/profile/.
        Robo.waitUntil("the picture uploaded", () -> serverAccount(4001).optString("profilePicURL").contains("/files/profile/"));

        AlertDialog password = openPassword(edit);
        // The new password and its confirmation match, so the dialog's own checks pass and the
        // request is sent.
        typePasswords(password, "parent-01", "parent-99", "parent-99");
        Robo.screenshot(edit, "password");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Success shows only as a toast, so the wait compares the latest toast with the string
        // resource.
        Robo.waitUntil("the password changed", () -> edit.getString(R.string.Password_changed).equals(ShadowToast.getTextOfLatestToast()));
        // Logging in with the new password shows that the server stored it.
        assertEquals(com.melnofen.community.thompson.HomeScreen.class.getName(),
                Robo.nextStarted(Robo.logIn("kmiller", "parent-99")).getComponent().getClassName());
    }

    /** A child's account page, opened from My Account. */
    static AccountInfo child(String name) {
        // Starts from myAccount each time, so every call chooses the district and logs in again.
        return loaded(Robo.follow(tap(myAccount(), name)));
    }

    /** Waits until the screen's list shows a row with the text. */
    static View waitRow(Activity activity, String text) {
        Robo.waitUntil("a row with " + text, () -> row(activity, text) != null);
        // row is called again because the result found inside the wait isn't kept.
        return row(activity, text);
    }

    @Test
    public void gradesByTermOpenTheClassWithStandardsAndTheLegend() {
        // Grades, like Classes, opens AccountClasses.
        AccountClasses grades = loaded(Robo.follow(tap(child("Noah Miller"), "Grades")));
        waitRow(grades, "English 7");
        assertTrue(row(grades, "Semester 1") != null);
        assertTrue(row(grades, "Reading literature") != null);
        assertTrue(row(grades, "Meets (3)") != null);
        Robo.screenshot(grades, "grades");
        // Waits until the shadow's options menu holds the Help item, which checks that it is
        // offered before it is selected.
        Robo.waitUntil("the Help item", () -> shadowOf(grades).getOptionsMenu().findItem(R.id.menu_help) != null);
        grades.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        StandardsBasedGradesHelpActivity help = Robo.follow(shadowOf(grades).getNextStartedActivity());
        waitRow(help, "Exceeds");
        Robo.screenshot(help, "legend");

        // Tapping a class in the grades list opens AccountClass, whose standards, teacher and
        // overall rows are checked next.
        AccountClass english = loaded(Robo.follow(tap(grades, "English 7")));
        waitRow(english, "Cites textual evidence");
        assertTrue(row(english, "Ana Lopez") != null);
        assertTrue(row(english, "Overall") != null);
        Robo.screenshot(english, "grades-class");
    }

    @Test
    public void assignmentsUpcomingMissingAndByClassOpenTheirDetails() {
        AccountInfo emma = child("Emma Miller");
        AccountAssignments upcoming = loaded(Robo.follow(tap(emma, "Upcoming Assignments")));
        waitRow(upcoming, "Chapter 6 review");
        // The item that shows under Missing must not appear under Upcoming.
        assertTrue(row(upcoming, "Chapter 5 worksheet") == null);
        Robo.screenshot(upcoming, "upcoming");
        AccountAssignment one = Robo.follow(tap(upcoming, "Chapter 6 review"));
        waitRow(one, "Linda Park");
        assertTrue(row(one, "Due") != null);
        one.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        // The send choice opens a list, and item 0 leads to a chooser intent.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(one).getNextStartedActivity().getAction());
        Robo.screenshot(one, "assignment");

        AccountAssignments missing = loaded(Robo.follow(tap(emma, "Missing Assignments")));
        waitRow(missing, "Chapter 5 worksheet");
        assertTrue(row(missing, "Cell diagram") != null);

        // Class-level screens are reached through Classes and then the class, and their lists hold
        // only that class, as the Biology check shows.
        AccountClass algebra = loaded(Robo.follow(tap(loaded(Robo.follow(tap(emma, "Classes"))), "Algebra II")));
        AccountAssignments byClass = loaded(Robo.follow(tap(algebra, "Assignments")));
        waitRow(byClass, "Quiz 4");
        assertTrue(row(byClass, "Biology") == null);
        Robo.screenshot(byClass, "assignments-class");
    }

    @Test
    public void attendanceForTheAccountAndForOneClass() {
        AccountInfo emma = child("Emma Miller");
        AccountAttendance all = loaded(Robo.follow(tap(emma, "Attendance")));
        waitRow(all, "Unexcused absence");
        assertTrue(row(all, "Tardy") != null);
        Robo.screenshot(all, "attendance");

        AccountClass algebra = loaded(Robo.follow(tap(loaded(Robo.follow(tap(emma, "Classes"))), "Algebra II")));
        AccountAttendance one = loaded(Robo.follow(tap(algebra, "Attendance")));
        waitRow(one, "Tardy");
        // The class's attendance lists only that class's entries, so the absence in the full list
        // is missing here.
        assertTrue(row(one, "Unexcused absence") == null);
        Robo.screenshot(one, "attendance-class");
    }

    @Test
    public void busRoutesAreMarkedOnTheMapAndOpenTheAddress() {
        AccountBusRoutes bus = Robo.follow(tap(child("Emma Miller"), "Bus Info"));
        GoogleMap map = ((SupportMapFragment) bus.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // Zoom 15 is the sign that the camera fitted the single stop, so the marker checks run on
        // a settled map.
        Robo.waitUntil("the camera fitted to the stop", () -> map.getCameraPosition().zoom == 15);
        assertEquals(1, map.getMarkers().size());
        Marker stop = map.getMarkers().get(0);
        // A latitude tolerance of 1e-4 degrees is about 11 metres.
        assertEquals(40.2305, stop.getPosition().latitude, 1e-4);
        assertEquals("321 Oak Street, Springfield, UT", stop.getSnippet());
        Robo.screenshot(bus, "bus");

        // Tapping the route row shows the stop's info window; clicking that window opens the
        // address as a geo: view intent.
        tap(bus, "Route 12");
        assertTrue(stop.isInfoWindowShown());
        map.getOnInfoWindowClickListener().onInfoWindowClick(stop);
        Intent maps = shadowOf(bus).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertTrue(maps.getData().toString().startsWith("geo:"));
    }

    @Test
    public void libraryShowsTheBooksAndBalanceAndOpensTheLibraryPage() {
        Library library = loaded(Robo.follow(tap(child("Emma Miller"), "Library")));
        waitRow(library, "To Kill a Mockingbird");
        assertTrue(row(library, "The Giver") != null);
        // The balance has a view of its own, outside the list.
        assertTrue(((TextView) library.findViewById(R.id.library_balance)).getText().toString().contains("0.50"));
        Robo.screenshot(library, "library");
        library.findViewById(R.id.library_open).performClick();
        // The library button starts an intent whose data is the library's web page on the chosen
        // district's host.
        assertEquals("http://alpha.qa.example/files/web/alpha-high-library.html",
                shadowOf(library).getNextStartedActivity().getDataString());
    }

    @Test
    public void passwordRulesAndTheServersRefusal() {
        AccountEdit edit = edit(myAccount());
        AlertDialog dialog = openPassword(edit);
        // Each case holds current, new, confirmation and the expected toast; an empty confirmation
        // with a current password gives the new-password message.
        Object[][] cases = { { "", "parent-99", "parent-99", R.string.Supply_current_password },
                { "parent-01", "parent-99", "", R.string.Supply_new_password },
                { "parent-01", "parent-99", "parent-98", R.string.New_passwords_dont_match } };
        for (Object[] c : cases) {
            typePasswords(dialog, (String) c[0], (String) c[1], (String) c[2]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The same dialog is reused for each case, and only the latest toast is compared.
            assertEquals(edit.getString((Integer) c[3]), ShadowToast.getTextOfLatestToast());
        }
        // The confirmation is flagged while it is not the start of the new password.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.error_message).getVisibility());
        // "parent" is a prefix of "parent-99", so the flag clears.
        typePasswords(dialog, "parent-01", "parent-99", "parent");
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.error_message).getVisibility());
        // The flag also clears when the new password is corrected to the confirmation typed first.
        typePasswords(dialog, "parent-01", "parent-98", "parent-99");
        ((EditText) dialog.findViewById(R.id.updated)).setText("parent-99");
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.error_message).getVisibility());

        // These passwords pass the local checks, so the refusal comes from the server as a toast
        // while the dialog stays open.
        typePasswords(dialog, "wrong", "parent-99", "parent-99");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robo.waitUntil("the server's refusal", () -> "The current password is not correct.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void addressChecksServerErrorsEditsAndSchoolManagedOnes() {
        AccountEdit edit = edit(myAccount());
        // A number the school manages is not edited here; the schools' numbers are offered.
        find(edit.findViewById(R.id.phones), "555-0150").performClick();
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());

        find(edit.findViewById(R.id.addresses), "Add").performClick();
        AccountEditDeliveryAddress street = loaded(Robo.follow(shadowOf(edit).getNextStartedActivity()));
        ((EditText) street.findViewById(R.id.addressLine2)).setText("Apt 4");
        // With only the second address line filled, the screen rejects it at once with the
        // input-required message, which is read without waiting.
        done(street);
        assertEquals(edit.getString(R.string.You_must_provide_input), dialogMessage());
        ((EditText) street.findViewById(R.id.addressCity)).setText("Springfield");
        // Once a city is added, the local check passes, and the remaining errors come from the
        // server, joined by newlines into one message.
        done(street);
        Robo.waitUntil("the server's errors", () -> dialogMessage().equals("Please enter the street address.\nPlease enter the state.\nPlease enter the ZIP code."));

        find(edit.findViewById(R.id.emails), "karen.miller@mail.example").performClick();
        AccountEditDeliveryAddress email = loaded(Robo.follow(shadowOf(edit).getNextStartedActivity()));
        ((EditText) email.findViewById(R.id.row_text)).setText("karen@home.example");
        done(email);
        Robo.waitUntil("the address saved", email::isFinishing);
        String held = serverAccount(4001).toString();
        // Editing an existing email replaces it: the server's copy holds the new text and not the
        // old one.
        assertTrue(held.contains("karen@home.example") && !held.contains("karen.miller@mail.example"));

        // An address that is not stored and no type: a new phone number.
        AccountEditDeliveryAddress unknown = loaded(Robo.start(AccountEditDeliveryAddress.class, new Intent().putExtra("deliveryAddressID", 123456L)));
        // TYPE_MASK_CLASS keeps only the class bits, so variation flags on the field don't affect
        // the comparison.
        assertEquals(InputType.TYPE_CLASS_PHONE, ((EditText) unknown.findViewById(R.id.row_text)).getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void cachedListsAreShownWhileFreshAndFetchedWhenStale() {
        AccountInfo emma = child("Emma Miller");
        waitRow(loaded(Robo.follow(tap(emma, "Upcoming Assignments"))), "Chapter 6 review");
        // 3001 is the child's account ID; its cached upcoming list is edited directly in the
        // database.
        Account stored = DatabaseUtil.queryForId(Account.class, 3001);
        stored.setUpcomingAssignments(stored.getUpcomingAssignments().replace("Chapter 6 review", "Cached review"));
        DatabaseUtil.update(stored);
        // Opened again while still fresh, the screen shows the database copy instead of fetching.
        waitRow(loaded(Robo.follow(tap(emma, "Upcoming Assignments"))), "Cached review");
        // Clearing the updated time makes the cache stale, so the next open fetches from the
        // server and the edit disappears.
        PLUtil.clearUpdatedTime(PLUtil.Resource.ACCOUNT_ASSIGNMENTS, 3001, "upcoming");
        waitRow(loaded(Robo.follow(tap(emma, "Upcoming Assignments"))), "Chapter 6 review");
    }

    @Test
    public void accountChangesReachOnlyThatAccountsScreens() {
        AccountInfo mine = myAccount();
        Account stored = DatabaseUtil.queryForId(Account.class, 4001);
        stored.setName("Karen M. Miller");
        DatabaseUtil.update(stored);
        // A change broadcast for another account, 3001, must not refresh the parent's screen.
        PLUtil.sendBroadcast(new Intent("BROADCAST_ACCOUNT_CHANGED").putExtra("changeKey", 1).putExtra("accountID", 3001));
        // Idled so the broadcast has been handled before the absence is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(mine, "Karen M. Miller") == null);
        // The broadcast for 4001 makes the parent's screen show the name stored in the database.
        PLUtil.sendBroadcast(new Intent("BROADCAST_ACCOUNT_CHANGED").putExtra("changeKey", 1).putExtra("accountID", 4001));
        waitRow(mine, "Karen M. Miller");

        // A class that can't be read shows an error at once, and again when fetching it fails too.
        loaded(Robo.start(AccountClass.class, new Intent().putExtra("accountID", 3001).putExtra("class", "{")));
        String error = mine.getString(R.string.unable_to_retrieve, "class information");
        // Counts the shown AlertDialogs with exactly this message and waits for two; dialogs from
        // earlier steps have other texts and are not counted.
        Robo.waitUntil("the errors", () -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && error.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count() == 2);
    }
}
