/*
 * Robolectric tests that use library screens, adapters, a fragment and widgets the way their
 * callers would. Each test starts from a reset StandIn, a fresh install and a new bare host
 * activity. Screens are started with their extras, and widgets are built from attribute sets as a
 * layout would build them. Helpers find views by text, force measure and layout, drain the main
 * looper, build pager pages and read drawn pixels. Asynchronous work is awaited either by polling
 * with Robo.waitUntil or by idling the paused main looper.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.melnofen.community.thompson.ArticleViewPager;
import com.melnofen.community.thompson.HomeScreen;
import com.melnofen.community.thompson.PLScrollView;
import com.melnofen.community.thompson.Robo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.dorrilin.common.model.SentBatch;
import net.dorrilin.common.util.BiMap;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.AmplitudeDisplay;
import net.dorrilin.common.widget.CroppedImageView;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.Marquee;
import net.dorrilin.common.widget.NonSwipeViewPager;
import net.dorrilin.common.widget.PLAudioPlayer;
import net.dorrilin.common.widget.PLRecyclerViewHolder;
import net.dorrilin.common.widget.PLSettingRow;
import net.dorrilin.common.widget.PLTabIndicator;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import standin.StandIn;

/**
 * The library parts this app does not start, each used as its caller would: the screens
 * (started with their extras), the adapters and fragment (in a host, against the server), and the
 * widgets (built with their attributes as a layout would).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryPartsTest {
    @BeforeClass
    public static void server() {
        StandIn.ensureRunning();
    }

    /**
     * A plain activity, rebuilt before each test, that hosts the adapters and widgets built in
     * code.
     */
    private Activity host;

    @Before
    public void fresh() {
        // The reset and fresh install run before each test, so no test depends on what an earlier
        // one left behind.
        StandIn.reset();
        Robo.freshInstall();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Searches depth-first, in child order, for the first TextView whose text equals the given
     * text; it returns null when nothing matches, so a chained performClick then throws
     * NullPointerException.
     */
    private static View withText(View root, String text) {
        // contentEquals compares against any CharSequence, so a styled Spanned text matches as
        // well as a String.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aboutRowOfHomeOpensPLInfo() {
        Robo.chooseDistrict("alpha.qa.example");
        PLInfo info = Robo.follow(Robo.openFromHome("About"));
        Robo.screenshot(info, "about");
        // The version line must read exactly the formatted version string.
        assertEquals(PLUtil.getFormattedVersionString(), ((TextView) info.findViewById(R.id.version)).getText().toString());
        View content = info.findViewById(android.R.id.content);
        withText(content, "Terms and conditions").performClick();
        // The terms row starts a view intent with its fixed terms address.
        assertEquals("http://www.vendor-four.example/Footer/Terms-of-Use.aspx", Robo.nextStarted(info).getDataString());

        // In developer mode a tap on the background switches the market's branding.
        PLUtil.setDeveloperMode(true);
        ((ViewGroup) content).getChildAt(0).performClick();
        withText(content, "Visit our website").performClick();
        assertEquals("http://vendor-three.example", Robo.nextStarted(info).getDataString());
        withText(content, "Close").performClick();
        // Close finishes the activity rather than starting another.
        assertTrue(info.isFinishing());
    }

    @Test
    public void selectOrganizationsReturnsTheTickedIDs() {
        Robo.chooseDistrict("alpha.qa.example");
        // Multiple selection over organizations 100, 101 and 102, with 101 ticked at the start.
        SelectOrganizations select = Robo.start(SelectOrganizations.class, new Intent()
                .putExtra("allowMultipleSelect", true)
                .putIntegerArrayListExtra("filteredOrgIDs", new ArrayList<>(Arrays.asList(100, 101, 102)))
                .putIntegerArrayListExtra("selectedOrgIDs", new ArrayList<>(Arrays.asList(101))));
        RecyclerView list = (RecyclerView) select.findViewById(android.R.id.list);
        // More than three rows are awaited, so the list shows at least one row besides the three
        // filtered IDs.
        Robo.waitUntil("organizations", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 3);
        Robo.screenshot(select, "select-organizations");

        Robo.tapRow(list, 0);
        // Row 0 acts on the whole set: one tap with 101 ticked yields all three IDs, and a second
        // tap yields an empty list.
        assertEquals(new HashSet<>(Arrays.asList(100, 101, 102)), new HashSet<>(shadowOf(select).getResultIntent().getIntegerArrayListExtra("selectedOrgIDs")));
        Robo.tapRow(list, 0);
        // The result is set to RESULT_OK on each change, so the caller receives the latest
        // selection.
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertTrue(shadowOf(select).getResultIntent().getIntegerArrayListExtra("selectedOrgIDs").isEmpty());
    }

    @Test
    public void videoPlayerPlaysItsUrlAndClosesWhenDone() {
        PLVideoPlayer player = Robo.start(PLVideoPlayer.class, new Intent().putExtra("url", "http://alpha.qa.example/files/video/welcome.mp4"));
        VideoView video = (VideoView) player.findViewById(R.id.video);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("http://alpha.qa.example/files/video/welcome.mp4", shadow.getVideoPath());

        // Robolectric does not prepare media by itself, so the test fires the prepared and
        // completion listeners; prepared hides the overlay and starts playback, and completion
        // finishes the activity.
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.loading_overlay).getVisibility());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void settingsActivityListsVisibleRowsAndReportsTaps() {
        PLSettingsActivity settings = Robo.start(PLSettingsActivity.class, new Intent());
        final List<String> tapped = new ArrayList<>();
        // The fourth argument false makes this row start hidden.
        PLSettingsActivity.PLSettingsRow hidden = new PLSettingsActivity.PLSettingsRow("TEXT", "Hidden", "hidden", false);
        settings.addSection(new PLSettingsActivity.PLSettingsSection("General", Arrays.asList(
                new PLSettingsActivity.PLSettingsRow("TEXT", "Sounds", "sounds"), hidden,
                new PLSettingsActivity.PLSettingsRow("TEXT", "Language", "language"))));
        settings.setDataSource(new PLSettingsActivity.PLSettingsDataSource() {
            public void onBindViewHolder(PLSettingsActivity.PLSettingsRow row, int position, RecyclerView.ViewHolder holder) { ((TextView) holder.itemView).setText((String) row.data); }
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, String viewType) { return rowHolder(parent); }
        });
        settings.setDelegate((row, position) -> tapped.add(row.rowID));
        settings.reloadAdapter();

        RecyclerView list = (RecyclerView) settings.findViewById(android.R.id.list);
        // Three items are the section header and the two visible rows, so position 2 is Language.
        assertEquals(3, list.getAdapter().getItemCount());
        // Runs the main looper's messages due within the next 100 ms before the screenshot and the
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        Robo.screenshot(settings, "settings-activity");
        Robo.tapRow(list, 2);
        assertEquals(Arrays.asList("language"), tapped);
        hidden.setVisible(true);
        // Once Hidden is visible and the list is notified, it sits between Sounds and Language, so
        // position 2 now reports "hidden".
        settings.notifyDataSetChanged();
        Robo.tapRow(list, 2);
        assertEquals(Arrays.asList("language", "hidden"), tapped);
    }

    /** Filters for "park" off the main thread, as Android does (Robolectric filters on the caller's thread). */
    private static void search(android.widget.Filter filter) {
        Thread search = new Thread(() -> filter.filter("park"));
        search.start();
        // Waits only for the filtering thread to end; the tests then set the content view before
        // reading the counts.
        Robo.waitUntil("search results", () -> !search.isAlive());
    }

    @Test
    public void accountAdaptersSearchTheServerAndOpenTheAccount() {
        Robo.chooseDistrict("alpha.qa.example");
        Robo.nextStarted(Robo.logIn("kmiller", "parent-01"));

        // The RecyclerView adapter, with the server's search.
        ListRecyclerView recycler = new ListRecyclerView(host);
        // The adapter doubles as the item-selected listener, so a row tap opens its account.
        AccountRecyclerViewAdapter recyclerAdapter = new AccountRecyclerViewAdapter("STAFF");
        recycler.setAdapter(recyclerAdapter);
        recycler.setOnItemSelectedListener(recyclerAdapter);
        // Server filtering is switched on, and the main looper is drained before searching so
        // pending work has run.
        recyclerAdapter.useServerFiltering();
        idle();
        search(recyclerAdapter.getFilter());
        host.setContentView(recycler);
        // The search for "park" yields two accounts.
        assertEquals(2, recyclerAdapter.getItemCount());
        // Row 1 is the account with ID 2003, which opens AccountInfo with that ID as its extra.
        Robo.tapRow(recycler, 1);
        Intent opened = Robo.nextStarted(host);
        assertEquals(AccountInfo.class.getName(), opened.getComponent().getClassName());
        assertEquals(2003, opened.getIntExtra("accountID", 0));

        // The ListView adapter, with the same search.
        ListView listView = new ListView(host);
        // The ListView adapter is its own item-click listener as well.
        AccountAdapterBase<String, PLFilter.PLFilterable> listAdapter = new AccountAdapterBase<>(host, "STAFF", 0, String.class, null);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(listAdapter);
        search(listAdapter.getFilter());
        host.setContentView(listView);
        assertEquals(2, listAdapter.getCount());
        // Measuring and laying out makes the ListView create the child views that getChildAt
        // reads.
        layOut(listView, 480, 800);
        // Row 0 is itself a TextView while row 1 holds its name in text1, so the two rows use
        // different layouts.
        assertEquals("Alpha High School", ((TextView) listView.getChildAt(0)).getText().toString());
        assertEquals("Linda Park", ((TextView) listView.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        listView.performItemClick(listView.getChildAt(1), 1, listAdapter.getItemId(1));
        assertEquals(2003, Robo.nextStarted(host).getIntExtra("accountID", 0));
    }

    @Test
    public void recyclerViewFragmentShowsItsEmptyTextAndForwardsTaps() {
        // A FragmentActivity shadows the field, since the fragment needs a support fragment
        // manager.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PLRecyclerViewFragment fragment = new PLRecyclerViewFragment();
        PLRecyclerViewAdapter<RecyclerViewRow<Kind>, PLRecyclerViewHolder> adapter = new PLRecyclerViewAdapter<RecyclerViewRow<Kind>, PLRecyclerViewHolder>() {
            public PLRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return rowHolder(parent); }
            public void onBindViewHolder(PLRecyclerViewHolder holder, int position) { ((TextView) holder.itemView).setText(getRow(position).getAsCharSequence()); }
        };
        // Set before the view exists, as a caller building the fragment does.
        fragment.setAdapter(adapter);
        fragment.setEmptyText("Nothing here");
        // With no rows yet, showLoading(false) leads to the empty state.
        fragment.showLoading(false);
        // commitNow attaches the fragment synchronously, so getView is non-null right after.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        View view = fragment.getView();
        // Child 2 of the flipper is the empty view, which shows the text set earlier.
        assertEquals(2, ((android.widget.ViewFlipper) view.findViewById(R.id.flipper)).getDisplayedChild());
        assertEquals("Nothing here", ((TextView) view.findViewById(android.R.id.empty)).getText().toString());

        final List<Integer> tapped = new ArrayList<>();
        fragment.setListener((parent, holder, position, id) -> tapped.add(position));
        adapter.add(RecyclerViewRow.wrap(Kind.ROW, "First"));
        adapter.add(RecyclerViewRow.wrap(Kind.ROW, "Second"));
        // Called again after the rows are added; with two rows the flipper then shows child 0, the
        // list.
        fragment.showLoading(false);
        assertEquals(0, ((android.widget.ViewFlipper) view.findViewById(R.id.flipper)).getDisplayedChild());
        Robo.tapRow((RecyclerView) view.findViewById(android.R.id.list), 1);
        // The listener receives the adapter position of the tapped row.
        assertEquals(Arrays.asList(1), tapped);
    }

    /**
     * A single row kind is enough to wrap rows for the adapter.
     */
    private enum Kind { ROW }

    private static PLRecyclerViewHolder rowHolder(ViewGroup parent) {
        // The empty body makes an anonymous PLRecyclerViewHolder around the one-line row, inflated
        // with the parent for its layout params but not attached, since RecyclerView attaches rows
        // itself.
        return new PLRecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_oneline, parent, false)) { };
    }

    // ---------------------------------------------------------------- widgets

    private static void layOut(View view, int width, int height) {
        // EXACTLY specs give the view the requested size without a real window, e.g. 480 by 800 at
        // the origin.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static void idle() {
        // Runs every message already due on the paused main looper, without moving the clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeMarqueeFlipsTopStoriesAndOpensTheShownOne() {
        Robo.chooseDistrict("alpha.qa.example");
        HomeScreen home = Robo.start(HomeScreen.class, new Intent());
        Marquee marquee = (Marquee) home.findViewById(com.melnofen.community.thompson.R.id.home_marquee);
        // At least two stories are needed so the flip changes the shown index.
        Robo.waitUntil("top stories", () -> marquee.getItemCount() >= 2);
        List<Integer> ids = SettingsManager.getIntegerList(SettingsManager.Setting.MarqueeEntryIDs);

        // The expected index wraps: with three stories, index 2 goes to 0.
        int next = (marquee.getDisplayedTopStoryIndex() + 1) % marquee.getItemCount();
        // Moving the clock 5 seconds fires the marquee's timed flip once, so the index advances by
        // exactly one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(next, marquee.getDisplayedTopStoryIndex());
        assertEquals(next, marquee.getViewFlipper().getDisplayedChild());
        View decor = home.getWindow().getDecorView();
        // Lays the decor view out again at its current size so the flipped child is drawn in the
        // screenshot.
        layOut(decor, decor.getWidth(), decor.getHeight());
        Robo.screenshot(home, "home-marquee");
        marquee.performClick();
        Intent opened = Robo.nextStarted(home);
        assertEquals(ArticleViewPager.class.getName(), opened.getComponent().getClassName());
        // The entry ID comes from the stored ID list at the shown index, and the whole list is
        // passed along for paging.
        assertEquals(ids.get(next).intValue(), opened.getIntExtra("entryID", 0));
        assertEquals(ids, opened.getIntegerArrayListExtra("topStories"));
    }

    private static PagerAdapter pages(final int count) {
        // Each page is a blank TextView that is also its own key object, which isViewFromObject
        // relies on; the titles read "Tab 0", "Tab 1" and so on.
        return new PagerAdapter() {
            public int getCount() { return count; }
            public boolean isViewFromObject(View view, Object object) { return view == object; }
            public CharSequence getPageTitle(int position) { return "Tab " + position; }
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new TextView(container.getContext());
                container.addView(page);
                return page;
            }
            public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }
        };
    }

    /**
     * Collects the selected state of only the PLTabView children of the indicator's first child,
     * in order; other children are skipped.
     */
    private static List<Boolean> selectedTabs(PLTabIndicator indicator) {
        List<Boolean> selected = new ArrayList<>();
        ViewGroup tabs = (ViewGroup) indicator.getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (tabs.getChildAt(i) instanceof PLTabIndicator.PLTabView) {
                selected.add(tabs.getChildAt(i).isSelected());
            }
        }
        return selected;
    }

    @Test
    public void tabIndicatorFollowsItsPagerAndKeepsATabSelected() {
        LinearLayout layout = new LinearLayout(host);
        // boldWhenSelected comes from an attribute set, as a layout would pass it.
        PLTabIndicator indicator = new PLTabIndicator(host, Robolectric.buildAttributeSet().addAttribute(R.attr.boldWhenSelected, "true").build());
        ViewPager pager = new ViewPager(host);
        layout.addView(indicator);
        layout.addView(pager);
        host.setContentView(layout);
        pager.setAdapter(pages(3));
        indicator.setViewPager(pager);
        final List<Integer> reselected = new ArrayList<>();
        indicator.setOnTabReselectedListener(reselected::add);

        ((ViewGroup) indicator.getChildAt(0)).getChildAt(4).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(Arrays.asList(false, false, true), selectedTabs(indicator));
        ((ViewGroup) indicator.getChildAt(0)).getChildAt(4).performClick();
        assertEquals(Arrays.asList(2), reselected);

        // The pager loses its last page: the new last tab is selected.
        pager.setAdapter(pages(2));
        indicator.notifyDataSetChanged();
        assertEquals(Arrays.asList(false, true), selectedTabs(indicator));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void nonSwipeViewPagerTakesTouchesOnlyWhenSwipeIsEnabled() {
        // Swiping is enabled through the attribute set.
        NonSwipeViewPager pager = new NonSwipeViewPager(host, Robolectric.buildAttributeSet().addAttribute(R.attr.swipeEnabled, "true").build());
        pager.setAdapter(pages(3));
        host.setContentView(pager);
        layOut(pager, 480, 800);
        // A down event at (400, 100), inside the 480 by 800 pager.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 400, 100, 0);
        assertTrue(pager.onTouchEvent(down));
        // With swiping off, both intercept and touch return false, so the pager consumes no
        // touches.
        pager.setSwipeEnabled(false);
        assertFalse(pager.onInterceptTouchEvent(down));
        assertFalse(pager.onTouchEvent(down));
    }

    @Test
    public void settingRowShowsItsAttributesAndGreysWhenDisabled() {
        // The three attributes a layout would give the row: its name, its value and no divider.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.settingName, "Ringtone")
                .addAttribute(R.attr.settingValue, "Chimes")
                .addAttribute(R.attr.showDivider, "false").build();
        PLSettingRow row = new PLSettingRow(host, attrs);
        assertEquals("Ringtone", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Chimes", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // GONE rather than INVISIBLE, so the divider also takes no space.
        assertEquals(View.GONE, row.findViewById(R.id.divider).getVisibility());

        row.setValue("Bells");
        row.setEnabled(false);
        assertEquals("Bells", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // A disabled row draws its name in the tertiary light text colour.
        assertEquals(host.getResources().getColor(android.R.color.tertiary_text_light), ((TextView) row.findViewById(android.R.id.text1)).getCurrentTextColor());
    }

    @Test
    public void audioPlayerStreamsWhenItsLayoutSaysSo() {
        String url = "http://alpha.qa.example/files/audio/bell.wav";
        // Registers the URL's data source with the shadow MediaPlayer, so it accepts that source
        // and reports a 3000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        PLAudioPlayer player = new PLAudioPlayer(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.remoteFile, url).addAttribute(R.attr.mode, "stream").build());
        host.setContentView(player);
        // Draining the looper lets preparation finish, so the state is READY.
        idle();
        assertEquals(PLAudioPlayer.State.READY, player.getCurrentState());
        player.findViewById(R.id.audio_control).performClick();
        assertTrue(player.isPlaying());
        // 3000 ms shows as minutes and seconds, "00:03".
        assertEquals("00:03", ((TextView) player.findViewById(R.id.audio_length)).getText().toString());
    }

    @Test
    public void audioPlayerOfALocalFileWaitsForTheUserAfterItsTypeCheck() {
        // A one-element array lets the anonymous receiver set the flag from inside its method.
        final boolean[] checked = new boolean[1];
        PLAudioPlayer player = new PLAudioPlayer(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.remoteFile, "http://alpha.qa.example/api/v1/inbox/601/audio").build());
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { checked[0] = true; }
        }, new IntentFilter("MimeCheck"));
        final List<Uri> requested = new ArrayList<>();
        player.setListener(new PLAudioPlayer.PLAudioListener() {
            public void onLoadRequested(Uri target) { requested.add(target); }
            public void onLoadFinished() { }
            public void onPlaybackComplete(PLAudioPlayer p) { }
            public void onError() { }
        });
        host.setContentView(player);
        // The player sends a local "MimeCheck" broadcast, and the receiver records it; afterwards
        // the player waits in READY_TO_LOAD for the user.
        Robo.waitUntil("the type check", () -> checked[0]);
        assertEquals(PLAudioPlayer.State.READY_TO_LOAD, player.getCurrentState());

        // The load button hands the remote URI to the listener and moves the player to LOADING.
        player.findViewById(R.id.request_load).performClick();
        assertEquals(Arrays.asList(Uri.parse("http://alpha.qa.example/api/v1/inbox/601/audio")), requested);
        assertEquals(PLAudioPlayer.State.LOADING, player.getCurrentState());
    }

    /** The colour of the pixel of the view drawn into a bitmap. */
    private static int pixel(View view, int x, int y) {
        // The view needs a non-zero size from layout first, since a bitmap cannot have zero width
        // or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    private static boolean red(int color) {
        // Loose thresholds also accept anti-aliased reds: mostly opaque, strongly red and with
        // little green.
        return Color.alpha(color) > 200 && Color.red(color) > 200 && Color.green(color) < 60;
    }

    @Test
    public void amplitudeDisplayRedrawsItsRingWithTheVolume() {
        FrameLayout frame = new FrameLayout(host);
        // Null attributes leave the display at its defaults.
        AmplitudeDisplay display = new AmplitudeDisplay(host, null);
        frame.addView(display, new FrameLayout.LayoutParams(100, 100));
        host.setContentView(frame);
        layOut(frame, 100, 100);
        // The red ring is as wide as the volume: 2 at first.
        assertTrue(red(pixel(frame, 99, 50)));
        assertFalse(red(pixel(frame, 90, 50)));

        // The flag is cleared so the check below shows that the broadcast caused the redraw.
        shadowOf(display).clearWasInvalidated();
        // A volume of 20 widens the ring to about 20 pixels, reaching x = 90, ten pixels in from
        // the right edge.
        LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent("PL_VOLUME_UPDATE").putExtra("volume", 20f));
        // The local broadcast is delivered on the main looper, so it must be drained before
        // checking.
        idle();
        assertTrue(shadowOf(display).wasInvalidated());
        assertTrue(red(pixel(frame, 90, 50)));
    }

    @Test
    public void croppedImageViewKeepsTheEdgeItsGravityNames() {
        // The gravity name is given as an attribute value, as in a layout.
        CroppedImageView image = new CroppedImageView(host, Robolectric.buildAttributeSet().addAttribute(R.attr.cropGravity, "BottomCenter").build());
        image.setImageDrawable(new BitmapDrawable(host.getResources(), Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)));
        layOut(image, 300, 300);
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // 100x200 fills 300 wide as 300x600; the bottom 300 stay in view.
        assertEquals(3f, values[Matrix.MSCALE_X], 0.001);
        // The vertical offset is 300 minus 600 = -300, which keeps the bottom part in view.
        assertEquals(-300f, values[Matrix.MTRANS_Y], 0.001);

        // Changing the gravity recomputes the matrix straight away, without another layout pass.
        image.setCropGravity(CroppedImageView.CropGravity.TopCenter);
        image.getImageMatrix().getValues(values);
        // TopCenter keeps the top edge, so the offset is 0.
        assertEquals(0f, values[Matrix.MTRANS_Y], 0.001);
    }

    @Test
    public void scrollViewReportsReachingItsBottomAndTop() {
        PLScrollView scroll = new PLScrollView(host);
        View content = new View(host);
        content.setMinimumHeight(1000);
        scroll.addView(content, new ViewGroup.LayoutParams(300, 1000));
        host.setContentView(scroll);
        // With 1000 pixels of content in a 300-pixel viewport, the largest scroll offset is 700.
        layOut(scroll, 300, 300);
        final List<String> reached = new ArrayList<>();
        scroll.setOnBottomReachedListener(() -> reached.add("bottom"));
        scroll.setOnTopReachedListener(() -> reached.add("top"));

        // 400 is neither end, so nothing is reported; 700 then reaches the bottom and 0 the top,
        // in that order.
        scroll.scrollTo(0, 400);
        assertTrue(reached.isEmpty());
        scroll.scrollTo(0, 700);
        scroll.scrollTo(0, 0);
        assertEquals(Arrays.asList("bottom", "top"), reached);
    }

    @Test
    public void biMapAndSentBatchKeepTheirEntriesConsistent() {
        // A key's replaced or removed value is free again, in both directions.
        BiMap<String, Integer> map = new BiMap<>();
        map.put("a", 1);
        // Putting "a" again replaces 1, so only 2 remains among the values.
        map.put("a", 2);
        assertEquals(Collections.singleton(2), new HashSet<>(map.values()));
        // 1 can go to "b", since "a" gave it up.
        map.put("b", 1);
        map.remove("a");
        // Removing "a" also drops 2 from the inverse.
        assertNull(map.inverseGet(2));
        map.put("c", 2);
        map.clear();
        // clear empties both directions.
        assertTrue(map.inverse().isEmpty());

        // Batches are one by their server id, also before their name is known.
        SentBatch local = new SentBatch();
        local.setId(7);
        SentBatch fetched = new SentBatch();
        fetched.setId(7);
        fetched.setName("Snow day");
        fetched.setMessageID(12);
        // Same id but different names and message IDs: the set keeps one, so equality and hashing
        // treat the two as one batch.
        assertEquals(1, new HashSet<>(Arrays.asList(local, fetched)).size());
    }
}
