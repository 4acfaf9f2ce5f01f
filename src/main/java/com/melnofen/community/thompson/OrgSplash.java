/*
 * Shows the signed-in organization's contact details on a splash screen. onCreate starts
 * LoadOrgContactInfoTask, which on a background thread reads the organization from the local
 * Organization table, falls back to the server when nothing was found, and fills the shared fields
 * address, mapsLocation, phone, url and orgName. onPostExecute then hides the progress bar and
 * reveals each field that passes PLUtil.validateString. The click handlers build intents from the
 * same fields, so those fields hold their values only once the task has run.
 */
package com.melnofen.community.thompson;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrgSplash extends PLActivity {

    /**
     * Held so onDestroy can cancel the task if the screen closes before loading ends.
     */
    private LoadOrgContactInfoTask loadOrgContactInfoTask;
    /**
     * These start empty so the task can append address lines with +=; the next three fields stay
     * null until loaded.
     */
    private String orgName = "", address = "";
    private String mapsLocation = null, phone = null, url = null;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Organization Splash";
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.org_splash);
        findViewById(R.id.container).setBackgroundResource(R.drawable.launch);

        loadOrgContactInfoTask = new LoadOrgContactInfoTask();
        // Before API 11, execute already runs tasks in parallel; on later releases execute is
        // serial, so the thread pool keeps this load from waiting behind other tasks.
        if (Build.VERSION.SDK_INT < 11)
            loadOrgContactInfoTask.execute();
        else
            loadOrgContactInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    @Override
    protected void onDestroy() {
        if (loadOrgContactInfoTask != null) {
            // A cancelled task never reaches onPostExecute, so it won't touch the views of a
            // destroyed activity.
            loadOrgContactInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    public void viewAddress(View v) {
        // mapsLocation is the address text followed by the organization name in parentheses, and
        // stays null when no address was built.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + mapsLocation));
        startActivity(i);
    }

    public void callPhone(View v) {
        try {
            // If no app handles the tel: URI, the exception is only logged and the tap does
            // nothing else.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phone));
            startActivity(i);
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void viewUrl(View v) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void dismissSplash(View v) {
        finish();
    }

    private class LoadOrgContactInfoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // These stay null unless a database row or the server reply fills them, which the
            // check before the server call relies on.
            String addressLine1 = null, addressLine2 = null, city = null, state = null, zip = null;
            int loginOrgID = PLUtil.getLoginOrgID();
            // An ID of -1 skips the local lookup and goes straight to the server check.
            if (loginOrgID != -1) {
                String query = "SELECT addressLine1, addressLine2, city, state, zip, phone, url, name FROM Organization WHERE _id = " + loginOrgID;
                Cursor c = DatabaseUtil.executeSelectQuery(query);
                if (c.moveToFirst()) {
                    addressLine1 = c.getString(0);
                    addressLine2 = c.getString(1);
                    city = c.getString(2);
                    state = c.getString(3);
                    zip = c.getString(4);
                    phone = c.getString(5);
                    url = c.getString(6);
                    orgName = c.getString(7);
                }
                c.close();
            }
            // Nothing stored locally, so ask the server for the organization's details.
            if (addressLine1 == null && phone == null && url == null) {
                JSONArray jOrgs = Api.OrganizationsGet(true, new VolleyFuture<JSONArray>()).getOrNull();
                if (jOrgs != null) {
                    // Only the first organization in the reply is used.
                    JSONObject root = jOrgs.optJSONObject(0);
                    if (root != null) {
                        addressLine1 = root.optString("addressLine1");
                        addressLine2 = root.optString("addressLine2");
                        city = root.optString("city");
                        state = root.optString("state");
                        // The server uses keys that differ from the column names, namely postCode
                        // and phoneNumber.
                        zip = root.optString("postCode");
                        phone = root.optString("phoneNumber");
                        url = root.optString("url");
                        orgName = root.optString("name");
                    }
                }
            }
            if (PLUtil.validateString(addressLine1)) {
                // For example, "1 Main St" with no second line, "Springfield", "IL" and "62701"
                // gives "1 Main St\nSpringfield, IL  62701".
                address += addressLine1 + "\n";
                if (PLUtil.validateString(addressLine2))
                    address += addressLine2 + "\n";
            }
            if (PLUtil.validateString(city)) {
                address += city + ", " + state + "  " + zip;
            }
            if (PLUtil.validateString(address)) {
                mapsLocation = address + " (" + orgName + ")";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // This runs on the UI thread; views for fields that fail the check keep the visibility
            // set in the layout.
            findViewById(R.id.progressBar).setVisibility(View.GONE);

            if (PLUtil.validateString(address)) {
                TextView addressView = (TextView) findViewById(R.id.address);
                addressView.setText(address);
                addressView.setVisibility(View.VISIBLE);
            }
            if (PLUtil.validateString(phone)) {
                TextView phoneView = (TextView) findViewById(R.id.phone);
                phoneView.setText(phone);
                phoneView.setVisibility(View.VISIBLE);
            }
            if (PLUtil.validateString(url)) {
                TextView urlView = (TextView) findViewById(R.id.url);
                urlView.setText(url);
                urlView.setVisibility(View.VISIBLE);
            }
        }
    }
}
