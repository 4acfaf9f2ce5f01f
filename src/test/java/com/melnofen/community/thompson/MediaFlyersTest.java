/*
 * Drives the media and flyers screens against the local test server; only the install and the
 * image loader are renewed before each test, not the server data. Sources are chosen through the
 * screen's own settings intent in a separately built SourceSelection activity, after which the
 * screen reloads and its rows and pictures are awaited. Pictures arrive through frames posted to
 * the main looper, so settle advances the looper clock between checks. The tests cover empty and
 * range messages, switching between list and grid with the choice kept in SettingsManager,
 * sharing, handing a downloaded PDF to a viewer, and paging of flyers.
 */
package com.melnofen.community.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.ViewFlipper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.NetworkUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/** Media and flyers, from the launcher against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaFlyersTest {
    @BeforeClass
    public static void server() {
        // Runs once for the class; this class never resets the server's data between tests.
        StandIn.ensureRunning();
    }

    /**
     * A fresh install (the settings live in statics a test before filled). NetworkUtil is a
     * process-wide singleton: its image loader can keep a batch of pictures posted to the looper of
     * a test before, which Robolectric drops between tests, and would then deliver none.
     */
    @Before
    public void freshImageLoader() throws Exception {
        Robo.freshInstall();
        // The private static field is looked up by name, so if it is renamed, getDeclaredField
        // throws NoSuchFieldException and every test in the class fails during setup. Setting it
        // to null leaves the next use to build a new instance.
        Field instance = NetworkUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Taps the menu's Settings item (its intent opens SourceSelection), ticks the rows whose text has one of the names, and leaves. */
    static void chooseSources(android.app.Activity screen, String... names) {
        // The menu is built by calling onCreateOptionsMenu directly, only to read the Settings
        // item's intent without showing a menu.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        Intent intent = menu.findItem(R.id.ab_settings).getIntent();
        // setup takes SourceSelection through create, start and resume, so its rows load as on
        // screen.
        ActivityController<SourceSelection> controller = Robolectric.buildActivity(SourceSelection.class, intent).setup();
        RecyclerView rows = (RecyclerView) controller.get().findViewById(android.R.id.list);
        Robo.waitUntil("source rows", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 1);
        // The row texts are read once before any tap, and the indices below refer to this
        // snapshot.
        List<String> texts = Robo.rowTexts(rows);
        // Matching is by substring, so a name contained in several rows taps every one of them.
        for (String name : names) {
            for (int i = 0; i < texts.size(); i++) {
                if (texts.get(i).contains(name)) {
                    Robo.tapRow(rows, i);
                }
            }
        }
        // Taking the screen through pause, stop and destroy ends it as leaving it would.
        controller.pause().stop().destroy();
    }

    /** Runs the main looper, with its clock, until the condition holds (pictures arrive through posted frames). */
    static void settle(String what, java.util.concurrent.Callable<Boolean> condition) {
        // Each check first advances the main looper clock by 50 ms, running posted frames and
        // delayed messages due in that window. Example: a picture delivered 120 ms after posting
        // is seen on the third check.
        Robo.waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /**
     * A null row gives false, so this can be polled before the list has any children.
     */
    static boolean hasPicture(View row, int id) {
        return row != null && ((ImageView) row.findViewById(id)).getDrawable() != null;
    }

    @Test
    public void mediaListGridOpenAndShare() {
        Media media = Robo.follow(Robo.openFromHome("Media"));
        TextView empty = (TextView) media.findViewById(android.R.id.empty);
        // With no source chosen, the empty view joins two messages with a blank line between them.
        assertEquals(media.getString(R.string.no_sources) + "\n\n" + media.getString(R.string.select_at_least_one_source), empty.getText().toString());
        Robo.screenshot(media, "media-none");

        // A source whose only item is older than the server's range: the message names that range.
        chooseSources(media, "Maple Elementary YouTube");
        // The range message is formatted with "year".
        Robo.waitUntil("the range message", () -> empty.getText().toString().equals(media.getString(R.string.no_articles_from_selected_sources, "year")));
        Robo.screenshot(media, "media-range");

        chooseSources(media, "Maple Elementary YouTube", "Instagram", "Flickr");
        RecyclerView list = (RecyclerView) media.findViewById(android.R.id.list);
        // The three chosen sources together give five items.
        Robo.waitUntil("media rows", () -> list.getAdapter().getItemCount() == 5);
        settle("a picture", () -> hasPicture(list.getChildAt(0), R.id.media_image));
        assertEquals("Alpha Unified School District", ((TextView) list.getChildAt(0).findViewById(R.id.organization_name)).getText().toString());
        Robo.screenshot(media, "media-list");

        // Share passes the item's link on.
        list.getChildAt(0).findViewById(R.id.share_image).performClick();
        // Share starts a chooser; the wrapped send intent sits in EXTRA_INTENT and carries the
        // item's link as EXTRA_TEXT.
        Intent chooser = shadowOf(media).getNextStartedActivity();
        assertEquals("https://www.instagram.com/p/standin4101/", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The grid is remembered; a thumbnail opens the list, and Back returns to the grid.
        media.onOptionsItemSelected(new RoboMenuItem(R.id.ab_switch));
        RecyclerView grid = (RecyclerView) media.findViewById(R.id.grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The default passed is false, so the assertion holds only if true was actually stored.
        assertTrue(SettingsManager.getBoolean(SettingsManager.Setting.MediaGridView, false));
        // Waits until the grid has more than three children and every one of them has a picture.
        settle("grid pictures", () -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (((ImageView) grid.getChildAt(i)).getDrawable() == null) {
                    return false;
                }
            }
            return grid.getChildCount() > 3;
        });
        Robo.screenshot(media, "media-grid");
        // Tapping a thumbnail switches to the list, and Back switches to the grid again.
        Robo.tapRow(grid, 2);
        assertEquals(View.VISIBLE, list.getVisibility());
        media.onBackPressed();
        assertEquals(View.VISIBLE, grid.getVisibility());
        // A newly started Media screen opens in the grid, read from the stored setting.
        assertTrue(Robo.start(Media.class, new Intent()).findViewById(R.id.grid).getVisibility() == View.VISIBLE);
    }

    static void installPdfViewer() {
        // Registers one activity that resolves a VIEW intent of type application/pdf, so the app
        // finds a PDF handler in the package manager.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.pdfviewer";
        viewer.activityInfo.name = "com.example.pdfviewer.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
    }

    @Test
    public void flyersGridListAndOpenPdf() throws Exception {
        Flyers flyers = Robo.follow(Robo.openFromHome("Flyers"));
        TextView empty = (TextView) flyers.findViewById(android.R.id.empty);
        // Before any school is chosen, the empty view asks for schools to be selected in settings.
        assertEquals(flyers.getString(R.string.Please_select_schools_using_settings), empty.getText().toString());

        chooseSources(flyers, "Alpha Unified School District", "Maple Elementary School");
        RecyclerView grid = (RecyclerView) flyers.findViewById(R.id.grid);
        Robo.waitUntil("flyers", () -> grid.getAdapter().getItemCount() == 3);
        // The three flyer titles of the two chosen sources, in the order shown.
        assertEquals(Arrays.asList("Kindergarten registration", "Maple book fair", "Youth soccer league sign-ups"), Robo.rowTexts(grid));
        settle("thumbnails", () -> hasPicture(grid.getChildAt(0), android.R.id.icon));
        Robo.screenshot(flyers, "flyers-grid");

        flyers.onOptionsItemSelected(new RoboMenuItem(R.id.ab_switch));
        RecyclerView list = (RecyclerView) flyers.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The default passed is true, so the assertion holds only if false was actually stored.
        assertFalse(SettingsManager.getBoolean(SettingsManager.Setting.FlyerGridView, true));
        // The list is complete when it has three children and the third has its thumbnail.
        settle("list thumbnails", () -> list.getChildCount() == 3 && hasPicture(list.getChildAt(2), R.id.bookImage));
        Robo.screenshot(flyers, "flyers-list");

        // With a PDF viewer installed, the PDF is downloaded with progress and handed to it.
        installPdfViewer();
        // Row 1 is the book fair flyer, a PDF.
        Robo.tapRow(list, 1);
        // A ProgressDialog becomes the latest dialog while the download runs.
        Robo.waitUntil("download progress", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent view = Robo.nextStarted(flyers);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer is handed the file at the path PLUtil's cache gives for the flyer's address.
        assertEquals(net.dorrilin.common.PLUtil.getCachedFile("http://alpha.qa.example/files/pdf/book-fair.pdf").getPath(), view.getData().getPath());
        // Decoding as ISO-8859-1 maps each byte to one character, so the check sees the file's
        // leading "%PDF" signature bytes.
        assertTrue(new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    static ActivityController<Flyers> flyersOf(Integer... orgIDs) {
        // The organization IDs are stored after the home row has been tapped and before the
        // activity is built, so Flyers reads them when it is created.
        Intent open = Robo.openFromHome("Flyers");
        SettingsManager.setIntegerSet(SettingsManager.Setting.FlyerOrgIDs, new HashSet<>(Arrays.asList(orgIDs)));
        return Robolectric.buildActivity(Flyers.class, open).setup();
    }

    @Test
    public void flyersPageOnKeepWhatIsShownAndStop() {
        ActivityController<Flyers> controller = flyersOf(100, 101, 102, 103, 104);
        Flyers flyers = controller.get();
        RecyclerView grid = (RecyclerView) flyers.findViewById(R.id.grid);
        ViewFlipper flipper = (ViewFlipper) flyers.findViewById(R.id.flipper);
        View loadingMore = flyers.findViewById(R.id.loading_bar);
        // The first page holds ten flyers.
        Robo.waitUntil("first page", () -> grid.getAdapter().getItemCount() == 10);

        // The next page comes back empty (here: the chosen organizations changed on the way): what is shown stays.
        SettingsManager.setIntegerSet(SettingsManager.Setting.FlyerOrgIDs, new HashSet<>(Arrays.asList(104)));
        // The rows are read for the layout side effect: laying the grid out to its end asks for
        // the next page, which shows the loading bar.
        Robo.rowTexts(grid);
        assertEquals(View.VISIBLE, loadingMore.getVisibility());
        // The wait also ends if the flipper leaves child 0, so that case fails on the next
        // assertion instead of timing out.
        Robo.waitUntil("the empty page", () -> loadingMore.getVisibility() == View.GONE || flipper.getDisplayedChild() != 0);
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals(10, grid.getAdapter().getItemCount());

        // Chosen again (as SourceSelection does): page 0 anew, then page 1, and after the last page nothing more is asked for.
        SettingsManager.setIntegerSet(SettingsManager.Setting.FlyerOrgIDs, new HashSet<>(Arrays.asList(100, 101, 102, 103, 104)));
        // SourceSelection announces a choice with this local broadcast.
        LocalBroadcastManager.getInstance(flyers).sendBroadcast(new Intent("BROADCAST_FLYER_CHANGED"));
        Robo.waitUntil("first page again", () -> flipper.getDisplayedChild() == 0);
        // Laying the grid out again asks for page 1.
        Robo.rowTexts(grid);
        // Page 1 adds two flyers, 10 plus 2 gives 12, after which the loading bar stays hidden.
        Robo.waitUntil("second page", () -> grid.getAdapter().getItemCount() == 12);
        List<String> titles = Robo.rowTexts(grid);
        assertEquals(View.GONE, loadingMore.getVisibility());
        assertEquals("Driver appreciation day", titles.get(11));
        // All 12 titles are distinct, so reloading page 0 added no duplicates.
        assertEquals(12, new HashSet<>(titles).size());

        // Once the screen is closed, a flyer change no longer reaches it.
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(flyers).sendBroadcast(new Intent("BROADCAST_FLYER_CHANGED"));
        // Runs anything the broadcast posted before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, flipper.getDisplayedChild());
    }
}
