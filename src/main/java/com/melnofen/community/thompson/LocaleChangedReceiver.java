/*
 * Starts LocaleUpdateService through the application context whenever this receiver gets a
 * broadcast, so the work runs in the service instead.
 */
package com.melnofen.community.thompson;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dorrilin.common.PLApplication;

public class LocaleChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PLApplication.getContext().startService(new Intent(PLApplication.getContext(), LocaleUpdateService.class));
    }
}
