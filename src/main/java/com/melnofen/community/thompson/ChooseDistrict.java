/*
 * Connects the shared district chooser to this app: it sets when login is required and which Login
 * or HomeScreen activity to start.
 */
package com.melnofen.community.thompson;

import android.content.Intent;
import android.os.Bundle;

import net.dorrilin.common.ChooseDistrictBase;

public class ChooseDistrict extends ChooseDistrictBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Boolean organizationRequiresLogin() {
        // Login is required when it is forced, or when public information is turned off.
        return PLUtil.isLoginForced() || !PLUtil.isPublicInfoEnabled();
    }

    @Override
    protected void goToLogin() {
        startActivity(new Intent(this, Login.class));
    }

    @Override
    protected void goToHomescreen() {
        startActivity(new Intent(this, HomeScreen.class));
    }
}
