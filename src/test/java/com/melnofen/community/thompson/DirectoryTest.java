/*
 * Robolectric tests of the directory screens against the StandIn server. Before each test the
 * server is made to run and the app is freshly installed; the tests use helpers that wait for rows
 * to load, find an info row by its label, and type into the search view. One test browses from the
 * directory to an organization, its staff list and one account, checking the extras on each
 * started intent. Another test covers search filtering. Two more tests cover directories that hold
 * a single organization, and a directory missing from the stored home info.
 */
package com.melnofen.community.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.OrganizationAccountList;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.SettingsManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

/** The directory, an organization's info and its accounts, from the launcher against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DirectoryTest {
    @Before
    public void server() {
        StandIn.ensureRunning();
        Robo.freshInstall();
        Robo.forgetOrganizationLoads();
    }

    private static RecyclerView loaded(Activity a) {
        RecyclerView list = (RecyclerView) a.findViewById(android.R.id.list);
        // Rows load asynchronously, so the wait ends once the adapter reports any rows at all.
        Robo.waitUntil("rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** The row of OrganizationInfo with the given label. */
    private static View infoRow(Activity info, String label) {
        ViewGroup rows = (ViewGroup) info.findViewById(R.id.organization_info_rows);
        // This is a linear scan of the info rows by their label text; an AssertionError that names
        // the label means no row matched.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (label.equals(((TextView) rows.getChildAt(i).findViewById(R.id.organization_info_row_label)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Types into the directory's search view, as the user does, and waits for rows ending as given. */
    private static List<String> search(SearchView view, RecyclerView list, String query, String last) {
        // Passing false sets the text without submitting it, which drives the same filtering as
        // typing.
        view.setQuery(query, false);
        Robo.waitUntil("results for " + query, () -> {
            List<String> rows = Robo.rowTexts(list);
            // The wait keys on the last row, because the account search results arrive after the
            // organization filter.
            return !rows.isEmpty() && rows.get(rows.size() - 1).equals(last);
        });
        // The rows are read again after the wait, so the list returned is the settled one.
        return Robo.rowTexts(list);
    }

    /** Picks the district, logs in and taps Directory on the home screen Login opens. */
    private static Intent directoryAfterLogIn(String host, String user, String password) {
        Robo.chooseDistrict(host);
        // The intent Login starts is followed to get the home screen.
        HomeScreen home = Robo.follow(Robo.nextStarted(Robo.logIn(user, password)));
        return Robo.openRow(home, "Directory");
    }

    @Test
    public void browseOpensAnOrganizationItsStaffAndAnAccount() {
        Directory directory = Robo.follow(directoryAfterLogIn("alpha.qa.example", "kmiller", "parent-01"));
        RecyclerView list = loaded(directory);
        Robo.screenshot(directory, "directory");
        // Statuses differ, so each organization's status is listed; the parent's schools come
        // under "My Schools" and leave their group.
        assertEquals(Arrays.asList("School Status", "Alpha Unified School District", "Transportation Department", "Alpha High School",
                "Alpha Middle School", "Maple Elementary School", "My Schools", "Alpha High School", "Alpha Middle School",
                "District", "Alpha Unified School District", "Transportation Department", "Schools", "Maple Elementary School"),
                Robo.rowTexts(list));

        // Row 7 is "Alpha High School" under "My Schools", counting from "School Status" at 0.
        Robo.tapRow(list, 7);
        OrganizationInfo info = Robo.follow(Robo.nextStarted(directory));
        Robo.screenshot(info, "organization-info");
        assertEquals("Alpha High School", ((TextView) info.findViewById(R.id.organization_info_name)).getText().toString());

        infoRow(info, "Staff directory").performClick();
        OrganizationAccountList accounts = Robo.follow(Robo.nextStarted(info));
        RecyclerView accountList = loaded(accounts);
        Robo.screenshot(accounts, "accounts");
        assertEquals("Alpha High School", accounts.getTitle().toString());
        assertEquals(Arrays.asList("Mark Olsen", "Administrators", "Mark Olsen", "Teachers", "Linda Park", "James Carter"), Robo.rowTexts(accountList));

        // Row 4 is "Linda Park"; rows 1 and 3 are group headers.
        Robo.tapRow(accountList, 4);
        Intent account = Robo.nextStarted(accounts);
        assertEquals(AccountInfo.class.getName(), account.getComponent().getClassName());
        // The account is identified by an int extra, 2003 for Linda Park, the same ID the search
        // test reaches.
        assertEquals(2003, account.getIntExtra("accountID", 0));
        assertTrue(account.getBooleanExtra("inDirectory", false));
        Activity accountInfo = Robo.follow(account);
        loaded(accountInfo);
        Robo.screenshot(accountInfo, "account-info");
    }

    @Test
    public void searchFiltersOrganizationsAndSearchesAccountsFromTwoCharacters() {
        Directory directory = Robo.follow(Robo.openFromHome("Directory"));
        RecyclerView list = loaded(directory);
        List<String> all = Robo.rowTexts(list);
        MenuItem item = shadowOf(directory).getOptionsMenu().findItem(R.id.menu_search);
        item.expandActionView();
        SearchView view = (SearchView) item.getActionView();

        // One character filters the organizations only and asks for more.
        List<String> rows = search(view, list, "m", "Please enter at least 2 characters.");
        assertEquals(Arrays.asList("Middle School", "Alpha Middle School", "Elementary School", "Maple Elementary School", "Department",
                "Transportation Department", "Search Results", "Please enter at least 2 characters."), rows);

        rows = search(view, list, "maple", "No results");
        assertEquals(Arrays.asList("Elementary School", "Maple Elementary School", "Search Results", "No results"), rows);

        // The leading space still finds the account, and the organization section is gone because
        // no organization matches.
        rows = search(view, list, " Park", "Park, Linda");
        Robo.screenshot(directory, "search");
        // Search results show the name as "last, first", under the account's group.
        assertEquals(Arrays.asList("Teachers", "Park, Linda"), rows);
        Robo.tapRow(list, 1);
        Intent account = Robo.nextStarted(directory);
        assertEquals(AccountInfo.class.getName(), account.getComponent().getClassName());
        assertEquals(2003, account.getIntExtra("accountID", 0));

        // Clearing the text, or closing the search, shows the whole directory again.
        view.setQuery("", false);
        // No wait is needed here, because the full list is expected back as soon as the text is
        // cleared.
        assertEquals(all, Robo.rowTexts(list));
        search(view, list, "park", "Park, Linda");
        // Collapsing the action view must restore the list as well, so the text is first set to a
        // query that filters it.
        item.collapseActionView();
        assertEquals(all, Robo.rowTexts(list));
    }

    @Test
    public void aSingleOrganizationDirectoryOpensThatOrganization() {
        // Bravo's directory lists one organization.
        Directory directory = Robo.follow(directoryAfterLogIn("bravo.qa.example", "bravo.parent", "parent-02"));
        Intent next = Robo.nextStarted(directory);
        // With one organization, the directory finishes itself and starts OrganizationInfo instead
        // of listing rows.
        assertTrue(directory.isFinishing());
        assertEquals(OrganizationInfo.class.getName(), next.getComponent().getClassName());
        // Bravo's only organization is 201, in directory 20.
        assertEquals(201, next.getIntExtra("orgID", 0));
        assertEquals(20, next.getIntExtra("directoryID", 0));
        OrganizationInfo info = Robo.follow(next);
        TextView name = (TextView) info.findViewById(R.id.organization_info_name);
        // The name arrives with the organization's data, so the test waits for it.
        Robo.waitUntil("the organization", () -> "Bravo High School".equals(name.getText().toString()));
        Robo.screenshot(info, "single-organization");
    }

    @Test
    public void aDirectoryMissingFromTheStoredInfoIsStillListed() throws Exception {
        Robo.chooseDistrict("alpha.qa.example");
        // Home info stored before this directory existed, as when a notification opens it.
        SettingsManager.setJsonObject(SettingsManager.Setting.DirectoryInfo,
                new JSONObject("{\"99\": {\"hasMultipleOrgs\": false, \"type\": \"ORG\", \"orgID\": 100}}"));
        Directory directory = Robo.start(Directory.class, new Intent().putExtra("extraID", 10));
        assertEquals("School Status", Robo.rowTexts(loaded(directory)).get(0));
        // Directory 10 has no stored entry, so it is listed normally and no single-organization
        // jump is started.
        assertEquals(null, shadowOf(directory).getNextStartedActivity());
    }
}
