/*
 * Stand-in for Google's GCM client library: the receiver that hands push and registration intents
 * to the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // No wake lock is taken here, unlike the real receiver.
        startIntentService(context, intent);
        setResult(android.app.Activity.RESULT_OK, null, null);
    }

    static void startIntentService(final Context context, final Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
