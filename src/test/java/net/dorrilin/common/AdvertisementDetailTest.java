/*
 * Robolectric test that opens the community stream and taps its first advertisement card. It
 * checks that the AdvertisementDetail screen shows the sponsor, title and content of the server's
 * record for that ad. It then taps the visit button and checks the intent sent to CustomLink.
 * Tracking is checked by polling the server through ad until a named counter reaches a value,
 * since taps and conversions are recorded asynchronously.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melnofen.community.thompson.CommunityStream;
import com.melnofen.community.thompson.Robo;

import net.dorrilin.common.model.StreamItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

/** A sponsor's ad in detail, from the community stream against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvertisementDetailTest {
    @BeforeClass
    public static void server() {
        StandIn.ensureRunning();
    }

    @Test
    public void adFromTheStreamShowsAndVisitTracksTapAndConversion() {
        // Logged in, the first page holds enough cards for an ad.
        CommunityStream stream = Robo.openStream().get();
        RecyclerView list = (RecyclerView) stream.findViewById(android.R.id.list);
        // -1 means no ad was found; the loop condition stops the scan at the first card whose view
        // type is ADVERTISEMENT.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getItemCount() && position < 0; i++) {
            if (list.getAdapter().getItemViewType(i) == StreamItem.Type.ADVERTISEMENT.ordinal()) {
                position = i;
            }
        }
        // A tall 480x8000 measure and layout makes the RecyclerView bind rows far enough down for
        // the ad's position. Without a layout, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        View card = list.findViewHolderForAdapterPosition(position).itemView;
        card.findViewById(com.melnofen.community.thompson.R.id.stream_ad_content).performClick();
        AdvertisementDetail detail = Robo.follow(Robo.nextStarted(stream));
        // The ad id comes from the "adID" extra the card put on the intent, defaulting to 0.
        int id = detail.getIntent().getIntExtra("adID", 0);
        // Waits until the server reports taps == 1 for this ad, so the fields are compared only
        // once the tap has been recorded.
        JSONObject ad = ad(id, "taps", 1);
        assertEquals(ad.optString("sponsorName"), text(detail, R.id.advertisement_sponsor_name));
        assertEquals(ad.optString("title"), text(detail, R.id.advertisement_title));
        assertEquals(ad.optString("content"), text(detail, R.id.advertisement_content));
        Robo.screenshot(detail, "advertisement-detail");

        detail.findViewById(R.id.advertisement_button).performClick();
        Intent visit = Robo.nextStarted(detail);
        assertEquals(CustomLink.class.getName(), visit.getComponent().getClassName());
        assertEquals(ad.optString("link"), visit.getStringExtra("url"));
        assertEquals(detail.getString(R.string.Sponsor), String.valueOf(visit.getCharSequenceExtra("title")));
        // Waits for conversions to reach 1 and then checks that taps is still 1, so the visit
        // counts as a conversion and not as a second tap.
        assertTrue(ad(id, "conversions", 1).optInt("taps") == 1);
    }

    /** The ad as the server holds it, once the count named has reached the value. */
    private static JSONObject ad(int id, String count, int value) {
        // A one-element array lets the lambda store its match, since a lambda can only capture
        // effectively final locals; a later entry with the same id overwrites an earlier one.
        JSONObject[] found = new JSONObject[1];
        Robo.waitUntil(count + " of ad " + id, () -> {
            JSONArray ads = Robo.<JSONObject>ask(l -> Api.AdvertisementsGet(l)).optJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                if (ads.optJSONObject(i).optInt("id") == id) {
                    found[0] = ads.optJSONObject(i);
                }
            }
            // Polling ends only when the ad is present and the named count equals value; each poll
            // re-reads the whole ad list.
            return found[0] != null && found[0].optInt(count) == value;
        });
        return found[0];
    }

    private static String text(AdvertisementDetail detail, int id) {
        return String.valueOf(((TextView) detail.findViewById(id)).getText());
    }
}
