/*
 * Feeds GCM traffic into the app as the system would: a RECEIVE broadcast reaches the manifest
 * receiver, which starts GCMIntentService. The test picks that started intent out of the
 * application's service queue and runs onHandleIntent on a thread of its own until it ends. Posted
 * notifications are read back by id from the shadow NotificationManager, and their PendingIntent's
 * saved intents give the screens they would open. Before each test the server and install are
 * reset, the inbox flag is cleared and the settings statics point at this test's preferences. A
 * locale change is driven through LocaleUpdateService to check that cached data is dropped and
 * reloaded.
 */
package com.melnofen.community.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.network.StringRequestBuilder;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

/** Push notifications through the GCM receiver and the system language change, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {
    /**
     * The Robolectric application, used to send broadcasts and read started services and
     * notifications.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        StandIn.ensureRunning();
    }

    @Before
    public void reset() {
        StandIn.reset();
        Robo.freshInstall();
        // The flag is static, and a test that sets it to true would otherwise keep later tests
        // from posting message notifications.
        Inbox.isOnScreen = false;
        // One install, one process: the settings statics read this test's preferences, as the app's would.
        for (Class<?> c : new Class<?>[] {net.dorrilin.common.Settings.class, net.dorrilin.common.SettingsManager.class}) {
            // Both classes read a static "settings" field, which is set to the same "common"
            // preferences of this application.
            ReflectionHelpers.setStaticField(c, "settings", app.getSharedPreferences("common", Context.MODE_PRIVATE));
        }
    }

    /** The next service started with this action. */
    private Intent startedService(String action) {
        // A one-element array lets the polling lambda hand the matching intent back.
        final Intent[] found = new Intent[1];
        Robo.waitUntil("a service for " + action, () -> {
            // Takes started services off the queue until one matches. Non-matching intents taken
            // before it are discarded. Objects.equals lets a null action match an intent that has
            // no action, which the locale test relies on.
            for (Intent i = shadowOf(app).getNextStartedService(); i != null && found[0] == null; i = shadowOf(app).getNextStartedService()) {
                if (java.util.Objects.equals(action, i.getAction())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the started GCMIntentService intent on a worker thread, as the service's own would. */
    private void handle(Intent intent) {
        assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
        // The service is only created, never started; its intent is handled by the direct call
        // below.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        // The push counts as handled once the worker thread has ended.
        Robo.waitUntil("the push handled", () -> !worker.isAlive());
    }

    /** Delivers a push as the system does: a RECEIVE broadcast to the manifest's GCM receiver. */
    private void push(String... extras) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come in key, value pairs: ("alertType", "NewMessage", "messageID", "604") gives
        // two string extras. An odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(push);
        // The receiver's broadcast starts a service with the same RECEIVE action, which is then
        // handled.
        handle(startedService(push.getAction()));
    }

    private Notification notification(int id) {
        // Returns null when no notification with that id has been posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The screens the notification's PendingIntent starts, its back stack first. */
    private List<String> stack(Notification n) {
        List<String> names = new ArrayList<>();
        // The PendingIntent's saved intents are read in their stored order, the back stack first
        // and the screen opened on top last.
        for (Intent i : shadowOf(n.contentIntent).getSavedIntents()) {
            // The regex drops everything up to the last dot, so ".Inbox" and a fully qualified
            // name both become "Inbox".
            names.add(i.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
        }
        return names;
    }

    private Intent opened(Notification n) {
        // The last saved intent is the screen shown on top.
        return shadowOf(n.contentIntent).getSavedIntents()[stack(n).size() - 1];
    }

    /** Whether DEVICE_TOKEN_DELETE finds the token on the server (which then forgets it). */
    private static boolean serverHadToken(String token) {
        // A non-null answer means the server knew the token. Each call also deletes it, so every
        // later check needs the token to have been sent again.
        return Robo.<String>ask(l -> StringRequestBuilder.with(net.dorrilin.common.PLUtil.Resource.DEVICE_TOKEN_DELETE, l)
                .addParam("token", token).buildAndAdd()) != null;
    }

    private void logIn() {
        Robo.chooseDistrict("alpha.qa.example");
        Robo.nextStarted(Robo.logIn("kmiller", "parent-01"));
    }

    @Test
    public void homeSendsTheTokenAndAMessagePushOpensTheMessage() {
        logIn();
        HomeScreen home = Robo.start(HomeScreen.class, new Intent());
        // Starting home led to a REGISTRATION service intent, and handling it gives the device its
        // token.
        handle(startedService("com.google.android.c2dm.intent.REGISTRATION"));
        String token = GCMRegistrar.getRegistrationId(app);
        Robo.waitUntil("the token on the server", () -> serverHadToken(token));

        push("alertType", "NewMessage", "messageID", "604", "accountID", "4001", "alertBody", "Field trip permission");
        // Message notifications are looked up at id 100.
        Notification n = notification(100);
        assertEquals("Field trip permission", shadowOf(n).getContentText().toString());
        assertEquals("Field trip permission", DatabaseUtil.queryForId(InboxMessage.class, 604).getSubject());
        // Opening the notification builds home and the inbox under the viewer.
        assertEquals(Arrays.asList("HomeScreen", "Inbox", "MessageViewPager"), stack(n));
        assertEquals(604, opened(n).getIntExtra("id", 0));
        assertTrue(opened(n).getBooleanExtra("fromNotification", false));

        MessageViewPager viewer = Robo.follow(opened(n));
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.message_pager);
        // The viewer shows only the one pushed message.
        Robo.waitUntil("the message", () -> pager.getAdapter().getCount() == 1 && pager.getChildCount() == 1);
        Robo.screenshot(viewer, "push_message");
        assertEquals("Field trip permission", ((TextView) pager.getChildAt(0).findViewById(R.id.message_subject)).getText().toString());
    }

    @Test
    public void eachKindOfPushRoutesToItsScreen() {
        logIn();
        String[] types = {"ClassGradeUpdate", "AssignmentUpdate", "MissingAssignment", "LowAssignmentScore", "ClassGradeDropped", "CafeteriaBalance"};
        // Each alert type's notification is looked up at 300 plus its index, so CafeteriaBalance,
        // index 5, is at 305.
        for (int i = 0; i < types.length; i++) {
            push("alertType", types[i], "accountID", "4001", "alertBody", types[i]);
            Notification n = notification(300 + i);
            assertEquals(Arrays.asList("HomeScreen", "Inbox", "AlertList"), stack(n));
            assertEquals(types[i], opened(n).getStringExtra("alertType"));
        }

        push("alertType", "OrgStatusChange", "orgID", "103", "alertBody", "Maple Elementary is closed");
        // A status change for an organization opens OrganizationInfo alone at id 200, and the
        // organization is then stored locally.
        assertEquals(Arrays.asList("OrganizationInfo"), stack(notification(200)));
        assertEquals(103, opened(notification(200)).getIntExtra("orgID", 0));
        assertNotNull(DatabaseUtil.queryForId(Organization.class, 103));
        push("alertType", "OrgStatusChange", "directoryID", "10", "alertBody", "Directory changed");
        // A directory change reuses id 200 and opens the directory on top of home.
        assertEquals(Arrays.asList("HomeScreen", "Directory"), stack(notification(200)));
        assertEquals(10, opened(notification(200)).getIntExtra("extraID", 0));

        // With the inbox on screen a new message reloads it in place of a notification.
        final boolean[] reloaded = {false};
        // A local receiver records whether the inbox is told to reload.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloaded[0] = true;
            }
        }, new IntentFilter("BROADCAST_INBOX_CHANGED"));
        Inbox.isOnScreen = true;
        push("alertType", "NewMessage", "messageID", "603", "accountID", "4001", "alertBody", "Progress report");
        Robo.waitUntil("the inbox told", () -> reloaded[0]);
        // No message notification is posted while the inbox is on screen.
        assertNull(notification(100));

        // A push for another account posts nothing and sends this device's token again.
        push("alertType", "NewMessage", "messageID", "605", "accountID", "3001", "alertBody", "Not yours");
        // A push for another account posts no notification and stores no message.
        assertNull(notification(100));
        assertNull(DatabaseUtil.queryForId(InboxMessage.class, 605));
        Robo.waitUntil("the token sent again", () -> serverHadToken(GCMRegistrar.getRegistrationId(app)));
    }

    @Test
    public void aSystemLanguageChangeClearsTheCacheAndHomeReloads() {
        // No login here; choosing the district is enough for home to load and store its data.
        Robo.chooseDistrict("alpha.qa.example");
        HomeScreen home = Robo.start(HomeScreen.class, new Intent());
        ListView list = (ListView) home.findViewById(R.id.home_list);
        File homeFile = new File(app.getFilesDir(), "home_screen.json");
        // Home has loaded once its cache file exists, its list has more than three rows and
        // organization 103 is stored.
        Robo.waitUntil("home stored", () -> homeFile.exists() && list.getAdapter().getCount() > 3
                && DatabaseUtil.queryForId(Organization.class, 103) != null);

        // The language changes later than the second the organizations stay cached in memory.
        long later = System.currentTimeMillis() + 1100;
        // 1100 ms is the one second of in-memory caching plus a 100 ms margin.
        Robo.waitUntil("a second", () -> System.currentTimeMillis() > later);
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // The locale service intent carries no action, so it is found by a null action.
        Intent started = startedService(null);
        assertEquals(LocaleUpdateService.class.getName(), started.getComponent().getClassName());
        LocaleUpdateService service = Robolectric.buildService(LocaleUpdateService.class, started).create().get();
        // Runs the locale service on the test thread and returns only when its work is done.
        service.onHandleIntent(started);
        assertFalse(homeFile.exists());
        assertNull(DatabaseUtil.queryForId(Organization.class, 103));
        // After the change, the cached file and stored organizations are gone and the schools
        // resource reports stale.
        assertTrue(PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.SCHOOLS));

        // Home reloads by itself and stores its file and organizations again.
        Robo.waitUntil("home reloaded", () -> homeFile.exists() && DatabaseUtil.queryForId(Organization.class, 103) != null);
        Robo.screenshot(home, "home_after_language_change");
        assertTrue(list.getAdapter().getCount() > 3);
    }
}
