/*
 * Robolectric test of the web calendar screen for the cafeteria category. It runs against the
 * StandIn server and resets both the server and the app before each test. change() opens the
 * source selector through the settings item and saves the intent it started. The test later hands
 * the selector's result back through that saved intent, and this needs a pause and resume around
 * the delivery. The test then checks that the menu's PDF is downloaded, shown and can be opened in
 * a PDF app. It also checks that the choice is stored per category and comes back first as
 * recently viewed.
 */
package com.melnofen.community.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import java.io.File;
import java.util.List;

import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.WebViewFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import standin.StandIn;

/** Web calendars and cafeteria menus, from the launcher against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarWebTest {
    /**
     * The chosen menu's document, whose cached file is looked up once the selection has been made.
     */
    private static final String MENU_URL = "http://alpha.qa.example/files/pdf/secondary-lunch-menu.pdf";

    @BeforeClass
    public static void server() {
        StandIn.ensureRunning();
    }

    @Before
    public void reset() {
        StandIn.reset();
        Robo.freshInstall();
    }

    /** Opens WebViewSelector from the "change" item and waits for its rows. */
    private static WebViewSelector change(CalendarWeb web, Intent[] started) {
        web.onOptionsItemSelected(new RoboMenuItem(R.id.ab_settings));
        // The started intent is saved through the array so the caller can later deliver the
        // selector's result against that same intent.
        started[0] = Robo.nextStarted(web);
        WebViewSelector selector = Robo.follow(started[0]);
        RecyclerView list = (RecyclerView) selector.findViewById(android.R.id.list);
        // More than one row is needed, because the list holds a header row as well as at least one
        // source.
        Robo.waitUntil("sources", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        return selector;
    }

    @Test
    public void lunchMenuIsChosenRememberedAndItsPdfOpened() {
        // The device has a PDF viewer.
        CalendarScreens.installAppFor(new Intent(Intent.ACTION_VIEW).setType("application/pdf"));

        Robo.chooseDistrict("alpha.qa.example");
        Intent open = CalendarScreens.openFromHome("Lunch Menus");
        assertEquals("_CAFETERIA", open.getStringExtra("calendarCategory"));
        // The controller is kept so the test can pause and resume the screen around the result
        // delivery.
        ActivityController<CalendarWeb> c = Robolectric.buildActivity(CalendarWeb.class, open).setup();
        CalendarWeb web = c.get();
        Robo.screenshot(web, "web_none_selected");

        // Only the cafeteria's web menus are offered, under their organization.
        Intent[] started = new Intent[1];
        WebViewSelector selector = change(web, started);
        RecyclerView list = (RecyclerView) selector.findViewById(android.R.id.list);
        // Only one source is offered, under the "District" header.
        assertEquals("[District, Alpha Unified School District Secondary Lunch Menu]", CalendarScreens.rows(list).toString());
        Robo.screenshot(selector, "web_selector");
        CalendarScreens.tapText(list, "Alpha Unified School District");
        // Tapping the organization's row finishes the selector with result code 26, the same value
        // later stored as the category's selection.
        assertEquals(26, shadowOf(selector).getResultCode());

        // The screen is paused, given the result, and then resumed, which is the order an activity
        // goes through when it returns from another one.
        c.pause();
        shadowOf(web).receiveResult(started[0], 26, null);
        c.resume();
        WebViewFragment fragment = (WebViewFragment) web.getSupportFragmentManager().findFragmentById(R.id.root);
        File cached = PLUtil.getCachedFile(MENU_URL);
        // The wait ends only when the fragment reports a PDF and the file cached for MENU_URL
        // exists.
        Robo.waitUntil("the PDF downloaded and shown", () -> fragment.isPdf() && cached.exists());
        assertTrue(shadowOf((WebView) fragment.getView()).getLastLoadedUrl().contains("docs.google.com"));
        Robo.screenshot(web, "web_pdf");

        web.onOptionsItemSelected(new RoboMenuItem(R.id.open_in));
        Intent openIn = Robo.nextStarted(web);
        assertEquals("application/pdf", openIn.getType());
        // The intent's data points at a file that is on disk, not at the remote URL.
        assertTrue(new File(openIn.getData().getPath()).exists());

        // Remembered per category: the next start shows the menu, and it is listed as recent first.
        assertEquals(Integer.valueOf(26), SettingsManager.getIntegerV(SettingsManager.Setting.CalendarsWebSelectedV, "_CAFETERIA", -1));
        // The default category "" keeps its fallback -1, so the choice did not leak across
        // categories.
        assertEquals(Integer.valueOf(-1), SettingsManager.getIntegerV(SettingsManager.Setting.CalendarsWebSelectedV, "", -1));
        try {
            SettingsManager.getIntegerV(SettingsManager.Setting.CalendarsWebSelectedV, "CAFETERIA", -1);
            // AssertionError is not an IllegalArgumentException, so the catch below lets it
            // through if no exception is thrown.
            throw new AssertionError("only \"\" and \"_CAFETERIA\" name a category");
        } catch (IllegalArgumentException expected) {
        }
        CalendarWeb again = Robo.follow(CalendarScreens.openFromHome("Lunch Menus"));
        // The reopened screen goes straight to a WebViewFragment, with no selection step.
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.root) instanceof WebViewFragment);
        List<String> rows = CalendarScreens.rows((RecyclerView) change(again, started).findViewById(android.R.id.list));
        assertEquals(again.getString(R.string.recently_viewed), rows.get(0));
        assertEquals("Alpha Unified School District Secondary Lunch Menu", rows.get(1));
    }
}
