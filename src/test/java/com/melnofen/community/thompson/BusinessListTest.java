/*
 * Robolectric tests of the Places business list, opened from the home screen. They drive its
 * search view, its category dialog and a tap on a row that opens OrganizationInfo. Before each
 * test the StandIn server is ensured running, the app is freshly installed and
 * Robo.forgetOrganizationLoads is called. rowsOnceShown polls until the list's row texts equal the
 * expected names exactly and in order, so a check can't pass on a half-filtered list.
 */
package com.melnofen.community.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.OrganizationInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/** A business type's businesses, searched, filtered by category and opened, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BusinessListTest {
    /**
     * Every business shown with no search or category, in list order.
     */
    private static final List<String> ALL = Arrays.asList("Eagle Pizza", "Springfield Public Library", "Summit Dental");

    @Before
    public void server() {
        StandIn.ensureRunning();
        Robo.freshInstall();
        Robo.forgetOrganizationLoads();
    }

    /**
     * Returns the row texts read once more after the wait; the wait only ends once the adapter is
     * set and the texts match expected exactly.
     */
    private static List<String> rowsOnceShown(RecyclerView list, List<String> expected) {
        Robo.waitUntil("rows " + expected, () -> list.getAdapter() != null && Robo.rowTexts(list).equals(expected));
        return Robo.rowTexts(list);
    }

    @Test
    public void placesAreListedSearchedFilteredAndOpened() {
        Intent places = Robo.openFromHome("Places");
        BusinessList businesses = Robo.follow(places);
        RecyclerView list = (RecyclerView) businesses.findViewById(android.R.id.list);
        // A business the server does not display is left out.
        rowsOnceShown(list, ALL);
        Robo.screenshot(businesses, "places");

        // Search matches names and tags, ignoring case; a blank query lists them all again.
        MenuItem item = shadowOf(businesses).getOptionsMenu().findItem(R.id.menu_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // Passing false applies the query as it is typed, without submitting it; "HEALTH" only
        // matches Summit Dental.
        search.setQuery("HEALTH", false);
        rowsOnceShown(list, Arrays.asList("Summit Dental"));
        search.setQuery("pizza", false);
        rowsOnceShown(list, Arrays.asList("Eagle Pizza"));
        // A query of spaces counts as blank, so all three rows return.
        search.setQuery("  ", false);
        rowsOnceShown(list, ALL);
        item.collapseActionView();

        // A category keeps the businesses tagged with it, and is remembered for this type.
        businesses.onOptionsItemSelected(new RoboMenuItem(R.id.menu_switch));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog lists five entries, with "All" at index 0 and "Family" at index 2; clicking
        // index 2 keeps the two businesses tagged Family.
        assertEquals(5, dialog.getListView().getAdapter().getCount());
        assertEquals("All", dialog.getListView().getAdapter().getItem(0));
        assertEquals("Family", dialog.getListView().getAdapter().getItem(2));
        shadowOf(dialog).clickOnItem(2);
        rowsOnceShown(list, Arrays.asList("Eagle Pizza", "Springfield Public Library"));
        // Picking a category sets the title to the type name, " - ", then the category.
        assertEquals("Places - Family", businesses.getTitle().toString());
        Robo.screenshot(businesses, "family");

        // Following the same intent opens a new BusinessList; seeing the same two rows and title
        // there shows the Family choice was stored for this type.
        BusinessList again = Robo.follow(places);
        rowsOnceShown((RecyclerView) again.findViewById(android.R.id.list), Arrays.asList("Eagle Pizza", "Springfield Public Library"));
        assertEquals("Places - Family", again.getTitle().toString());

        // Row 0 of the filtered list is Eagle Pizza, so the info screen must show that business.
        Robo.tapRow(list, 0);
        Intent open = Robo.nextStarted(businesses);
        assertEquals(OrganizationInfo.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("isBusiness", false));
        OrganizationInfo info = Robo.follow(open);
        Robo.screenshot(info, "business-info");
        assertEquals("Business Info", info.getTitle().toString());
        assertEquals("Eagle Pizza", ((TextView) info.findViewById(R.id.organization_info_name)).getText().toString());
        ViewGroup rows = (ViewGroup) info.findViewById(R.id.organization_info_rows);
        // The categories row is the last child of the rows group, with its categories joined by ",
        // ".
        View categories = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals("Categories", ((TextView) categories.findViewById(R.id.organization_info_row_label)).getText().toString());
        assertEquals("Food, Family", ((TextView) categories.findViewById(R.id.organization_info_row_value)).getText().toString());
    }

    @Test
    public void allShowsEveryBusinessAgain() {
        BusinessList businesses = Robo.follow(Robo.openFromHome("Places"));
        RecyclerView list = (RecyclerView) businesses.findViewById(android.R.id.list);
        rowsOnceShown(list, ALL);
        businesses.onOptionsItemSelected(new RoboMenuItem(R.id.menu_switch));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        rowsOnceShown(list, Arrays.asList("Summit Dental"));
        businesses.onOptionsItemSelected(new RoboMenuItem(R.id.menu_switch));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        rowsOnceShown(list, ALL);
        assertEquals("Places", businesses.getTitle().toString());
    }
}
