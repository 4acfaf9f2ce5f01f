/*
 * ExternalApp stores a link to another app and opens it on Android. The static launch methods
 * parse their input and pass it to lookupOrCreate, which upserts the record by externalAppID
 * inside a DatabaseUtil block, merging new JSON into an existing row. The instance launch then
 * picks a target in this order: an installed package named by intent, a store page for that
 * package, storeUrl, mobileUrl, and finally an alert naming the app.
 */
package net.dorrilin.common.model;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hugo.weaving.DebugLog;

import java.sql.SQLException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "ExternalApp")
public class ExternalApp {

    @DatabaseField(columnName = "_id", id = true)
    private Integer id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String mobileUrl;
    @DatabaseField
    private String intent;
    @DatabaseField
    private String storeUrl;

    /**
     * Returns false only when lookupOrCreate yields null; the outcome of the launch itself is not
     * reported.
     */
    public static boolean launch(String json, Context context) {
        ExternalApp app = lookupOrCreate(json);
        if (app != null) {
            app.launch(context);
            return true;
        } else {
            return false;
        }
    }

    public static boolean launch(JSONObject jApp, Context context) {
        ExternalApp app = lookupOrCreate(jApp);
        if (app != null) {
            app.launch(context);
            return true;
        } else {
            return false;
        }
    }

    @Nullable
    public static ExternalApp lookupOrCreate(String json) {
        ExternalApp app;
        try {
            JSONObject jApp = new JSONObject(json);
            app = lookupOrCreate(jApp);
        } catch (JSONException e) {
            PLLog.error("Error parsing external app json", e);
            app = null;
        }
        return app;
    }

    @Nullable
    @DebugLog
    public static ExternalApp lookupOrCreate(final JSONObject jApp) {
        // The row is found by externalAppID, which is 0 when the key is missing. A new object is
        // built from JSON, or an existing one is overwritten field by field. createOrUpdate writes
        // it, and refresh reloads it so the returned instance matches the stored row.
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<ExternalApp>() {
            @Nullable
            @Override
            public ExternalApp databaseTransaction(@NonNull Data db) throws SQLException {
                Dao<ExternalApp, Integer> dao = db.getExternalApps();
                int externalAppID = jApp.optInt("externalAppID");
                ExternalApp app = dao.queryForId(externalAppID);
                if (app == null)
                    app = fromJSON(jApp);
                else app.updateFromJSON(jApp);
                dao.createOrUpdate(app);
                dao.refresh(app);
                return app;
            }
        });
    }

    public void launch(Context context) {
        PLLog.debug("Launching app " + name);
        // The intent field holds an Android package name. updateFromJSON stores "" rather than
        // null for absent keys, which is why each branch checks the length.
        if (intent != null && intent.length() > 0) {
            PackageManager manager = context.getPackageManager();
            // getLaunchIntentForPackage gives null when the package is not installed or has no
            // launcher activity.
            Intent i = manager.getLaunchIntentForPackage(intent);
            if (i != null) {
                context.startActivity(i);
            } else try {
                // The market: URI opens a store app. FLAG_ACTIVITY_NEW_TASK lets the activity
                // start from a non-activity Context.
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } catch (ActivityNotFoundException anfe) {
                // Reached when no app handles market: URIs; the web store page opens in a browser
                // instead.
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + intent));
                context.startActivity(i);
            }
        } else if (storeUrl != null && storeUrl.length() > 0) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
            context.startActivity(i);
        } else if (mobileUrl != null && mobileUrl.length() > 0) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mobileUrl));
            context.startActivity(i);
        } else {
            // Shown when every target field is empty.
            AlertDialog.Builder builder = PLUtil.getAlertDialogBuilder(context);
            builder.setTitle(R.string.cannot_launch_external_app_title);
            builder.setMessage(context.getString(R.string.cannot_launch_external_app_message, name));
            builder.setNeutralButton(context.getString(R.string.ok), null);
            builder.show();
        }
    }

    static ExternalApp fromJSON(JSONObject jApp) {
        ExternalApp app = new ExternalApp();
        app.updateFromJSON(jApp);
        return app;
    }

    /**
     * Overwrites all five fields; absent keys become 0 or "".
     */
    final void updateFromJSON(JSONObject jApp) {
        id = jApp.optInt("externalAppID");
        name = jApp.optString("name");
        mobileUrl = jApp.optString("mobileUrl");
        intent = jApp.optString("androidIntent");
        storeUrl = jApp.optString("androidStoreUrl");
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

    public void setMobileUrl(String mobileUrl) {
        this.mobileUrl = mobileUrl;
    }

    public String getIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public String getStoreUrl(String storeUrl) {
        return this.storeUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    @Override
    public String toString() {
        return String.format("<ExternalApp:%s>", id);
    }
}
