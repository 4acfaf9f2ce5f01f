package net.dorrilin.common;

import android.app.Application;
import android.content.Context;

/**
 * The manifest's application class. It keeps the application context for the static
 * getContext(), which Constants, SettingsManager, Settings and PLLog read in static initializers.
 * The context is stored as soon as the base context is attached, before onCreate and before any
 * activity, service or receiver of the app is created.
 */
public class PLApplication extends Application {

    private static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        context = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
