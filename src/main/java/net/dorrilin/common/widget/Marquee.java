/*
 * Cycles a ViewFlipper through story item views on a timer, now and then showing an advertisement
 * slide in their place. Flipping runs only while the window is visible, startFlipping is in effect
 * and the user is present. updateRunning combines these three flags and either posts or removes
 * one delayed FLIP_MSG on a handler. Each handled message calls tick, a countdown persisted in
 * SettingsManager, to choose between showAd and showNextStory, and then posts the next message.
 * The single ad view is kept as the flipper child right after the stories, which is why addItem
 * inserts stories before it.
 */
package net.dorrilin.common.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Advertisement;

public class Marquee extends RelativeLayout {
    /**
     * Message code of the one recurring flip timer; posting, removing and handling all match on
     * it.
     */
    private static final int FLIP_MSG = 1;

    public interface Delegate {
        void marqueeClicked(Marquee marquee);
    }

    private ViewFlipper viewFlipper;
    private View adView;
    /**
     * Zero turns ads off, because tick returns false at once.
     */
    private int adFrequency = 0;
    /**
     * Position in ads of the next ad to show; showAd wraps it round the list.
     */
    private int adIndex = 0;
    private List<Advertisement> ads = null;
    private Delegate delegate;
    private int flipInterval = 5000;
    /**
     * Mirrors the flipper's story children, so entry i is flipper child i; the ad view, once
     * created, sits at index size().
     */
    private List<View> itemViews = new ArrayList<View>();
    /**
     * Non-null exactly while the ad slide is displayed; showNextStory clears it.
     */
    private Advertisement currentAd;
    private int tsIndex;
    private MarqueeHandler mHandler;
    /**
     * mVisible, mStarted and mUserPresent must all be true for flipping; mRunning records the last
     * state updateRunning applied.
     */
    private boolean mVisible;
    private boolean mRunning = false;
    private boolean mStarted = false;
    private boolean mUserPresent = true;

