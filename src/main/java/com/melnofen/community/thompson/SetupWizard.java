/*
 * Offers a follow button that opens SourceSelection for every source type, and a done button that
 * stores SetupWizardShown as true before closing; leaving any other way leaves the setting
 * unchanged.
 */
package com.melnofen.community.thompson;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.SettingsManager;

/**
 * Walks the user through choosing what to follow. Finishing it records SetupWizardShown, so the
 * wizard counts as seen.
 */
public class SetupWizard extends PLActivity {

    @Override
    protected String getAnalyticsViewTitle() {
        return "Setup Wizard";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_wizard);
        setTitle(R.string.Setup_Wizard);

        // The org label, lower-cased, fills the Follow placeholder, and the same text becomes the
        // SourceSelection title.
        final String followTitle = getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true).toLowerCase());
        Button follow = (Button) findViewById(R.id.setup_wizard_follow);
        follow.setText(followTitle);
        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SetupWizard.this, SourceSelection.class);
                // Every SourceType name is passed; without the "forStream" extra none are filtered
                // out.
                i.putStringArrayListExtra("types", PLUtil.enumNames(SourceSelection.SourceType.class));
                i.putExtra("title", followTitle);
                startActivity(i);
            }
        });

        findViewById(R.id.setup_wizard_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsManager.setBoolean(SettingsManager.Setting.SetupWizardShown, true);
                finish();
            }
        });
    }
}
