/*
 * Shows a directory as a list of organizations and, when the staff directory setting is on, lets a
 * search also look up accounts on the server. onCreate reads the directory ID from the intent and
 * either jumps straight to a single organization's screen or starts loading the directory.
 * directoryLoaded keeps the directory and asks for the organizations, and organizationsLoaded
 * turns them into grouped rows for the adapter. Typing in the search view is debounced by a Timer,
 * then a DirectorySearchTask builds the filtered rows off the UI thread and hands them to the
 * adapter. Tapping a row opens an organization or account screen.
 */
package com.melnofen.community.thompson;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.FilterableRecyclerViewAdapter;
import net.dorrilin.common.OrganizationAccountList;
import net.dorrilin.common.OrganizationAdapterBase;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.NetworkUtil;
import com.google.common.base.Predicate;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Directory extends PLRecyclerViewActivity
                       implements SearchView.OnQueryTextListener,
                                  MenuItem.OnActionExpandListener {

    /**
     * The row kinds of the list. onCreateViewHolder turns a view type back into a constant with
     * values()[viewType], so view types are ordinals and reordering these constants changes which
     * layout each type gets.
     */
    private enum DirectoryRowType {
        HEADER,
        ORG,
        ALL_STATUS,
        ORG_STATUS,
        ACCOUNT,
        TEXT
    }
    /**
     * One list row: a type plus an untyped payload. Each getter casts the payload only when the
     * type matches and returns null otherwise, so callers must check type first.
     */
    private static class DirectoryRow extends RecyclerViewRow<DirectoryRowType> {
        protected DirectoryRow(@NonNull DirectoryRowType type, @Nullable Object data) {
            super(type, data);
        }

        /**
         * ORG and ORG_STATUS rows both carry an Organization; they differ only in layout and
         * whether a status line is bound.
         */
        public Organization getOrg() {
            if (type == DirectoryRowType.ORG || type == DirectoryRowType.ORG_STATUS) {
                return (Organization) data;
            }
            else {
                return null;
            }
        }

        public JSONObject getAccountObj() {
            if (type == DirectoryRowType.ACCOUNT) {
                return (JSONObject) data;
            }
            else {
                return null;
            }
        }

        public CharSequence getText() {
            if (type == DirectoryRowType.TEXT) {
                return (CharSequence) data;
            }
            else {
                return null;
            }
        }

        public CharSequence getHeader() {
            if (type == DirectoryRowType.HEADER) {
                return (CharSequence) data;
            }
            else {
                return null;
            }
        }

        /**
         * Only ALL_STATUS rows carry this payload, built by allStatusRow from the shared status
         * fields.
         */
        public OrganizationAdapterBase.AllStatusRow getAllStatusRow() {
            if (type == DirectoryRowType.ALL_STATUS) {
                return (OrganizationAdapterBase.AllStatusRow) data;
            }
            else {
                return null;
            }
        }

        @NonNull
        public static DirectoryRow headerRow(@NonNull CharSequence header) {
            return new DirectoryRow(DirectoryRowType.HEADER, header);
        }

        @NonNull
        public static DirectoryRow orgRow(@NonNull Organization org) {
            return new DirectoryRow(DirectoryRowType.ORG, org);
        }

        @NonNull
        public static DirectoryRow orgStatusRow(@NonNull Organization org) {
            return new DirectoryRow(DirectoryRowType.ORG_STATUS, org);
        }

        @NonNull
        public static DirectoryRow accountRow(@NonNull JSONObject account) {
            return new DirectoryRow(DirectoryRowType.ACCOUNT, account);
        }

        @NonNull
        public static DirectoryRow textRow(@NonNull CharSequence text) {
            return new DirectoryRow(DirectoryRowType.TEXT, text);
        }

        @NonNull
        public static DirectoryRow allStatusRow(@NonNull String status, @Nullable String statusDescription, @Nullable String statusStartTime) {
            return new DirectoryRow(DirectoryRowType.ALL_STATUS, new OrganizationAdapterBase.AllStatusRow(status, statusDescription, statusStartTime));
        }

        /**
         * Wraps each organization in a plain ORG row, keeping the list's order.
         */
        @NonNull
        public static List<DirectoryRow> orgRows(@NonNull List<Organization> orgs) {
            List<DirectoryRow> rows = new ArrayList<>();
            for (Organization org : orgs) {
                rows.add(orgRow(org));
            }
            return rows;
        }
    }
    /**
     * Which views are looked up depends on the row type, and the rest stay null: line2 is null for
     * ORG rows, and imageView is null for HEADER, ALL_STATUS and TEXT rows. onBindViewHolder must
     * only touch the views that match the row type.
     */
    private class DirectoryViewHolder extends PLHeaderItemRecyclerViewHolder<DirectoryRow> {
        public NetworkImageView imageView;
        public TextView line1;
        public TextView line2;

        public DirectoryViewHolder(View itemView, DirectoryRowType type) {
            super(itemView);
            switch (type) {
                case ORG_STATUS:
                case ACCOUNT:
                    imageView = (NetworkImageView) itemView.findViewById(R.id.image);
                    // ORG_STATUS rows show the organization placeholder and ACCOUNT rows the
                    // account placeholder, both while loading and when the image fails.
                    imageView.setDefaultImageResId(type == DirectoryRowType.ORG_STATUS ? R.drawable.organization_default : R.drawable.account_default);
                    imageView.setErrorImageResId(type == DirectoryRowType.ORG_STATUS ? R.drawable.organization_default : R.drawable.account_default);
                    line1 = (TextView) itemView.findViewById(android.R.id.text1);
                    line2 = (TextView) itemView.findViewById(android.R.id.text2);
                    break;
                case ORG:
                    imageView = (NetworkImageView) itemView.findViewById(R.id.image);
                    imageView.setDefaultImageResId(R.drawable.organization_default);
                    imageView.setErrorImageResId(R.drawable.organization_default);
                    line1 = (TextView) itemView.findViewById(android.R.id.text1);
                    break;
                case HEADER:
                case ALL_STATUS:
                case TEXT:
                    // The wrap and header layouts used for these types have a TextView as their
                    // root, so the inflated view itself is the text line.
                    line1 = (TextView) itemView;
                    break;
            }
        }

        @NonNull
        @Override
        protected PLRecyclerViewAdapter<DirectoryRow, ?> getAdapter() {
            return (DirectoryAdapter) Directory.this.getAdapter();
        }

        @Override
        protected boolean rowIsHeader(@NonNull DirectoryRow row) {
            return row.type == DirectoryRowType.HEADER;
        }
    }
    /**
     * Adapter for both the full list (setRows) and search results (setFilterResults). It picks the
     * layout from the row type and binds each row's payload.
     */
    private class DirectoryAdapter extends FilterableRecyclerViewAdapter<DirectoryRow, DirectoryViewHolder> {

        @Override
        public void onBindViewHolder(DirectoryViewHolder holder, int position) {
            DirectoryRow row = getRow(position);
            if (row.type == DirectoryRowType.HEADER) {
                holder.line1.setText(row.getHeader());
            }
            else if (row.type == DirectoryRowType.TEXT) {
                holder.line1.setText(row.getText());
            }
            else if (row.type == DirectoryRowType.ALL_STATUS) {
                OrganizationAdapterBase.AllStatusRow allStatusRow = row.getAllStatusRow();
                // An ALL_STATUS row stands for every organization sharing one status, so its
                // single line is built from the shared status, description and start time.
                holder.line1.setText(Organization.getStatusText(allStatusRow.status, allStatusRow.statusDescription, allStatusRow.statusStartTime, true));
            }
            else if (row.type == DirectoryRowType.ORG || row.type == DirectoryRowType.ORG_STATUS) {
                Organization org = row.getOrg();
                holder.line1.setText(org.getName());
                // Only ORG_STATUS holders have a second line; the one-line ORG layout has none.
                if (row.type == DirectoryRowType.ORG_STATUS) {
                    holder.line2.setText(Organization.getStatusText(org.getStatusName()));
                }

                String path = org.getThumbnail();
                holder.imageView.setImageUrl(path, NetworkUtil.getInstance().getImageLoader());
            }
            else if (row.type == DirectoryRowType.ACCOUNT) {
                JSONObject account = row.getAccountObj();
                holder.line1.setText(account.optString("sortName"));

                String secondLine;
                // The second line is "title (orgName)" when there is a title, else just orgName.
                // For example, title "Teacher" and orgName "North" give "Teacher (North)", and no
                // title gives "North". optString returns "" for missing keys, so with neither key
                // the line is empty and is hidden below.
                if (PLUtil.validateString(account.optString("title"))) {
                    secondLine = account.optString("title") + " (" + account.optString("orgName") + ")";
                }
                else {
                    secondLine = account.optString("orgName");
                }
                // Visibility is set both ways because holders are recycled: a line hidden for one
                // account would otherwise stay hidden for the next.
                if (secondLine.length() > 0) {
                    holder.line2.setVisibility(View.VISIBLE);
                    holder.line2.setText(secondLine);
                }
                else {
                    holder.line2.setVisibility(View.GONE);
                }

                String path = account.optString("thumbnail");
                holder.imageView.setImageUrl(path, NetworkUtil.getInstance().getImageLoader());
            }
        }

        @Override
        public DirectoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is an ordinal of DirectoryRowType.
            DirectoryRowType rowType = DirectoryRowType.values()[viewType];
            View v;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (rowType) {
                case ORG_STATUS:
                case ACCOUNT:
                    v = inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false);
                    break;
                case ORG:
                    v = inflater.inflate(R.layout.new_list_row_oneline_leftimage_nopad, parent, false);
                    break;
                case HEADER:
                    v = inflater.inflate(R.layout.new_list_header, parent, false);
                    break;
                case ALL_STATUS:
                case TEXT:
                    v = inflater.inflate(R.layout.new_list_row_wrap, parent, false);
                    break;
                default:
                    PLLog.error("Unexpected row type: " + rowType);
                    return null;
            }

            return new DirectoryViewHolder(v, rowType);
        }

        @Override
        public boolean isHeaderRow(DirectoryRow row) {
            return row.type == DirectoryRowType.HEADER;
        }

        /**
         * While a search is in progress the loading indicator stays on. It is turned off once the
         * adapter no longer reports filtering.
         */
        @Override
        protected void onFilterUpdated() {
            showLoading(isCurrentlyFiltering());
        }
    }
    /**
     * Runs one search for one constraint. It filters the loaded organizations by name and, when
     * the staff directory setting is on, also queries the server for accounts. Intermediate rows
     * go out through publishProgress and the final rows through onPostExecute.
     */
    private class DirectorySearchTask extends AsyncTask<Void, List<DirectoryRow>, List<DirectoryRow>> {

        final String constraint;

        DirectorySearchTask(@NonNull String constraint) {
            // The constraint is lower-cased and trimmed once. The same value is matched against
            // lower-cased org names, sent to the server, and passed to the adapter with the
            // results. For example, " Ab " becomes "ab".
            this.constraint = constraint.toLowerCase().trim();
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the loading indicator
            // shows as soon as the task starts.
            adapter.setCurrentlyFiltering(true);
            adapter.onFilterUpdated();
        }

        @Override
        protected List<DirectoryRow> doInBackground(Void... params) {
            PLLog.debug("Initiating search for \"" + constraint + "\".");
            final List<DirectoryRow> rows = new ArrayList<>();
            // Matching is a case-insensitive substring test on the name. The sorted list mixes
            // String section headers with Organization entries, and the loop below turns each kind
            // into its own row type and skips anything else.
            List<Object> sortedOrgs = Organization.getSortedOrgListFromOrgs(PLUtil.filter(orgs, new Predicate<Organization>() {
                @Override
                public boolean apply(Organization org) {
                    return org.getName().toLowerCase().contains(constraint);
                }
            }));
            for (Object obj : sortedOrgs) {
                if (obj instanceof String) {
                    rows.add(DirectoryRow.headerRow((String) obj));
                }
                else if (obj instanceof Organization) {
                    rows.add(DirectoryRow.orgRow((Organization) obj));
                }
            }

            // Account search runs only when this setting is true; when it is absent, the result is
            // just the matching organizations.
            if (SettingsManager.getBoolean(SettingsManager.Setting.ViewStaffDirectory, false)) {
                // The trimmed constraint must have at least 2 characters before the server is
                // asked. A single letter such as "a" gets a prompt row instead of a request.
                if (constraint.length() < 2) {
                    rows.add(DirectoryRow.headerRow(getString(R.string.search_results)));
                    rows.add(DirectoryRow.textRow(getString(R.string.Please_enter_at_least_2_characters)));
                }
                else {
                    // A copy of the org rows plus a "searching" placeholder is published so
                    // organizations appear at once while the account request runs. The placeholder
                    // is not added to rows, so the final result replaces it.
                    List<DirectoryRow> intermediateResults = PLUtil.newArrayList(rows);
                    intermediateResults.add(DirectoryRow.headerRow(getString(R.string.search_results)));
                    intermediateResults.add(DirectoryRow.textRow(getString(R.string.searching_accounts)));
                    publishProgress(intermediateResults);

                    net.dorrilin.common.model.Directory d = DatabaseUtil.queryForId(net.dorrilin.common.model.Directory.class, directoryID);
                    VolleyFuture future = new VolleyFuture();
                    ApiJsonObjectRequest request = net.dorrilin.common.Api.DirectorySearchAccounts(constraint, d, future);
                    // getOrNull blocks this background thread until the request finishes. A null
                    // result is logged as a cancelled or failed search, and only the org rows
                    // found above are returned.
                    JSONObject searchResults = request.getOrNull();

                    if (searchResults != null) {
                        JSONArray roleGroups = searchResults.optJSONArray("roleGroups");
                        // When roleGroups fails PLUtil.validateJsonArray, a single "no results"
                        // section is shown under the search results header.
                        if (!PLUtil.validateJsonArray(roleGroups)) {
                            rows.add(DirectoryRow.headerRow(getString(R.string.search_results)));
                            rows.add(DirectoryRow.textRow(getString(R.string.no_results)));
                        }
                        else {
                            // Each role group becomes a header named by its roleName, followed by
                            // one row per account. Entries that are not JSON objects are skipped
                            // at the group level.
                            for (int i = 0; i < roleGroups.length(); i++) {
                                JSONObject group = roleGroups.optJSONObject(i);
                                if (group != null) {
                                    String roleName = group.optString("roleName");
                                    rows.add(DirectoryRow.headerRow(roleName));

                                    JSONArray accounts = group.optJSONArray("accounts");
                                    if (PLUtil.validateJsonArray(accounts)) {
                                        for (int j = 0; j < accounts.length(); j++) {
                                            JSONObject info = accounts.optJSONObject(j);
                                            rows.add(DirectoryRow.accountRow(info));
                                        }
                                    }
                                }
                            }
                        }

                        // optInt gives 0 when nextPage is missing, so the "more matches" row
                        // appears only when the server reports a positive next page.
                        if (searchResults.optInt("nextPage") > 0) {
                            rows.add(DirectoryRow.textRow(getString(R.string.more_matches)));
                        }
                    }
                    else {
                        PLLog.debug("Search for \"" + constraint + "\" cancelled or failed.");
                    }
                }
            }

            return rows;
        }

        /**
         * AsyncTask calls this only if the task was not cancelled. A search that a newer keystroke
         * cancelled therefore never overwrites newer results.
         */
        @Override
        protected void onPostExecute(List<DirectoryRow> objects) {
            super.onPostExecute(objects);
            PLLog.debug("Results for \"" + constraint + "\" received.");
            adapter.setFilterResults(constraint, objects);
        }

        @Override
        protected void onCancelled(List<DirectoryRow> directoryRows) {
            super.onCancelled(directoryRows);
            PLLog.debug("Search for \"" + constraint + "\" cancelled.");
        }

        /**
         * Only one list is ever published per call, so values[0] is the whole intermediate result.
         */
        @Override
        @SafeVarargs
        protected final void onProgressUpdate(List<DirectoryRow>... values) {
            super.onProgressUpdate(values);
            adapter.setFilterResults(constraint, values[0], true);
        }
    }

    /**
     * Read from the intent extra; 0 means none was given.
     */
    private int directoryID;
    private DirectoryAdapter adapter;
    /**
     * Pending debounce timer and running search. onQueryTextChange cancels both before starting a
     * new search, so only the latest text is searched.
     */
    private Timer searchTimer;
    private DirectorySearchTask searchTask;
    /**
     * Set by directoryLoaded and read by organizationsLoaded and onItemSelected, so it must be
     * loaded before either runs.
     */
    private net.dorrilin.common.model.Directory directory;
    /**
     * Flat list of the organizations placed in the list by organizationsLoaded;
     * DirectorySearchTask filters this list.
     */
    private List<Organization> orgs;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Directory";
    }

    /**
     * Organizations are requested under the "Directory" tag, and onDestroy cancels the callback
     * with that same tag.
     */
    @Override
    protected void directoryLoaded(net.dorrilin.common.model.Directory loadedDirectory) {
        directory = loadedDirectory;
        Organization.loadOrganizationsWithCompletion("Directory", this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0. In that case only an error is logged, and no adapter is
        // created or load started.
        directoryID = getIntent().getIntExtra("extraID", 0);
        if (directoryID == 0) {
            PLLog.error("directory id can not be 0");
        }
        else {
            adapter = new DirectoryAdapter();
            setAdapter(adapter);

            try {
                // DirectoryInfo maps each directory ID, written as a string, to a JSON object
                // describing that directory.
                JSONObject info = SettingsManager.getJsonObject(SettingsManager.Setting.DirectoryInfo);

                JSONObject directoryInfo;
                if (info != null) {
                    // A directory with no entry is loaded in full, as when there is no info.
                    directoryInfo = info.optJSONObject(String.valueOf(directoryID));
                }
                else {
                    directoryInfo = null;
                }


                // optBoolean defaults to true, so a missing hasMultipleOrgs flag means a full
                // directory load. In the single-org branch, getString("type") and getInt("orgID")
                // throw if absent. The catch below then only logs, and neither the load nor the
                // loading indicator is started.
                if (directoryInfo != null && !directoryInfo.optBoolean("hasMultipleOrgs", true)) {
                    // the directory is for one org, so go right into that org
                    if ("ORG".equals(directoryInfo.getString("type"))) {
                        Intent i = new Intent(this, OrganizationInfo.class);
                        i.putExtra("orgID", directoryInfo.getInt("orgID"));
                        i.putExtra("title", getTitle());
                        i.putExtra("directoryID", directoryID);
                        startActivity(i);
                    }
                    else {
                        Intent i = new Intent(this, OrganizationAccountList.class);
                        i.putExtra("orgID", directoryInfo.getInt("orgID"));
                        i.putExtra("directoryID", directoryID);
                        i.putExtra("title", getTitle());
                        startActivity(i);
                    }

                    // The activity finishes after starting the single-org screen, so going back
                    // skips this list.
                    finish();
                }
                else {
                    // The loading indicator stays on until organizationsLoaded fills the adapter.
                    showLoading(true);
                    loadDirectory(directoryID);
                }
            }
            catch (JSONException e) {
                PLLog.printStackTrace(e);
            }
        }
    }

    /**
     * The activity listens to the search item's expand/collapse and to its query text. A search
     * view exists only if the menu resource provides the item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.searchview, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem != null) {
            searchItem.setOnActionExpandListener(this);
            SearchView searchView = (SearchView)searchItem.getActionView();
            searchView.setOnQueryTextListener(this);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Drops the pending organization callback registered in directoryLoaded, so
        // organizationsLoaded is not delivered after destruction.
        Organization.cancelOrgLoadedCallback("Directory");
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    /**
     * Closing the search returns to the full list and clears any loading indicator left on by a
     * search still in progress.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        adapter.resetFilter();
        showLoading(false);
        return true;
    }

    /**
     * Only organization and account rows react to taps. Organizations open the info screen with
     * the whole object when the directory is an org directory, and otherwise the account list with
     * the ID and name.
     */
    @Override
    public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemID) {
        DirectoryRow row = ((DirectoryAdapter) recyclerView.getAdapter()).getRow(index);
        switch (row.type) {
            case ORG:
            case ORG_STATUS:
                Organization organization = row.getOrg();
                if (directory.isOrgDirectory()) {
                    Intent intent = new Intent(this, OrganizationInfo.class);
                    intent.putExtra("org", organization);
                    intent.putExtra("directoryID", directoryID);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(this, OrganizationAccountList.class);
                    intent.putExtra("orgID", organization.getId());
                    intent.putExtra("directoryID", directoryID);
                    intent.putExtra("title", organization.getName());
                    startActivity(intent);
                }
                break;

            case ACCOUNT:
                JSONObject account = row.getAccountObj();
                Intent i = new Intent(this, AccountInfo.class);
                i.putExtra("accountID", account.optInt("accountID"));
                i.putExtra("inDirectory", true);
                startActivity(i);
                break;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    /**
     * Debounces typing by 500 ms. Typing "a" then "b" within that time cancels the first timer, so
     * only "ab" is searched. A running search is cancelled with interruption first. The timer
     * fires on its own thread, so the task is created and executed via runOnUiThread. Empty text
     * restores the full list immediately.
     */
    @Override
    public boolean onQueryTextChange(final String constraint) {
        PLLog.debug("onQueryTextChange: " + constraint);
        if (searchTimer != null) {
            searchTimer.cancel();
        }

        if (PLUtil.asyncTaskIsRunning(searchTask)) {
            searchTask.cancel(true);
        }

        if (constraint != null && constraint.length() > 0) {
            searchTimer = new Timer();
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            searchTask = new DirectorySearchTask(constraint);
                            PLUtil.executePooledAsyncTask(searchTask);
                        }
                    });
                }
            }, 500);
        }
        else {
            adapter.resetFilter();
        }

        return true;
    }

    /**
     * Builds the directory list from the directory's org groups. Group IDs are resolved through a
     * map of the loaded organizations, and unknown IDs are skipped. Organizations in the user's
     * MyOrgs set are pulled out once into a "My" section, even if several groups list them. Other
     * organizations appear under each group that lists them. The final order is status section,
     * then My section, then the groups.
     */
    @Override
    public void organizationsLoaded(@Nullable List<Organization> loadedOrgs) {
        orgs = new ArrayList<>();
        List<DirectoryRow> rows = new ArrayList<>();

        // A null list leaves the map empty, so every ID is skipped and no organization rows are
        // built.
        Map<Integer, Organization> orgMap = new HashMap<>();
        if (loadedOrgs != null) {
            for (Organization org : loadedOrgs) {
                orgMap.put(org.getId(), org);
            }
        }

        Set<Integer> myOrgIDsSet = SettingsManager.getIntegerSet(SettingsManager.Setting.MyOrgs);
        Set<Integer> foundOrgIDsSet = new HashSet<>();
        List<Organization> myOrgs = new ArrayList<>();

        // directory must already be set by directoryLoaded.
        JSONArray orgGroups = directory.getOrgGroups();

        boolean statusIsCommon = true;
        String commonStatus = "";
        String commonStatusDescription = null;
        String commonStatusStartTime = null;

        List<Organization> orgsWithStatus = new ArrayList<>();
        int totalOrgCount = 0;

        try {
            for (int i = 0; i < orgGroups.length(); i++) {
                List<Organization> orgGroupOrgs = new ArrayList<>();
                JSONObject orgGroup = orgGroups.getJSONObject(i);
                JSONArray orgIDsArray = orgGroup.getJSONArray("organizationIDs");

                // getJSONArray throws a JSONException when the key is absent, so a group without
                // "organizationIDs" throws here. The catch below then skips every later group, but
                // the rows built so far are still shown.
                for (int j = 0; j < orgIDsArray.length(); j++) {
                    int orgID = orgIDsArray.getInt(j);
                    Organization organization = orgMap.get(orgID);
                    if (organization != null) {
                        totalOrgCount++;
                        if (myOrgIDsSet.contains(orgID)) {
                            if (!foundOrgIDsSet.contains(orgID)) {
                                myOrgs.add(organization);
                                foundOrgIDsSet.add(orgID);
                                orgs.add(organization);
                            }
                        }
                        else {
                            orgGroupOrgs.add(organization);
                            orgs.add(organization);
                        }

                        // The first non-empty status becomes the common one. Any organization with
                        // a different status clears statusIsCommon.
                        if (PLUtil.validateString(organization.getStatusName())) {
                            if (!PLUtil.validateString(commonStatus)) {
                                commonStatus = organization.getStatusName();
                                commonStatusDescription = organization.getStatusDescription();
                                commonStatusStartTime = organization.getStatusStartTime();
                            }
                            if (!commonStatus.equals(organization.getStatusName())) {
                                statusIsCommon = false;
                            }
                            orgsWithStatus.add(organization);
                        }
                    }
                }

                // Groups whose organizations are all unknown or all in MyOrgs get no header.
                if (!orgGroupOrgs.isEmpty()) {
                    rows.add(DirectoryRow.headerRow(orgGroup.getString("name")));
                    rows.addAll(DirectoryRow.orgRows(orgGroupOrgs));
                }
            }

            // The org rows are inserted at 0 and then the header at 0, so the header ends up above
            // them and the My section sits above every group.
            if (!myOrgs.isEmpty()) {
                rows.addAll(0, DirectoryRow.orgRows(myOrgs));
                rows.add(0, DirectoryRow.headerRow(getString(R.string.My_placeholder, PLUtil.getOrgLabel(true))));
            }

            if (!orgsWithStatus.isEmpty()) {
                // One combined status row is used only when every counted organization has a
                // status and all share it. For 3 organizations all "Closed", size 3 >= count 3
                // gives one row. If only 2 of 3 have a status, a header plus 2 ORG_STATUS rows are
                // shown instead. Both counts include repeats across groups, so they stay
                // comparable.
                if (orgsWithStatus.size() >= totalOrgCount && statusIsCommon) {
                    rows.add(0, DirectoryRow.allStatusRow(commonStatus, commonStatusDescription, commonStatusStartTime));
                }
                else {
                    List<DirectoryRow> rowsWithStatus = new ArrayList<>();
                    for (Organization o : orgsWithStatus) {
                        rowsWithStatus.add(DirectoryRow.orgStatusRow(o));
                    }
                    rows.addAll(0, rowsWithStatus);
                    rows.add(0, DirectoryRow.headerRow(getString(R.string.Organization_Status, PLUtil.getOrgLabel(false))));
                }
            }
        }
        catch (JSONException e) {
            PLLog.printStackTrace(e);
        }

        // Runs after the catch as well, so rows built before a JSON error are still shown and the
        // loading indicator is cleared.
        adapter.setRows(rows);
        showLoading(false);
    }
}
