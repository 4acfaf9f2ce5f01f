/*
 * Robolectric tests that follow a file address through the app's opening path. A flyer row opens
 * CustomLink, whose WebView loads the document viewer's URL. FileLauncher runs on the pooled
 * executor and reports to a Recorder callback. CheckIfPdfAsyncTask either shows the viewer in the
 * page or downloads the file into the cache. The work runs off the test thread, so every check
 * polls with Robo.waitUntil, and StandIn is ensured once for the whole class.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.melnofen.community.thompson.Flyers;
import com.melnofen.community.thompson.R;
import com.melnofen.community.thompson.Robo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/** In-app web viewer and file launching (CustomLink, WebViewFragment, FileLauncher and its handlers, downloads). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileLauncherTest {
    /**
     * Base of every file address below, so cache-file and intent-data checks compare against
     * exactly the string that was launched.
     */
    private static final String HOST = "http://alpha.qa.example/files/";

    /**
     * Runs once before all tests of the class, so each test can fetch under HOST without starting
     * anything itself.
     */
    @BeforeClass
    public static void server() {
        StandIn.ensureRunning();
    }

    /**
     * Assumes the WebView is child 0 of the view with id root; any other layout makes the cast
     * throw ClassCastException.
     */
    static WebView webView(CustomLink link) {
        return (WebView) ((ViewGroup) link.findViewById(R.id.root)).getChildAt(0);
    }

    @Test
    public void flyerWithoutViewerOpensInWebViewerWithItsMenu() {
        Intent open = Robo.openFromHome("Flyers");
        // The organization set is stored before the intent is followed, so the Flyers screen
        // starts filtered to organization 103, whose first row is the book-fair PDF.
        SettingsManager.setIntegerSet(SettingsManager.Setting.FlyerOrgIDs, new HashSet<>(Collections.singletonList(103)));
        Flyers flyers = Robo.follow(open);
        Robo.tapRow((RecyclerView) flyers.findViewById(R.id.grid), 0);
        // The started intent carries the raw PDF address as its url extra, not the viewer address;
        // CustomLink derives the viewer address itself.
        Intent next = Robo.nextStarted(flyers);
        String pdf = HOST + "pdf/book-fair.pdf";
        assertEquals(pdf, next.getStringExtra("url"));

        // No app opens PDFs, so the page shows Google's viewer of the PDF.
        CustomLink link = Robo.follow(next);
        WebView web = webView(link);
        String viewer = CustomLink.getGoogleDocViewerUrl(pdf);
        // Loading happens asynchronously, so the test polls the shadow WebView's last loaded URL
        // instead of asserting once.
        Robo.waitUntil("the viewer", () -> viewer.equals(shadowOf(web).getLastLoadedUrl()));
        // The PDF address travels form-encoded in the url parameter, e.g. "://" becomes %3A%2F%2F.
        assertTrue(viewer.startsWith("http://docs.google.com/viewer?embedded=true&url=http%3A%2F%2Falpha.qa.example"));
        Robo.screenshot(link, "customlink");

        // A RoboMenu lets the activity fill and select its options menu without an action bar.
        RoboMenu menu = new RoboMenu(link);
        link.onCreateOptionsMenu(menu);
        link.onOptionsItemSelected(menu.findItem(R.id.menu_refresh));
        // Refresh reloads the current page exactly once rather than loading a new address.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        link.onOptionsItemSelected(menu.findItem(R.id.menu_open));
        // Open hands the viewer address, not the raw PDF address, to an outside ACTION_VIEW
        // intent.
        Intent browser = shadowOf(link).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(viewer, browser.getDataString());
    }

    /** Records what the launcher told its caller, like CalendarWeb's callback (the handler decides the rest). */
    static class Recorder extends FileLauncher.FileLauncherCallback {
        /**
         * Null until a callback runs, then "launch" or "no handler"; launch() polls on it to know
         * the launcher is done.
         */
        String what;
        File file;
        Intent intent;

        /**
         * Keeps the local file, which is null when the download failed, and the intent for the
         * assertions.
         */
        @Override
        public boolean launchFile(@NonNull String url, @Nullable File localFile, @NonNull Intent launchIntent) {
            file = localFile;
            intent = launchIntent;
            what = "launch";
            return true;
        }

        @Override
        public void noFileTypeHandlerFound() {
            what = "no handler";
        }
    }

    @Nullable
    static AlertDialog epubWarning() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof android.app.ProgressDialog) && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /**
     * Starts a FileLauncher on the pooled executor and waits until the Recorder got a callback or
     * an EPUB warning shows; the EPUB case leaves what null, so the wait needs both conditions to
     * end.
     */
    static Recorder launch(Activity activity, String url) {
        Recorder recorder = new Recorder();
        PLUtil.executePooledAsyncTask(new FileLauncher(url, activity, recorder));
        Robo.waitUntil("the launcher on " + url, () -> recorder.what != null || epubWarning() != null);
        return recorder;
    }

    @Test
    public void handlerByUrlThenContentTypeDownloadAndFallbacks() throws Exception {
        // A bare activity hosts the launcher's dialogs and the activities it starts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // A plain page: no handler.
        assertEquals("no handler", launch(activity, HOST + "web/alpha-unified.html").what);

        // An EPUB by its address with no app to open it: the EPUB handler tells the user.
        assertNull(launch(activity, HOST + "books/story.epub").what);
        assertTrue(shadowOf(epubWarning()).getMessage().toString().contains("EPUB"));
        // Dismissed so later launches do not find this warning still showing and stop waiting too
        // early.
        epubWarning().dismiss();

        // A PDF known only by its Content-Type, with an app for it: downloaded, then launched from the file.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.pdfviewer";
        viewer.activityInfo.name = "com.example.pdfviewer.View";
        // A resolver for ACTION_VIEW with type application/pdf makes the package manager report an
        // app for PDFs, which sends the launcher down the download-then-launch path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
        // The address has no extension, so only the response's Content-Type can mark it as a PDF.
        Recorder doc = launch(activity, HOST + "doc/lunch-menu");
        assertEquals("launch", doc.what);
        assertEquals(PLUtil.getCachedFile(HOST + "doc/lunch-menu"), doc.file);
        assertTrue(doc.file.length() > 0);
        assertEquals("application/pdf", doc.intent.getType());
        // The intent points at the cached file's path rather than the remote address.
        assertEquals(doc.file.getPath(), doc.intent.getData().getPath());

        // A download that fails still launches, with the address instead of a file.
        Recorder gone = launch(activity, HOST + "gone/report.pdf");
        assertEquals("launch", gone.what);
        assertNull(gone.file);
        assertEquals(HOST + "gone/report.pdf", gone.intent.getDataString());
        // A failed download leaves no cached file behind.
        assertTrue(!PLUtil.getCachedFile(HOST + "gone/report.pdf").exists());

        // Logged in, a file on another host is asked about and downloaded without the session's token.
        Robo.chooseDistrict("alpha.qa.example");
        Robo.nextStarted(Robo.logIn("kmiller", "parent-01"));
        List<String> tokens = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; each request records its AUTH_TOKEN header,
        // stored as the string "null" when absent.
        HttpServer outside = HttpServer.create(new InetSocketAddress(0), 0);
        outside.createContext("/", exchange -> {
            tokens.add(String.valueOf(exchange.getRequestHeaders().getFirst("AUTH_TOKEN")));
            exchange.getResponseHeaders().set("Content-Type", "application/pdf");
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // A HEAD reply gets length -1, meaning no body, while a GET gets the eight bytes of
            // the PDF header written below.
            exchange.sendResponseHeaders(200, head ? -1 : 8);
            if (!head) {
                exchange.getResponseBody().write("%PDF-1.4".getBytes());
            }
            exchange.close();
        });
        outside.start();
        Recorder notice = launch(activity, "http://bravo.qa.example:" + outside.getAddress().getPort() + "/notice");
        outside.stop(0);
        // The request to another host leaves the session logged in.
        assertTrue(PLUtil.isLoggedIn());
        assertEquals("launch", notice.what);
        // Exactly two requests reached the other host and neither carried an AUTH_TOKEN header.
        assertEquals(Arrays.asList("null", "null"), tokens);
    }

    @Test
    public void checkIfPdfViewsInPageOrDownloads() {
        CustomLink link = Robo.start(CustomLink.class, new Intent().putExtra("url", HOST + "web/alpha-unified.html"));
        WebView web = webView(link);

        // Kept in the app: a PDF known by its Content-Type goes to Google's viewer.
        String doc = HOST + "doc/lunch-menu";
        // The trailing false keeps the result in the fragment's WebView, which then loads the
        // viewer address.
        new CheckIfPdfAsyncTask(doc, link.mWebViewFragment, link, false).execute();
        Robo.waitUntil("the viewer", () -> CustomLink.getGoogleDocViewerUrl(doc).equals(shadowOf(web).getLastLoadedUrl()));

        // Launched outside: the PDF is downloaded with progress into the cache.
        String pdf = HOST + "pdf/student-handbook.pdf";
        // The three-argument form takes the launch-outside path, which downloads with a progress
        // dialog.
        new CheckIfPdfAsyncTask(pdf, link.mWebViewFragment, link).execute();
        // Done when the cached file has bytes and the latest dialog has closed; the next assertion
        // checks that this dialog was the progress dialog.
        Robo.waitUntil("the download", () -> PLUtil.getCachedFile(pdf).length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
    }
}
