/*
 * On the IntentService worker thread, wipes the database, the cached home_screen.json file and all
 * stored update times, then sends PL_LOCALE_UPDATED as a local broadcast.
 */
package com.melnofen.community.thompson;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import net.dorrilin.common.DatabaseUtil;

public class LocaleUpdateService extends IntentService {
    public LocaleUpdateService() {
        super("PL_LocaleUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DatabaseUtil.clearDatabase();
        deleteFile("home_screen.json");
        PLUtil.clearUpdatedTimes();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("PL_LOCALE_UPDATED"));
    }
}
