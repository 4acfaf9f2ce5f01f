/*
 * Walks the app from the splash screen as a user would, against the StandIn server, following each
 * started intent with Robo.follow and saving each screen as a PNG. The screens are visited in
 * order (district search, home list, then each home row), since each is started from the one
 * before. A home row that starts nothing, or whose screen fails, is skipped so the walk reaches
 * the last row.
 */
package com.melnofen.community.thompson;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

/**
 * The README's start command: brings up the server stand-in, launches the launcher in Robolectric,
 * follows the screens it opens as a user would (district choice, home, each area of the home info)
 * and saves a PNG of each under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() {
        StandIn.ensureRunning();
        SplashScreen splash = Robo.start(SplashScreen.class, new Intent());
        Robo.screenshot(splash, "start-0-splash");
        ChooseDistrict choose = Robo.follow(Robo.nextStarted(splash));
        EditText search = (EditText) choose.findViewById(R.id.search_field);
        search.setText("vh:alpha.qa.example");
        RecyclerView results = (RecyclerView) choose.findViewById(android.R.id.list);
        // The screenshot waits for the results, or the PNG would show an empty list.
        Robo.waitUntil("search results", () -> results.getAdapter() != null && results.getAdapter().getItemCount() > 0);
        Robo.screenshot(choose, "start-1-choose-district");
        Robo.tapRow(results, 0);
        HomeScreen home = Robo.follow(Robo.nextStarted(choose));
        ListView list = (ListView) home.findViewById(R.id.home_list);
        Robo.waitUntil("home info", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        Robo.screenshot(home, "start-2-home");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each run of non-alphanumeric characters becomes one dash, so "My Account" gives
            // "My-Account" in the file name.
            String title = String.valueOf(list.getAdapter().getItem(i)).replaceAll("[^A-Za-z0-9]+", "-");
            list.performItemClick(null, i, i);
            // Read right after the click; a row that starts no activity gives null and is skipped.
            Intent next = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
            if (next == null) {
                continue;
            }
            try {
                Activity area = Robo.follow(next);
                long shown = System.currentTimeMillis();
                // A fixed 1.5 s wait with the main looper running, since the screens differ in
                // what shows they have loaded.
                Robo.waitUntil("the screen to load", () -> System.currentTimeMillis() - shown > 1500);
                // Positions below 10 get a leading zero, e.g. 3 gives start-3-03-TITLE, so the
                // files sort in row order.
                Robo.screenshot(area, "start-3-" + (i < 10 ? "0" : "") + i + "-" + title);
            }
            catch (Throwable e) {
                // Printed rather than rethrown, so one failing area doesn't stop the later rows
                // from being shot.
                System.out.println("Could not show " + title + ": " + e);
            }
        }
    }
}
