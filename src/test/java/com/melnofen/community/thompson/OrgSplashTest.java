/*
 * Checks the organization contact card, with a fresh install before each test and the server data
 * left as it is. Logged out, the card loads the district from the server, and each field's tap
 * starts a map query, a dial or a browser intent. A tap on the container closes the card. Logged
 * in, the card reads the organization from the local table, which the test proves by changing the
 * stored phone first.
 */
package com.melnofen.community.thompson;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.model.Organization;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

/** The login organization's contact card, from the launcher against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrgSplashTest {
    @Before
    public void server() {
        // Unlike the other classes, this one makes sure the server runs before every test, not
        // once per class.
        StandIn.ensureRunning();
        Robo.freshInstall();
        Robo.forgetOrganizationLoads();
    }

    private static String shown(OrgSplash splash, int id) {
        // Reads the text of a TextView by id.
        return ((TextView) splash.findViewById(id)).getText().toString();
    }

    private static Intent tap(OrgSplash splash, int id) {
        // Returns the next started intent, or null if the click started nothing.
        splash.findViewById(id).performClick();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void contactCardShowsTheDistrictAndOpensEach() {
        // Nobody is logged in, so the server names the district.
        OrgSplash splash = Robo.follow(Robo.openFromHome("Contact Us"));
        // The progress bar is hidden once the card has its data.
        Robo.waitUntil("the contact card", () -> splash.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        Robo.screenshot(splash, "contact");
        assertEquals("100 Main Street\nSpringfield, UT  84663", shown(splash, R.id.address));
        assertEquals("(801) 555-0100", shown(splash, R.id.phone));
        assertEquals("http://alpha.qa.example/files/web/alpha-unified.html", shown(splash, R.id.url));

        // The map query joins the address and, in parentheses, the organization's name.
        assertEquals("http://maps.google.com/maps?q=100 Main Street\nSpringfield, UT  84663 (Alpha Unified School District)",
                tap(splash, R.id.address).getData().toString());
        // The dial intent uses the tel scheme with the number exactly as shown.
        assertEquals("tel:(801) 555-0100", tap(splash, R.id.phone).getData().toString());
        assertEquals("http://alpha.qa.example/files/web/alpha-unified.html", tap(splash, R.id.url).getData().toString());
        // A tap on the card's background closes the screen.
        splash.findViewById(R.id.container).performClick();
        assertEquals(true, splash.isFinishing());
    }

    @Test
    public void aLoggedInUsersOrganizationComesFromTheLocalTable() {
        Robo.chooseDistrict("alpha.qa.example");
        HomeScreen home = Robo.follow(Robo.nextStarted(Robo.logIn("kmiller", "parent-01")));
        // A one-element array lets the callback set a flag the wait can read.
        final boolean[] stored = { false };
        // Waiting for the completion callback ensures the table is filled before one row of it is
        // changed.
        Organization.loadOrganizationsWithCompletion("OrgSplashTest", orgs -> stored[0] = true);
        Robo.waitUntil("the organizations stored", () -> stored[0]);
        // The stored copy differs from the server's, so the card shows which one it read.
        Organization district = DatabaseUtil.queryForId(Organization.class, 100);
        // Organization 100 is the district; its stored phone is changed and saved back.
        district.setPhone("(801) 555-0199");
        DatabaseUtil.createOrUpdate(district);
        OrgSplash splash = Robo.follow(Robo.openRow(home, "Contact Us"));
        Robo.waitUntil("the contact card", () -> splash.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("100 Main Street\nSpringfield, UT  84663", shown(splash, R.id.address));
        // The card shows the changed phone, which exists only in the local table.
        assertEquals("(801) 555-0199", shown(splash, R.id.phone));
    }
}
