/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which is not served in a form
 * this build can use. It lets the app's push code run: register() makes a registration id, keeps it
 * in the app's preferences and hands it to the app's GCMIntentService as a registration intent.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Both checks do nothing here; the real ones throw on an unsupported device or an incomplete
     * manifest.
     */
    public static void checkDevice(final Context context) {
    }

    public static void checkManifest(final Context context) {
    }

    public static void register(final Context context, final String... senderIds) {
        final String registrationId = "standin-" + UUID.randomUUID();
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).apply();
        final Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
        GCMBroadcastReceiver.startIntentService(context, intent);
    }

    public static String getRegistrationId(final Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(final Context context) {
        return getRegistrationId(context).length() > 0;
    }

    private static SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
