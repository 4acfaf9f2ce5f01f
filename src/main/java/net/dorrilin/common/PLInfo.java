/*
 * Shows a branded about screen whose layout, website and terms links depend on the current market
 * setting. load picks these and sets the layout again on each call, so the version text is filled
 * in afterwards. In developer mode, a background tap moves to the next market and reloads.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * About screen with integrated branding.
 */
public class PLInfo extends PLActivity {

    private String termsUrl;
    private String url;
    /**
     * The list order sets the cycle that changeMarket follows.
     */
    private static List<String> markets = PLUtil.newArrayList("K12", "GOVERNMENT", "ASSOCIATION", "PARLANT");

    public void backgroundClicked(View v) {
        if (PLUtil.isDeveloperMode()) {
            changeMarket();
        }
    }

    private void changeMarket() {
        // Example: the last entry's index 3 gives 4 % 4 = 0, wrapping to the first entry; an
        // unlisted market has index -1 and also gives 0.
        SettingsManager.setString(SettingsManager.Setting.Market, markets.get((markets.indexOf(PLUtil.getMarket()) + 1) % markets.size()));
        load();
    }

    public void dismissSplash(View v) {
        finish();
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Powered by";
    }

    private void load() {
        int layout;

        String market = PLUtil.getMarket();
        // Set before the switch because only the default branch overrides it.
        termsUrl = "http://www.vendor-one.example/terms";

        switch (market) {
            case "PARLANT":
                url = "http://vendor-one.example";
                layout = R.layout.splash_parlant;
                break;
            case "ASSOCIATION":
                url = "http://vendor-two.example";
                layout = R.layout.splash_ms;
                break;
            case "GOVERNMENT":
                url = "http://vendor-three.example";
                layout = R.layout.splash_cloudspeaker;
                break;
            // Covers the first listed market and any value not named above.
            default:
                url = "http://www.vendor-four.example/k12/index.aspx";
                termsUrl = "http://www.vendor-four.example/Footer/Terms-of-Use.aspx";
                layout = R.layout.splash_parentlink;
                break;
        }

        setContentView(layout);
        // Each of the four layouts must provide a view with this id, since the lookup runs after
        // every setContentView.
        TextView versionTextView = (TextView) findViewById(R.id.version);
        versionTextView.setText(PLUtil.getFormattedVersionString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        load();
    }

    public void viewTermsAndConditions(View v) {
        PLLog.debug("View Terms of Service");
        PLUtil.analyticsTrackEvent(this, "View terms and conditions");
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
        startActivity(i);
    }

    public void visitParentlink(View v) {
        PLLog.debug("View Website: " + url);
        PLUtil.analyticsTrackEvent(this, "View website");
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    @SuppressWarnings("deprecation")
    private static void setBackground(View v, Drawable image) {
        // View.setBackground arrived in API 16; older versions fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            v.setBackground(image);
        } else {
            v.setBackgroundDrawable(image);
        }
    }
}
