/*
 * Shows one advertisement built from intent extras and records a tap event for it as soon as the
 * screen opens. The button records a conversion event and opens the ad link in CustomLink, passing
 * this screen's title. The main image is sized to the screen width minus padding on both sides, at
 * a 4:3 ratio, before it loads. The sponsor image loads with -1 for both sizes.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.dorrilin.common.model.Advertisement;

public class AdvertisementDetail extends PLActivity {

    private String sponsorName, sponsorImageUrl, sponsorThumbnailImageUrl, title, content, imageUrl, thumbnailImageUrl, link;
    /**
     * Holds 0 when the extras carry no ID.
     */
    private int adId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advertisement_detail);

        Bundle args = getIntent().getExtras();

        // Without extras every field stays null and adId stays 0, yet the tap event below is still
        // sent.
        if (args != null) {
            adId = args.getInt("adID", 0);
            content = args.getString("adContent");
            title = args.getString("adTitle");
            imageUrl = args.getString("adImageUrl");
            thumbnailImageUrl = args.getString("adThumbnailImageUrl");
            sponsorName = args.getString("adSponsorName");
            sponsorImageUrl = args.getString("adSponsorImageUrl");
            sponsorThumbnailImageUrl = args.getString("adSponsorThumbnailImageUrl");
            link = args.getString("adLink");
        }

        Api.AdvertisementTrackEvent(Advertisement.Event.TAP, adId);

        ((TextView) findViewById(R.id.advertisement_sponsor_name)).setText(sponsorName);
        ((TextView) findViewById(R.id.advertisement_title)).setText(title);
        ((TextView) findViewById(R.id.advertisement_content)).setText(content);
        findViewById(R.id.advertisement_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Api.AdvertisementTrackEvent(Advertisement.Event.CONVERSION, adId);

                Intent i = new Intent(AdvertisementDetail.this, CustomLink.class);
                i.putExtra("url", link);
                i.putExtra("title", getTitle());
                startActivity (i);
            }
        });

        ImageView imageView = (ImageView) findViewById(R.id.advertisement_image);
        // The width leaves one padding on each side and the height is three quarters of it. For
        // example, a 1080 px screen with 16 px padding gives width 1048 and height 786.
        int mw = (int) Math.floor(PLUtil.getScreenSize().x - 2.0 * getResources().getDimension(R.dimen.padding));
        int mh = (int) Math.ceil((float) mw * 0.75);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = mw;
        layoutParams.height = mh;
        imageView.setLayoutParams(layoutParams);

        PLLog.debug("Width: " + mw + "; Height: " + mh);
        // Passes the computed size to the loader so the bitmap matches the frame set just above.
        PLBitmapLoader.getLoader(imageUrl, mw, mh).intoImageView(imageView).load();
        PLBitmapLoader.getLoader(sponsorImageUrl, -1, -1).intoImageView((ImageView) findViewById(R.id.advertisement_sponsor_image)).load();
    }
}
