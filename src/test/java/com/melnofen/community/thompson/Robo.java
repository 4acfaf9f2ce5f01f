package com.melnofen.community.thompson;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * What the app's tests share: waiting for the app's background work (real threads and the server
 * stand-in) while the main looper runs, following the screens an activity starts, and saving a
 * screen as a PNG under target/screens.
 */
public final class Robo {
    /**
     * Upper bound on every wait, 20 s.
     */
    private static final long TIMEOUT_MS = 20000;

    private Robo() {
    }

    /** Runs the main looper until the condition holds. */
    public static void waitUntil(final String what, final Callable<Boolean> condition) {
        final long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (true) {
                // Idles first, so results posted to the main looper are applied before the
                // condition is checked.
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is not an Exception, so the catch below
                    // does not wrap it.
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        }
        catch (Exception e) {
            // Exceptions from the condition, and interrupts of the sleep, end the test as
            // failures.
            throw new AssertionError(e);
        }
    }

    /** The next activity the given one starts. */
    public static Intent nextStarted(final Activity activity) {
        final Intent[] next = new Intent[1];
        waitUntil("an activity started by " + activity.getClass().getSimpleName(), () -> {
            // Consumes the intent, so a later call waits for the next activity started.
            next[0] = shadowOf(activity).getNextStartedActivity();
            return next[0] != null;
        });
        return next[0];
    }

