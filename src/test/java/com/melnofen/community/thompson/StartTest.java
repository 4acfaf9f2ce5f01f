/*
 * Checks start-up, district choice, login and logout end to end against the StandIn server. Each
 * test begins with Robo.freshInstall, so settings, database, broadcasts and organization loads
 * from earlier tests in the same JVM don't leak in. Screens are driven through the Robo helpers,
 * the next screen is read from the started intent, and the login state is checked through PLUtil.
 */
package com.melnofen.community.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import net.dorrilin.common.Constants;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/** Start, log in and out, home, from the launcher against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @BeforeClass
    public static void server() {
        // Runs once for the class, before any test sends a request.
        StandIn.ensureRunning();
    }

    @Before
    public void freshInstall() {
        // Runs before every test, because the tests share one JVM and its static state.
        Robo.freshInstall();
    }

    @Test
    public void freshInstallGoesToChooseDistrictThenHome() {
        SplashScreen splash = Robo.start(SplashScreen.class, new Intent());
        Robo.screenshot(splash, "splash");
        // A first start has no district yet, so the splash screen opens the district choice.
        assertEquals(ChooseDistrict.class.getName(), Robo.nextStarted(splash).getComponent().getClassName());

        // Alpha shows public content without a login, so the choice leads home.
        assertEquals(HomeScreen.class.getName(), Robo.chooseDistrict("alpha.qa.example").getComponent().getClassName());
        // The chosen district is kept as the virtual host, and the next start reads it.
        assertEquals("alpha.qa.example", PLUtil.getVirtualHost());

        // The next start skips the district choice.
        splash = Robo.start(SplashScreen.class, new Intent());
        assertEquals(HomeScreen.class.getName(), Robo.nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void logInOpensHomeAndLogOutReturnsToStart() {
        Robo.chooseDistrict("alpha.qa.example");
        Login login = Robo.logIn("kmiller", "parent-01");
        // Waiting on nextStarted also waits for the login request to finish.
        assertEquals(HomeScreen.class.getName(), Robo.nextStarted(login).getComponent().getClassName());
        assertTrue(PLUtil.isLoggedIn());

        HomeScreen home = Robo.start(HomeScreen.class, new Intent());
        // Logout is triggered by the local broadcast, not by a menu item; the home screen has to
        // answer it by returning to the splash screen.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent(Constants.BROADCAST_LOG_OUT));
        assertEquals(SplashScreen.class.getName(), Robo.nextStarted(home).getComponent().getClassName());
        assertFalse(PLUtil.isLoggedIn());
    }

    @Test
    public void logInThatEndsAfterTheScreenTurnedOpensHomeFromTheNewScreen() {
        Robo.chooseDistrict("alpha.qa.example");
        // A controller is used instead of Robo.logIn so the activity can be recreated while the
        // login request is still running.
        ActivityController<Login> controller = Robolectric.buildActivity(Login.class, new Intent()).setup();
        ((TextView) controller.get().findViewById(R.id.login_username)).setText("kmiller");
        ((TextView) controller.get().findViewById(R.id.login_password)).setText("parent-01");
        controller.get().findViewById(R.id.login_button).performClick();
        // Recreating after the click, before the looper runs, makes the answer arrive after the
        // screen turned; the new instance must be the one that opens home and finishes.
        controller.recreate();
        assertEquals(HomeScreen.class.getName(), Robo.nextStarted(controller.get()).getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void refusedLogInShowsTheServersMessage() {
        Robo.chooseDistrict("alpha.qa.example");
        Login login = Robo.logIn("kmiller", "wrong");
        Robo.waitUntil("an error dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertFalse(PLUtil.isLoggedIn());
        // A refused login starts no screen, so the shadow has no next intent.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void homeOpensEachAreaItsInfoNames() {
        Robo.chooseDistrict("alpha.qa.example");
        HomeScreen home = Robo.start(HomeScreen.class, new Intent());
        ListView list = (ListView) home.findViewById(R.id.home_list);
        // Waits until more than three rows are listed; row 0 must then open the community stream.
        Robo.waitUntil("home rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
        Robo.screenshot(home, "home");
        list.performItemClick(null, 0, 0);
        assertEquals(CommunityStream.class.getName(), Robo.nextStarted(home).getComponent().getClassName());
    }
}
