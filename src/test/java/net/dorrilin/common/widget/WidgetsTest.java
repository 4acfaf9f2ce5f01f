package net.dorrilin.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnofen.community.thompson.ArticleViewPager;
import com.melnofen.community.thompson.HomeScreen;
import com.melnofen.community.thompson.PLScrollView;
import com.melnofen.community.thompson.Robo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.R;
import net.dorrilin.common.SettingsManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandIn;

/** J33: the library's widgets, each built with its attributes as a layout would and driven as its caller would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private Activity host;

    @BeforeClass
    public static void server() {
        StandIn.ensureRunning();
    }

    @Before
    public void fresh() {
        StandIn.reset();
        Robo.freshInstall();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeMarqueeFlipsTopStoriesAndOpensTheShownOne() {
        Robo.chooseDistrict("alpha.qa.example");
        HomeScreen home = Robo.start(HomeScreen.class, new Intent());
        Marquee marquee = (Marquee) home.findViewById(com.melnofen.community.thompson.R.id.home_marquee);
        Robo.waitUntil("top stories", () -> marquee.getItemCount() >= 2);
        for (int i = 0; i < marquee.getViewFlipper().getChildCount(); i++) System.out.println("DBG0 child " + i + " vis " + marquee.getViewFlipper().getChildAt(i).getVisibility() + " shown " + marquee.getViewFlipper().getDisplayedChild() + " ts " + marquee.getDisplayedTopStoryIndex());
        View decor = home.getWindow().getDecorView();
        layOut(decor, decor.getWidth(), decor.getHeight());
        Robo.screenshot(home, "i20-home-marquee");
        for (int i = 0; i < marquee.getViewFlipper().getChildCount(); i++) { View c = marquee.getViewFlipper().getChildAt(i); System.out.println("DBG child " + i + " vis " + c.getVisibility() + " " + c.getWidth() + "x" + c.getHeight() + " anim " + c.getAnimation() + " alpha " + c.getAlpha() + " shown " + marquee.getViewFlipper().getDisplayedChild() + " mvis " + marquee.isShown() + " " + marquee.getWidth() + "x" + marquee.getHeight() + " at " + marquee.getTop() + " flipper alpha " + marquee.getViewFlipper().getAlpha() + " fvis " + marquee.getViewFlipper().getVisibility()); }
        assertEquals(View.VISIBLE, marquee.getVisibility());
        List<Integer> ids = SettingsManager.getIntegerList(SettingsManager.Setting.MarqueeEntryIDs);

        int shown = marquee.getDisplayedTopStoryIndex();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int next = (shown + 1) % marquee.getItemCount();
        assertEquals(next, marquee.getDisplayedTopStoryIndex());
        assertEquals(next, marquee.getViewFlipper().getDisplayedChild());
        marquee.performClick();
        Intent opened = Robo.nextStarted(home);
        assertEquals(ArticleViewPager.class.getName(), opened.getComponent().getClassName());
        assertEquals(ids.get(next).intValue(), opened.getIntExtra("entryID", 0));
        assertEquals(ids, opened.getIntegerArrayListExtra("topStories"));
    }

    private static PagerAdapter pages(final int count) {
        return new PagerAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "Tab " + position;
            }
        };
    }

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
        NonSwipeViewPager pager = new NonSwipeViewPager(host, Robolectric.buildAttributeSet().addAttribute(R.attr.swipeEnabled, "false").build());
        pager.setAdapter(pages(3));
        host.setContentView(pager);
        layOut(pager, 480, 800);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 100, 0);
        assertFalse(pager.onInterceptTouchEvent(down));
        assertFalse(pager.onTouchEvent(down));

        pager.setSwipeEnabled(true);
        assertTrue(pager.onTouchEvent(down));
        assertTrue(new NonSwipeViewPager(host, Robolectric.buildAttributeSet().addAttribute(R.attr.swipeEnabled, "true").build()).isSwipeEnabled());
    }

    @Test
    public void settingRowShowsItsAttributesAndGreysWhenDisabled() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.settingName, "Ringtone")
                .addAttribute(R.attr.settingValue, "Chimes")
                .addAttribute(R.attr.showDivider, "false").build();
        PLSettingRow row = new PLSettingRow(host, attrs);
        assertEquals("Ringtone", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Chimes", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.divider).getVisibility());
        assertEquals(View.VISIBLE, new PLSettingRow(host, "Volume").findViewById(R.id.divider).getVisibility());

        row.setValue("Bells");
        row.setEnabled(false);
        assertEquals("Bells", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        assertEquals(host.getResources().getColor(android.R.color.tertiary_text_light), ((TextView) row.findViewById(android.R.id.text1)).getCurrentTextColor());
    }

    @Test
    public void audioPlayerStreamsWhenItsLayoutSaysSo() {
        String url = "http://alpha.qa.example/files/audio/bell.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        PLAudioPlayer player = new PLAudioPlayer(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.remoteFile, url).addAttribute(R.attr.mode, "stream").build());
        host.setContentView(player);
        idle();
        assertEquals(PLAudioPlayer.State.READY, player.getCurrentState());
        player.findViewById(R.id.audio_control).performClick();
        assertTrue(player.isPlaying());
        assertEquals("00:03", ((TextView) player.findViewById(R.id.audio_length)).getText().toString());
    }

    @Test
    public void audioPlayerOfALocalFileWaitsForTheUserAfterItsTypeCheck() {
        final boolean[] checked = new boolean[1];
        PLAudioPlayer player = new PLAudioPlayer(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.remoteFile, "http://alpha.qa.example/api/v1/inbox/601/audio").build());
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checked[0] = true;
            }
        }, new IntentFilter("MimeCheck"));
        final List<Uri> requested = new ArrayList<>();
        player.setListener(new PLAudioPlayer.PLAudioListener() {
            public void onLoadRequested(Uri target) { requested.add(target); }
            public void onLoadFinished() { }
            public void onPlaybackComplete(PLAudioPlayer p) { }
            public void onError() { }
        });
        host.setContentView(player);
        Robo.waitUntil("the type check", () -> checked[0]);
        assertEquals(PLAudioPlayer.State.READY_TO_LOAD, player.getCurrentState());

        player.findViewById(R.id.request_load).performClick();
        assertEquals(Arrays.asList(Uri.parse("http://alpha.qa.example/api/v1/inbox/601/audio")), requested);
        assertEquals(PLAudioPlayer.State.LOADING, player.getCurrentState());
    }

    /** The colour of the pixel of the view drawn into a bitmap. */
    private static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    private static boolean red(int color) {
        return Color.alpha(color) > 200 && Color.red(color) > 200 && Color.green(color) < 60;
    }

    @Test
    public void amplitudeDisplayRedrawsItsRingWithTheVolume() {
        FrameLayout frame = new FrameLayout(host);
        AmplitudeDisplay display = new AmplitudeDisplay(host, null);
        frame.addView(display, new FrameLayout.LayoutParams(100, 100));
        host.setContentView(frame);
        layOut(frame, 100, 100);
        // The red ring is as wide as the volume: 2 at first.
        assertTrue(red(pixel(frame, 99, 50)));
        assertFalse(red(pixel(frame, 90, 50)));

        shadowOf(display).clearWasInvalidated();
        LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent("PL_VOLUME_UPDATE").putExtra("volume", 20f));
        idle();
        assertTrue(shadowOf(display).wasInvalidated());
        assertTrue(red(pixel(frame, 90, 50)));
    }

    @Test
    public void croppedImageViewKeepsTheEdgeItsGravityNames() {
        CroppedImageView image = new CroppedImageView(host, Robolectric.buildAttributeSet().addAttribute(R.attr.cropGravity, "BottomCenter").build());
        image.setImageDrawable(new BitmapDrawable(host.getResources(), Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)));
        layOut(image, 300, 300);
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // 100x200 fills 300 wide as 300x600; the bottom 300 stay in view.
        assertEquals(3f, values[Matrix.MSCALE_X], 0.001);
        assertEquals(-300f, values[Matrix.MTRANS_Y], 0.001);

        image.setCropGravity(CroppedImageView.CropGravity.TopCenter);
        image.getImageMatrix().getValues(values);
        assertEquals(0f, values[Matrix.MTRANS_Y], 0.001);
        image.setCropGravity(CroppedImageView.CropGravity.Center);
        image.getImageMatrix().getValues(values);
        assertEquals(-150f, values[Matrix.MTRANS_Y], 0.001);
    }

    @Test
    public void scrollViewReportsReachingItsBottomAndTop() {
        PLScrollView scroll = new PLScrollView(host);
        View content = new View(host);
        content.setMinimumHeight(1000);
        scroll.addView(content, new ViewGroup.LayoutParams(300, 1000));
        host.setContentView(scroll);
        layOut(scroll, 300, 300);
        final List<String> reached = new ArrayList<>();
        scroll.setOnBottomReachedListener(() -> reached.add("bottom"));
        scroll.setOnTopReachedListener(() -> reached.add("top"));

        scroll.scrollTo(0, 400);
        assertTrue(reached.isEmpty());
        scroll.scrollTo(0, 700);
        scroll.scrollTo(0, 0);
        assertEquals(Arrays.asList("bottom", "top"), reached);
    }
}
