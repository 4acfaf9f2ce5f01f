/*
 * Shows an organization's accounts from the directory, loading them in the background. The first
 * onStart calls setup() instead of super.onStart(). When the directory is ready, directoryLoaded
 * starts a LoadAccountsTask that builds the rows off the main thread. Any role group missing from
 * the directory is fetched and stored back into it, and the directory is saved if anything new
 * arrived. onPostExecute then fills the adapter, or shows an error when nothing could be loaded.
 * onDestroy cancels the task so its results never reach a destroyed screen.
 */
package net.dorrilin.common;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists one organization's accounts in a directory: its VIPs first, then one section per role
 * group of the directory that has accounts at this organization. Without a directory every
 * account of the organization is listed. A tap opens AccountInfo.
 */
public class OrganizationAccountList extends PLDirectoryActivity implements OnRecyclerViewItemSelectedListener {

    private ListRecyclerView listView;
    private ViewFlipper viewFlipper;
    private AccountRecyclerViewAdapter adapter;
    private LoadAccountsTask loadAccountsTask;
    /**
     * False until the first onStart, which runs setup() instead of super.onStart().
     */
    private boolean started = false;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Organization Accounts";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_list);
        ((TextView) findViewById(android.R.id.empty)).setText(getString(R.string.No_placeholder_found, getString(R.string.Accounts).toLowerCase()));
        viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        listView = (ListRecyclerView) findViewById(android.R.id.list);
        listView.setAddDividers(true);
        listView.setEmptyViewFlipper(viewFlipper);

        adapter = new AccountRecyclerViewAdapter("");
        // Every row belongs to this one organization, so the adapter is told not to show it.
        adapter.showOrg = false;
        listView.setAdapter(adapter);
        listView.setOnItemSelectedListener(this);
    }

    /**
     * The organization and directory are loaded on the first start only; setup() makes the
     * super.onStart() call itself.
     */
    @Override
    protected void onStart() {
        if (started) {
            super.onStart();
        } else {
            started = true;
            setup();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the adapter and
        // flipper are not touched after destroy.
        if (loadAccountsTask != null) {
            loadAccountsTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void directoryLoaded() {
        // Each directoryLoaded call starts a new task; only the latest one is kept for onDestroy
        // to cancel.
        loadAccountsTask = new LoadAccountsTask();
        PLUtil.executePooledAsyncTask(loadAccountsTask);
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder viewHolder, int position, long id) {
        AccountRecyclerViewAdapter.Row row = adapter.getRow(position);
        // Header rows carry a name, not account values, so only account rows open AccountInfo.
        if (row.type == AccountRecyclerViewAdapter.RowType.ACCOUNT) {
            Intent i = new Intent(this, AccountInfo.class);
            // The id was put as an Integer by accountValues, read from the JSON "accountID", which
            // optInt turns into 0 when it is missing.
            i.putExtra("accountID", ((ContentValues) row.data).getAsInteger("id"));
            i.putExtra("inDirectory", true);
            startActivity(i);
        }
    }

    private static ContentValues accountValues(JSONObject jAccount) {
        ContentValues cv = new ContentValues();
        cv.put("id", jAccount.optInt("accountID"));
        cv.put("name", jAccount.optString("name"));
        // An empty or missing title is left out of the values, not stored as "".
        if (PLUtil.validateString(jAccount.optString("title"))) {
            cv.put("title", jAccount.optString("title"));
        }
        cv.put("thumbnail", jAccount.optString("thumbnail"));
        return cv;
    }

    private static void addAccounts(List<AccountRecyclerViewAdapter.Row> rows, @Nullable JSONArray jAccounts) {
        if (jAccounts != null) {
            for (int i = 0; i < jAccounts.length(); i++) {
                JSONObject jAccount = jAccounts.optJSONObject(i);
                if (jAccount != null) {
                    rows.add(AccountRecyclerViewAdapter.Row.accountRow(accountValues(jAccount)));
                }
            }
        }
    }

    /**
     * A role group's accounts are kept in the directory once fetched, so a fresh directory shows
     * them without asking the server again. Null means nothing could be fetched.
     */
    private class LoadAccountsTask extends AsyncTask<Void, Void, List<AccountRecyclerViewAdapter.Row>> {
        @Override
        protected List<AccountRecyclerViewAdapter.Row> doInBackground(Void... voids) {
            List<AccountRecyclerViewAdapter.Row> rows = new ArrayList<>();

            // With no directory there are no VIPs or role groups, so one request fetches every
            // account of the organization. Its failure returns null and the error view.
            if (directory == null) {
                JSONArray jAccounts = Api.AccountsGet(orgID, new VolleyFuture<JSONArray>()).getOrNull();
                if (jAccounts == null) {
                    return null;
                }
                addAccounts(rows, jAccounts);
                return rows;
            }

            // VIPs come first and sit under no header.
            for (JSONObject vip : directory.getVips(orgID)) {
                rows.add(AccountRecyclerViewAdapter.Row.accountRow(accountValues(vip)));
            }

            boolean fetched = false, failed = false;
            List<JSONObject> roleGroups = directory.getRoleGroups(orgID);
            for (int i = 0; i < roleGroups.size(); i++) {
                JSONObject roleGroup = roleGroups.get(i);
                JSONObject accountDict = roleGroup.optJSONObject("accountDict");
                // The directory keeps fetched accounts per organization, keyed by the id as text
                // (for example "12"). A null here means this group has not been fetched for this
                // organization.
                JSONArray jAccounts = accountDict != null ? accountDict.optJSONArray(String.valueOf(orgID)) : null;
                if (jAccounts == null) {
                    JSONArray roleIDs = roleGroup.optJSONArray("roleIDs");
                    // The role ids are sent as the array's JSON text, such as "[3,7]", or null
                    // when the group has none.
                    jAccounts = Api.AccountsGet(orgID, roleIDs != null ? roleIDs.toString() : null, new VolleyFuture<JSONArray>()).getOrNull();
                    if (jAccounts == null) {
                        // A failed group is skipped and the rest are still tried, so one bad
                        // request does not hide the other groups.
                        failed = true;
                        continue;
                    }
                    // Index i matches the group's place in getRoleGroups, so the accounts are
                    // stored in the same group they were fetched for.
                    directory.setAccounts(i, orgID, jAccounts);
                    fetched = true;
                }
                // Groups with no accounts here get no header, so no empty sections appear.
                if (jAccounts.length() > 0) {
                    rows.add(AccountRecyclerViewAdapter.Row.headerRow(roleGroup.optString("name")));
                    addAccounts(rows, jAccounts);
                }
            }

            // The directory is saved only when new accounts were stored in it, so a fully cached
            // directory causes no write.
            if (fetched) {
                DatabaseUtil.createOrUpdate(directory);
            }
            // Null, which means an error, only when a fetch failed and nothing at all can be
            // shown. For example, one failed group plus a VIP still gives a list of one row.
            return failed && rows.isEmpty() ? null : rows;
        }

        @Override
        protected void onPostExecute(List<AccountRecyclerViewAdapter.Row> rows) {
            showLoading(false);
            if (rows == null) {
                // The same flipper child is used below for an empty list, so the error is shown
                // over it.
                viewFlipper.setDisplayedChild(2);
                showError(getString(R.string.unable_to_retrieve, getString(R.string.Accounts).toLowerCase()));
                return;
            }
            adapter.setRows(rows);
            // A directory whose groups are all empty with no VIPs shows child 2 instead of the
            // list.
            viewFlipper.setDisplayedChild(rows.isEmpty() ? 2 : 0);
        }
    }
}
