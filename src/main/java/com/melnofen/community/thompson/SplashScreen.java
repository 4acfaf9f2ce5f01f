package com.melnofen.community.thompson;

import android.content.Intent;

import net.dorrilin.common.SplashScreenBase;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;

/**
 * The launcher: after the base class's launch image and obsolete-version check, it sends the user
 * to district selection, login or home.
 */
public class SplashScreen extends SplashScreenBase {

    /**
     * Runs on the base class's background thread. The database is brought to this build's form,
     * and for a chosen district the organization settings (login rules, labels) are fetched again so
     * the login check below uses current values.
     */
    @Override
    protected void setup() {
        // This runs before the organization info is fetched, so processOrgAnonInfo writes into
        // tables already in this build's form.
        Data.resetDatabaseOnUpgrade();

        // Without a chosen district or without a network, nothing is fetched, and checkNeedsLogin
        // reads whatever settings are already held.
        if (PLUtil.validateString(PLUtil.getVirtualHost()) && PLUtil.isNetworkOn()) {
            // The request is waited on here, which only works because setup runs off the UI
            // thread.
            JSONObject schoolInfo = Api.OrganizationAnonymousInfoGet(new VolleyFuture<JSONObject>()).getOrNull();
            // schoolInfo is passed on as returned, even when the request gave no object.
            Data.processOrgAnonInfo(schoolInfo);
        }
    }

    /**
     * The same rule ChooseDistrict applies after a district is picked.
     */
    @Override
    protected Boolean checkNeedsLogin() {
        // Anonymous browsing is allowed only when login is not forced and public info is enabled.
        // If either rule fails, login is required.
        return PLUtil.isLoginForced() || !PLUtil.isPublicInfoEnabled();
    }

    @Override
    protected void goToChooseDistrict() {
        startActivity(new Intent(this, ChooseDistrict.class));
    }

    @Override
    protected void goToLogin() {
        startActivity(new Intent(this, Login.class));
    }

    @Override
    protected void goToHomeScreen() {
        startActivity(new Intent(this, HomeScreen.class));
    }
}