    /** Starts an activity of the given class with the intent's extras, through its whole start-up. */
    public static <T extends Activity> T start(final Class<T> cls, final Intent intent) {
        // setClass overwrites the component on the caller's own intent. setup() runs create
        // through resume and makes the activity visible.
        return Robolectric.buildActivity(cls, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    /** Follows an intent that an activity started. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(final Intent intent) {
        try {
            // The intent must be explicit; with no component this throws NullPointerException.
            return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the RecyclerView has at least one row, lays it out and taps row N. */
    public static void tapRow(final RecyclerView list, final int position) {
        // Waits until the adapter has more than position rows, so the row exists.
        waitUntil("row " + position, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        // Lays the list out 480 by 4000 px so the row has a view holder. A row below that has
        // none, and the next line would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fresh install picks the district by typing its host, as a user would; returns the screen ChooseDistrict opens. */
    public static Intent chooseDistrict(final String host) {
        final ChooseDistrict choose = start(ChooseDistrict.class, new Intent());
        ((EditText) choose.findViewById(R.id.search_field)).setText("vh:" + host);
        tapRow((RecyclerView) choose.findViewById(android.R.id.list), 0);
        return nextStarted(choose);
    }

    /** Logs in on the Login screen; returns the Login activity once it has started the next screen or shown an error. */
    public static Login logIn(final String username, final String password) {
        // Returns right after the click; callers wait for the result, e.g. with nextStarted.
        final Login login = start(Login.class, new Intent());
        ((TextView) login.findViewById(R.id.login_username)).setText(username);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(final Activity activity, final String name) {
        final View view = activity.getWindow().getDecorView();
        // An activity not yet laid out reports 0; in that case it is drawn at 480 by 800.
        final int width = view.getWidth() > 0 ? view.getWidth() : 480;
        final int height = view.getHeight() > 0 ? view.getHeight() : 800;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Relative to the working directory.
        final File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** Picks alpha, opens home and taps the row with the given title; returns the intent it starts. */
    public static Intent openFromHome(final String title) {
        chooseDistrict("alpha.qa.example");
        return openRow(start(HomeScreen.class, new Intent()), title);
    }

    /** Taps home's row with the title once the home info lists it; returns the intent it starts. */
    public static Intent openRow(final HomeScreen home, final String title) {
        final android.widget.ListView list = (android.widget.ListView) home.findViewById(R.id.home_list);
        waitUntil("the home row " + title, () -> homeRow(list, title) >= 0);
        // Finds the position again, because it is only known to exist once the wait has ended.
        list.performItemClick(null, homeRow(list, title), 0);
        return nextStarted(home);
    }

    /** The position of the home row with the title; -1 while there is none. */
    private static int homeRow(final android.widget.ListView list, final String title) {
        // No adapter counts as no rows, so the result is -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Compares the item's string form, so items must print as their title.
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                return i;
            }
        }
        return -1;
    }

    /** The text1 (or the TextView itself) of each row of the list, laid out tall enough to hold them all. */
    public static java.util.List<String> rowTexts(final RecyclerView list) {
        // 8000 px tall so every row gets a view holder; a list taller than that throws at the
        // first row without one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        final java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            final View v = list.findViewHolderForAdapterPosition(i).itemView;
            final View t = v instanceof TextView ? v : v.findViewById(android.R.id.text1);
            // Empty string for a row with no TextView.
            texts.add(t instanceof TextView ? String.valueOf(((TextView) t).getText()) : "");
        }
        return texts;
    }

    /**
     * Empties what an earlier test in this JVM left behind: SettingsManager keeps the first test's
     * preferences in a static field, the database helper stays open and the local broadcasts still
     * reach the earlier tests' screens, so without this a test would start logged in, with another
     * test's data, or with its broadcasts handled by screens of earlier tests.
     */
    public static void freshInstall() {
        // Dropping the singleton makes the next getInstance build a fresh one, so earlier screens'
        // receivers no longer get broadcasts.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        net.dorrilin.common.PLUtil.clearSettings();
        net.dorrilin.common.DatabaseUtil.clearDatabase();
        forgetOrganizationLoads();
    }

    /**
     * Forgets an organization load that an earlier test in this JVM left running: its result was
     * posted to that test's main looper, so Organization would wait for it for ever and never call
     * this test's callbacks (nor start a load of its own); and the organizations it kept for a second.
     */
    public static void forgetOrganizationLoads() {
        org.robolectric.util.ReflectionHelpers.setStaticField(net.dorrilin.common.model.Organization.class, "loadOrgsTask", null);
        // Clears the map in place, since the class keeps using this same instance.
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(net.dorrilin.common.model.Organization.class, "callbacks").clear();
        // An empty cache, so no organizations kept from an earlier test are served.
        org.robolectric.util.ReflectionHelpers.setStaticField(net.dorrilin.common.model.Organization.class, "cache", new net.dorrilin.common.util.TempCache<>());
    }

    /** What the server answers a request made through the app's Api with the given listener; null for an error. */
    public static <T> T ask(final java.util.function.Consumer<net.dorrilin.common.util.VolleyListener<T>> request) {
        // A list, so the anonymous listener can record the answer; only the first answer is
        // returned.
        final java.util.List<T> answer = new java.util.ArrayList<>();
        request.accept(new net.dorrilin.common.util.VolleyListener<T>() {
            @Override
            public void onResponse(final T response) {
                // Calls super first so the listener's own handling still runs.
                super.onResponse(response);
                answer.add(response);
            }

            @Override
            public void onErrorResponse(final com.android.volley.VolleyError error) {
                super.onErrorResponse(error);
                answer.add(null);
            }
        });
        waitUntil("the server's answer", () -> !answer.isEmpty());
        return answer.get(0);
    }

    /** Alpha, logged in as a parent, home (once it has stored the organizations) and its Community row: the stream once its first page shows. */
    public static org.robolectric.android.controller.ActivityController<CommunityStream> openStream() {
        chooseDistrict("alpha.qa.example");
        nextStarted(logIn("kmiller", "parent-01"));
        final HomeScreen home = start(HomeScreen.class, new Intent());
        // Community is opened only after organization 103 is stored.
        waitUntil("the organizations", () -> net.dorrilin.common.DatabaseUtil.queryForId(net.dorrilin.common.model.Organization.class, 103) != null);
        final org.robolectric.android.controller.ActivityController<CommunityStream> controller =
                Robolectric.buildActivity(CommunityStream.class, openRow(home, "Community")).setup();
        streamLoaded(controller.get());
        return controller;
    }

    /** Waits until the stream shows neither its full-screen loading view nor its paging bar. */
    public static void streamLoaded(final CommunityStream stream) {
        final android.widget.ViewFlipper flipper = (android.widget.ViewFlipper) stream.findViewById(R.id.stream);
        // Loaded means the flipper is off the loading overlay and the paging bar is gone.
        waitUntil("the stream", () -> flipper.getCurrentView() != stream.findViewById(R.id.loading_overlay)
                && stream.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
    }
}
