package com.melnofen.community.thompson;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.CalendarEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Shared by the calendar tests. */
public final class CalendarScreens {
    private CalendarScreens() {
    }

    /** An app on the device takes the intent. */
    public static void installAppFor(Intent intent) {
        // Only a package and activity name are filled in. That is enough for the package manager
        // to resolve the intent.
        android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "some.app";
        app.activityInfo.name = "Some";
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /** Taps the home row with this title; returns the screen it starts. */
    public static Intent openFromHome(String title) {
        return Robo.openRow(Robo.start(HomeScreen.class, new Intent()), title);
    }

    /** Calendar's settings item: ticks the named calendars in SourceSelection and leaves it. */
    public static void selectCalendars(Activity calendar, String... names) {
        calendar.onOptionsItemSelected(new RoboMenuItem(R.id.ab_settings));
        ActivityController<SourceSelection> c = Robolectric.buildActivity(SourceSelection.class, Robo.nextStarted(calendar)).setup();
        for (String name : names) {
            tapText((RecyclerView) c.get().findViewById(android.R.id.list), name);
        }
        Robo.screenshot(c.get(), "calendar_setup");
        // The selection screen is paused, not destroyed, when it is left.
        c.pause();
    }

    /** Waits for the event's row with every month loaded (polling the database would block on a load's transaction). */
    public static int waitForEventRow(RecyclerView list, String id) {
        Robo.waitUntil("event " + id, () -> !rows(list).contains("Loading\u2026") && indexOf(list, id) >= 0);
        return indexOf(list, id);
    }

    /** Waits until every month is loaded, so no load (holding a transaction) outlives the test. */
    public static void waitUntilLoaded(Calendar cal) {
        RecyclerView all = (RecyclerView) cal.findViewById(R.id.all_events);
        Robo.waitUntil("every month loaded", () -> !rows(all).contains("Loading\u2026"));
    }

    /** The row of the event with this id, or -1. */
    public static int indexOf(RecyclerView list, String id) {
        // Before the list has an adapter there are no rows, and -1 is returned.
        CalendarEventListAdapter adapter = (CalendarEventListAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            Object data = adapter.getRow(i).data;
            if (data instanceof CalendarEvent && id.equals(((CalendarEvent) data).getId())) {
                return i;
            }
        }
        return -1;
    }

    /** Lays the list out and returns each row's texts. */
    public static List<String> rows(RecyclerView list) {
        // The list is laid out 8000 px tall so that rows get view holders. A position with no
        // holder still shows up, as an empty string.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(i);
            rows.add(vh == null ? "" : texts(vh.itemView).trim());
        }
        return rows;
    }

    /** Waits for a row starting with the text and taps it. */
    public static void tapText(RecyclerView list, String text) {
        Robo.tapRow(list, waitForText(list, text));
    }

    /** Waits for a row starting with the text; returns its position. */
    public static int waitForText(RecyclerView list, String text) {
        // The one-element array lets the lambda hand the position out.
        int[] at = new int[1];
        Robo.waitUntil("a row " + text, () -> {
            // A list with no adapter yet counts as having no rows.
            List<String> rows = list.getAdapter() == null ? new ArrayList<>() : rows(list);
            // When nothing matches, orElse(null) makes indexOf return -1, because rows never holds
            // null.
            at[0] = rows.indexOf(rows.stream().filter(r -> r.startsWith(text)).findFirst().orElse(null));
            return at[0] >= 0;
        });
        return at[0];
    }

    private static String texts(View v) {
        if (v instanceof TextView) {
            // Each text gets a trailing space so texts from neighbouring views stay apart; rows
            // trims the last one. For example, "Title" and "10:00" give "Title 10:00".
            return ((TextView) v).getText() + " ";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }
}
