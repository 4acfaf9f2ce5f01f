/*
 * Robolectric tests for ChooseDistrict covering search by name, the two-character minimum, empty
 * results, unsubscribed districts and schools, a district that needs login, missing network and
 * search by device location. The screen's state is read from which child of its ViewFlipper is
 * shown, compared with START, RESULTS and EMPTY. The type helper sets the search text and idles
 * the main looper so queued work runs. The text helper lays out the list before reading a row, and
 * latestMessage reads the newest alert dialog.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melnofen.community.thompson.ChooseDistrict;
import com.melnofen.community.thompson.HomeScreen;
import com.melnofen.community.thompson.Login;
import com.melnofen.community.thompson.R;
import com.melnofen.community.thompson.Robo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;

/** Choosing the district from the app's start, against the school search and district stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooseDistrictTest {
    // Flipper children of choose_district_v2.
    private static final int START = 0;
    /**
     * The flipper child indexes for search results and for the empty result.
     */
    private static final int RESULTS = 1;
    private static final int EMPTY = 2;

    @BeforeClass
    public static void server() {
        StandIn.ensureRunning();
    }

    @Before
    public void fresh() {
        // Only the app is reinstalled here; the StandIn server keeps its data between tests.
        Robo.freshInstall();
    }

    @Test
    public void searchByNameDrillsIntoTheDistrictAndPicksASchool() {
        ChooseDistrict choose = Robo.start(ChooseDistrict.class, new Intent());
        RecyclerView list = (RecyclerView) choose.findViewById(android.R.id.list);
        type(choose, "alpha");
        // Results arrive asynchronously, so the test polls until the flipper shows them.
        Robo.waitUntil("search results", () -> shown(choose) == RESULTS);
        assertEquals("Alpha Unified School District", text(list, 0, android.R.id.text1));
        assertEquals("Springfield, UT", text(list, 0, android.R.id.text2));
        Robo.screenshot(choose, "choose-district-search");

        // The district's schools, and Back to the districts.
        Robo.tapRow(list, 0);
        // The district's schools replace the districts in the same list, so the flipper stays on
        // RESULTS while the search field is hidden.
        assertEquals(RESULTS, shown(choose));
        assertEquals(View.GONE, choose.findViewById(R.id.search_field).getVisibility());
        assertEquals("Alpha High School", text(list, 0, 0));
        // Row 4 is the entry for other schools in the district, after four schools.
        assertEquals(choose.getString(R.string.all_other_schools_in_district), text(list, 4, 0));
        Robo.screenshot(choose, "choose-district-schools");
        // Back returns to the district results and shows the search field again, not leaving the
        // screen.
        choose.onBackPressed();
        assertEquals(RESULTS, shown(choose));
        assertEquals(View.VISIBLE, choose.findViewById(R.id.search_field).getVisibility());
        assertEquals("Springfield, UT", text(list, 0, android.R.id.text2));

        // The first tap opens Alpha's schools and the second picks the first school, Alpha High
        // School.
        Robo.tapRow(list, 0);
        Robo.tapRow(list, 0);
        // Alpha shows public content, so the pick leads home with the district's settings stored.
        assertEquals(HomeScreen.class.getName(), Robo.nextStarted(choose).getComponent().getClassName());
        assertTrue(choose.isFinishing());
        assertEquals("alpha.qa.example", PLUtil.getVirtualHost());
        assertEquals("Alpha Unified School District", SettingsManager.getString(SettingsManager.Setting.OrgName, ""));
        // The district's GoogleLogin setting is stored as true.
        assertTrue(SettingsManager.getBoolean(SettingsManager.Setting.GoogleLogin, false));
    }

    @Test
    public void searchNeedsTwoCharactersAndEndsInResultsOrNone() {
        ChooseDistrict choose = Robo.start(ChooseDistrict.class, new Intent());
        RecyclerView list = (RecyclerView) choose.findViewById(android.R.id.list);
        type(choose, "a");
        // One character starts no search, so the start child stays shown.
        assertEquals(START, shown(choose));

        type(choose, "zz");
        Robo.waitUntil("no results", () -> shown(choose) == EMPTY);
        assertEquals(choose.getString(R.string.No_results), ((TextView) choose.findViewById(android.R.id.empty)).getText().toString());

        // All six districts are in UT; the service lists four and a "more matches" row, which does nothing.
        type(choose, "ut");
        Robo.waitUntil("results", () -> shown(choose) == RESULTS);
        // Five rows are the four listed districts plus the "more matches" row.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(choose.getString(R.string.more_matches), text(list, 4, android.R.id.text1));
        Robo.tapRow(list, 4);
        // Tapping the "more matches" row shows no dialog and starts no activity.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(choose).getNextStartedActivity());
    }

    @Test
    public void organizationsWithoutAHostAreNotSubscribed() {
        ChooseDistrict choose = Robo.start(ChooseDistrict.class, new Intent());
        RecyclerView list = (RecyclerView) choose.findViewById(android.R.id.list);
        type(choose, "charlie");
        Robo.waitUntil("results", () -> shown(choose) == RESULTS);
        Robo.tapRow(list, 0);
        // Charlie has no host, so tapping it shows the district error dialog.
        assertEquals(choose.getString(R.string.not_subscribed_error_district), latestMessage());

        type(choose, "alpha");
        // The flipper may still show RESULTS from the Charlie search, so the wait also needs
        // Alpha's location in row 0 to know the list has changed.
        Robo.waitUntil("Alpha", () -> shown(choose) == RESULTS && "Springfield, UT".equals(text(list, 0, android.R.id.text2)));
        Robo.tapRow(list, 0);
        Robo.tapRow(list, 3); // Cedar Charter School
        assertEquals(choose.getString(R.string.not_subscribed_error_school), latestMessage());
        assertNull(shadowOf(choose).getNextStartedActivity());
        // Neither error stores a host, so the virtual host stays empty.
        assertEquals("", PLUtil.getVirtualHost());
    }

    @Test
    public void aDistrictRequiringLoginOpensLoginAndClosesOnceLoggedIn() {
        ChooseDistrict choose = Robo.start(ChooseDistrict.class, new Intent());
        RecyclerView list = (RecyclerView) choose.findViewById(android.R.id.list);
        type(choose, "bravo");
        Robo.tapRow(list, 0);
        assertEquals(Login.class.getName(), Robo.nextStarted(choose).getComponent().getClassName());
        // The host is stored before login, and ChooseDistrict stays open until the login succeeds.
        assertEquals("bravo.qa.example", PLUtil.getVirtualHost());
        assertFalse(choose.isFinishing());

        Login login = Robo.logIn("bravo.parent", "parent-02");
        Robo.nextStarted(login);
        // Once logged in, the screen finishes asynchronously, so the test polls for it.
        Robo.waitUntil("ChooseDistrict to close", choose::isFinishing);
    }

    @Test
    public void withoutNetworkItWarnsAndDoesNotSearch() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, the screen warns at start and typing below leaves it on START.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ChooseDistrict choose = Robo.start(ChooseDistrict.class, new Intent());
        assertEquals(choose.getString(R.string.network_required), latestMessage());
        type(choose, "alpha");
        assertEquals(START, shown(choose));
    }

    @Test
    public void locationMenuSearchesNearTheDevice() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The location feature and an enabled GPS provider are needed for the menu to offer
        // location search.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ChooseDistrict choose = Robo.start(ChooseDistrict.class, new Intent());
        RecyclerView list = (RecyclerView) choose.findViewById(android.R.id.list);

        // The device has a location, so the menu offers the location search.
        MenuItem item = shadowOf(choose).getOptionsMenu().findItem(R.id.menu_local);
        choose.onOptionsItemSelected(item);
        assertTrue(item.isChecked());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.2338);
        here.setLongitude(-111.6585);
        // The simulated fix reaches the screen's location listener, which then searches near it.
        shadowOf(lm).simulateLocation(here);
        Robo.waitUntil("nearby districts", () -> shown(choose) == RESULTS);
        assertEquals("Alpha Unified School District", text(list, 0, android.R.id.text1));
        Robo.screenshot(choose, "choose-district-location");
    }

    private static void type(ChooseDistrict choose, String text) {
        ((EditText) choose.findViewById(R.id.search_field)).setText(text);
        // Idling the main looper runs the work posted by the text change before the caller checks
        // the flipper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int shown(ChooseDistrict choose) {
        return ((ViewFlipper) choose.findViewById(R.id.flipper)).getDisplayedChild();
    }

    /** The text of a row's view (0: the one-line row itself), as laid out on screen. */
    private static String text(RecyclerView list, int row, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // The list is measured and laid out at 480x4000 so rows are bound; otherwise
        // findViewHolderForAdapterPosition returns null.
        list.layout(0, 0, 480, 4000);
        View view = list.findViewHolderForAdapterPosition(row).itemView;
        // An id of 0 reads the row view itself as a TextView; any other id reads that child view.
        return ((TextView) (id == 0 ? view : view.findViewById(id))).getText().toString();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
