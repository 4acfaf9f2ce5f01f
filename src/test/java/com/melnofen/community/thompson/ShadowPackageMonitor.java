/*
 * Each @Implementation here replaces one register overload, or unregister, with an empty body, so
 * a monitor's calls return at once and nothing is ever registered.
 */
package com.melnofen.community.thompson;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric cannot register the package monitor a ShareActionProvider registers; here none is. */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {
    @Implementation
    protected void register(Context context, Looper thread, boolean externalStorage) {
    }

    /**
     * Every register overload gets an empty body, since the caller's choice of overload decides
     * which one runs.
     */
    @Implementation
    protected void register(Context context, Looper thread, UserHandle user, boolean externalStorage) {
    }

    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }

    /**
     * Also empty: with the register overloads empty there is nothing to undo.
     */
    @Implementation
    protected void unregister() {
    }
}