    public Marquee(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.tsIndex = 0;

        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.marqueeClicked(Marquee.this);
                }
            }
        });
    }

    /**
     * Looks up R.id.flipper lazily on first use, so it returns null if the inflated layout lacks
     * that child.
     */
    public ViewFlipper getViewFlipper() {
        if (viewFlipper == null) {
            this.viewFlipper = (ViewFlipper)findViewById(R.id.flipper);
        }

        return viewFlipper;
    }

    public void addItem(View itemView) {
        itemViews.add(itemView);
        // Inserting at size-1 keeps stories ahead of the ad view: with 2 stories and the ad at
        // child 2, a third story goes to index 2 and the ad moves to 3.
        getViewFlipper().addView(itemView, itemViews.size()-1);
    }

    public View createMarqueeItem() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The flipper supplies layout params, but the view is not attached; callers add it
        // themselves.
        View v = inflater.inflate(R.layout.marquee_item, getViewFlipper(), false);
        if (v != null) {
            fillViewHolder(v);
        }

        return v;
    }

    /**
     * Caches the item's subviews in a holder set as the view's tag, which populateMarqueeItem
     * reads back.
     */
    private MarqueeItemViewHolder fillViewHolder(View v) {
        MarqueeItemViewHolder tag = new MarqueeItemViewHolder();
        tag.toggle = (ViewSwitcher)v.findViewById(R.id.toggle);
        tag.background = (ImageView)v.findViewById(R.id.image);
        tag.title = (TextView)v.findViewById(R.id.article_title);
        tag.title.setTypeface(PLUtil.getMarqueeTitleFont());

        TextView topStories = (TextView)v.findViewById(R.id.top_stories);
        topStories.setTypeface(PLUtil.getTopStoriesFont());

        v.setTag(tag);

        return tag;
    }

    public Advertisement getDisplayedAd() {
        return this.currentAd;
    }

    public int getDisplayedTopStoryIndex() {
        return this.tsIndex;
    }

    public View getItem(int index) {
        // Returns null past the end; a negative index still throws from the list.
        return index < itemViews.size() ? itemViews.get(index) : null;
    }

    public int getItemCount() {
        return itemViews.size();
    }

    public boolean isShowingAd() {
        return currentAd != null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        if (mHandler == null) {
            mHandler = new MarqueeHandler(this);
        }

        // The receiver is dispatched on mHandler, so onReceive runs on the same looper as the flip
        // messages.
        getContext().registerReceiver(mReceiver, filter, null, mHandler);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing visibility makes updateRunning remove any pending flip before the view is gone.
        mVisible = false;
        getContext().unregisterReceiver(mReceiver);
        updateRunning();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        mVisible = visibility == VISIBLE;
        updateRunning();
    }

    public void populateMarqueeItem(View v, Advertisement ad) {
        final MarqueeItemViewHolder tag = (MarqueeItemViewHolder)v.getTag();
        tag.title.setText(ad.getTitle());
        // Child 0 stays shown until the load callback switches to child 1.
        tag.toggle.setDisplayedChild(0);
        // Uses the marquee's measured size, which is 0 before the first measure pass.
        PLBitmapLoader.getLoader(ad.getImageUrl(),
                this.getMeasuredWidth(),
                this.getMeasuredHeight())
                .intoImageView(tag.background)
                .load(new PLUtil.BitmapLoadedCallback() {
                    @Override
                    public void bitmapLoaded(String url, Bitmap bitmap) {
                        tag.toggle.setDisplayedChild(1);
                    }
                });
    }

    /**
     * Removing at start count times deletes the range [start, start+count) from the list, matching
     * removeViews on the flipper; a range past the stories throws.
     */
    public void removeItems(int start, int count) {
        int tmp = count;
        while (tmp > 0) {
            itemViews.remove(start);
            tmp--;
        }

        getViewFlipper().removeViews(start, count);
    }

    public void setAds(List<Advertisement>ads, int frequency) {
        this.ads = ads;
        this.adFrequency = frequency;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Round robin: with 3 ads and adIndex 2 it shows ads[2], records an impression and sets
     * adIndex to 0. The ad view is created once and appended last, after all stories.
     */
    private void showAd() {
        this.currentAd = ads.get(adIndex);
        Api.AdvertisementTrackEvent(Advertisement.Event.IMPRESSION, currentAd.getId());
        if (adView == null) {
            adView = createMarqueeItem();
            viewFlipper.addView(adView);
        }

        populateMarqueeItem(adView, currentAd);
        getViewFlipper().setDisplayedChild(itemViews.size());
        adIndex = (adIndex + 1) % ads.size();
    }

    private void showNextStory() {
        // tsIndex is not changed by an ad, so the story after an ad follows the one shown before
        // it.
        currentAd = null;

        if (!itemViews.isEmpty()) {
            // Wraps round: with 3 stories, index 2 goes to 0.
            tsIndex = (tsIndex + 1) % itemViews.size();
            getViewFlipper().setDisplayedChild(tsIndex);
        }
    }

    public void startFlipping() {
        mStarted = true;
        updateRunning();
    }

    public void stopFlipping() {
        mStarted = false;
        updateRunning();
    }

    // Advances the persisted ad countdown; returns true when an ad is due on this tick.
    private boolean tick() {
        // Worked example with adFrequency 5 and generated offsets 3 then 1: stored (left, until)
        // go (5,3), (4,2), (3,1), (2,0) → ad, until becomes 2+1=3, then (1,2), (0,1) with left
        // reset to 5, then (4,0) → ad.
        if (adFrequency != 0 && PLUtil.validateCollection(ads)) {
            // Persisted, so the countdown carries on across Marquee instances; -1 marks it as not
            // yet started.
            int ticksLeftOnPage = SettingsManager.getInteger(SettingsManager.Setting.AdvertisementTicksLeftOnPage, -1);
            int ticksUntilNextAd = SettingsManager.getInteger(SettingsManager.Setting.AdvertisementTicksUntilNextAd, -1);

            if (ticksUntilNextAd == -1) {
                ticksUntilNextAd = PLUtil.generateAdvertisementIndex(0, adFrequency, Advertisement.Location.TOP_STORIES);
                ticksLeftOnPage = adFrequency;
            } else {
                ticksUntilNextAd--;
                ticksLeftOnPage--;
            }

            SettingsManager.setInteger(SettingsManager.Setting.AdvertisementTicksLeftOnPage, ticksLeftOnPage);
            SettingsManager.setInteger(SettingsManager.Setting.AdvertisementTicksUntilNextAd, ticksUntilNextAd);
            // The page block restarts before the ad check, so a reset left is used to place the
            // next ad.
            if (ticksLeftOnPage == 0) {
                ticksLeftOnPage = adFrequency;
                SettingsManager.setInteger(SettingsManager.Setting.AdvertisementTicksLeftOnPage, ticksLeftOnPage);
            }

            if (ticksUntilNextAd == 0) {
                // Puts the next ad at the end of the current block plus a fresh offset inside the
                // next one.
                ticksUntilNextAd = ticksLeftOnPage + PLUtil.generateAdvertisementIndex(0, adFrequency, Advertisement.Location.TOP_STORIES);
                SettingsManager.setInteger(SettingsManager.Setting.AdvertisementTicksUntilNextAd, ticksUntilNextAd);
                return true;
            }
        }

        return false;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen-off pauses flipping; only USER_PRESENT resumes it.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mUserPresent = false;
                updateRunning();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                mUserPresent = true;
                updateRunning();
            }
        }
        };

    private void updateRunning() {
        boolean running = mVisible && mStarted && mUserPresent;
        // Acting only on a change stops repeated calls from queuing duplicate FLIP_MSGs.
        if (running != mRunning) {
            if (running) {
                PLLog.debug("Starting marquee");
                Message msg = mHandler.obtainMessage(FLIP_MSG);
                // The first flip comes one full interval after starting.
                mHandler.sendMessageDelayed(msg, flipInterval);
            } else {
                PLLog.debug("Stopping marquee");
                mHandler.removeMessages(FLIP_MSG);
            }

            mRunning = running;
        }
    }

    /**
     * Holds the Marquee only weakly, so queued messages do not keep the view reachable.
     */
    private static class MarqueeHandler extends Handler {

        private WeakReference<Marquee> marquee;

        public MarqueeHandler(Marquee m) {
            marquee = new WeakReference<Marquee>(m);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FLIP_MSG) {
                Marquee m = marquee.get();
                // A stale message that arrives after stopping, or after the view is collected,
                // ends the chain without reposting.
                if (m != null && m.mRunning) {
                    if (m.tick()) {
                        m.showAd();
                    } else {
                        m.showNextStory();
                    }

                    // Reposts itself, keeping exactly one message per running cycle.
                    Message newMsg = obtainMessage(FLIP_MSG);
                    sendMessageDelayed(newMsg, m.flipInterval);
                }
            }
        }
    }
}
