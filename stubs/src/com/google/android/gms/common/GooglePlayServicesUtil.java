/*
 * Stand-in for Google Play services' base library: the device is taken to have Play services, so
 * the map stand-in is used.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    /**
     * Always SUCCESS here; the real check inspects the device.
     */
    public static int isGooglePlayServicesAvailable(final Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(final int errorCode, final Activity activity, final int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
