/*
 * Keeps a set of selected IDs for each source type, read from the current settings at start, lets
 * row taps toggle them, and records which types changed. Loading runs in stages: organizations are
 * loaded, then LoadOfferingOrganizationsTask asks the server which of them offer each type, then
 * each offering organization's sources are refreshed. Last, BuildRowsTask reads the database into
 * header and item rows. The task field holds the current background task so onDestroy can cancel
 * it. onPause hands the changed types to saveChanges, so selections are written every time the
 * screen is paused, not only when it closes.
 */
package com.melnofen.community.thompson;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user pick, for each source type in the "types" extra, the organizations (notifications,
 * flyers, marketplace) or the organizations' sources (news and sports feeds, calendars, cafeteria
 * menus, media) to follow. Changes are saved with PLUtil.SelectOrgsSourcesTask when the screen is
 * left, which broadcasts them to the open screens.
 */
public class SourceSelection extends PLRecyclerViewActivity {

    /**
     * Names arrive in the "types" extra and are parsed with valueOf, so callers must send the
     * constant names exactly.
     */
    public enum SourceType {
        NEWS,
        SPORTS,
        CALENDAR,
        CAFETERIA,
        MEDIA,
        NOTIFICATIONS,
        FLYERS,
        MARKETPLACE;

        /**
         * Types followed per organization; the others are followed per source.
         */
        public boolean isOrganizationType() {
            return this == NOTIFICATIONS || this == FLYERS || this == MARKETPLACE;
        }

        @StringRes
        public int label() {
            // Any constant without its own case falls to default and gets the marketplace label.
            switch (this) {
                case NEWS: return R.string.source_selection_news;
                case SPORTS: return R.string.source_selection_sports;
                case CALENDAR: return R.string.source_selection_calendars;
                case CAFETERIA: return R.string.source_selection_cafeteria;
                case MEDIA: return R.string.source_selection_media;
                case NOTIFICATIONS: return R.string.source_selection_notifications;
                case FLYERS: return R.string.source_selection_flyers;
                default: return R.string.source_selection_marketplace;
            }
        }
    }

    /**
     * Key under which the organization-load callback is registered, and under which onDestroy
     * cancels it.
     */
    private static final String TAG = "SourceSelection";

    /**
     * onCreateViewHolder reads the view type as an ordinal of this enum.
     */
    private enum RowType {
        HEADER,
        ITEM
    }

    /**
     * Header rows carry only text; item rows also carry the type, the organization or source ID
     * that goes into the selection set, and a thumbnail URL.
     */
    private static class SourceRow extends RecyclerViewRow<RowType> {
        SourceType sourceType;
        int id;
        String imageUrl;

        SourceRow(RowType type, CharSequence text) {
            super(type, text);
        }

        static SourceRow header(CharSequence text) {
            return new SourceRow(RowType.HEADER, text);
        }

        static SourceRow item(SourceType sourceType, int id, CharSequence text, String imageUrl) {
            SourceRow row = new SourceRow(RowType.ITEM, text);
            row.sourceType = sourceType;
            row.id = id;
            row.imageUrl = imageUrl;
            return row;
        }
    }

    /**
     * Types to show, in the order of the "types" extra; filled once in onCreate.
     */
    private final List<SourceType> types = new ArrayList<>();
    /**
     * Working selection per type, seeded from currentSelection; only types in types have an entry,
     * and item rows come only from those types, so onItemSelected and onBindViewHolder always find
     * a set.
     */
    private final Map<SourceType, Set<Integer>> selected = new EnumMap<>(SourceType.class);
    /**
     * Types toggled since the last save; saveChanges clears it.
     */
    private final Set<SourceType> changed = EnumSet.noneOf(SourceType.class);
    /**
     * Locally known organizations by ID; the offering lists are cut down to these keys.
     */
    private final Map<Integer, Organization> organizations = new HashMap<>();
    /**
     * Replaced whole by LoadOfferingOrganizationsTask, which puts an entry for every type in
     * types; BuildRowsTask reads one entry per type.
     */
    private Map<SourceType, List<Integer>> offeringOrgIDs = new EnumMap<>(SourceType.class);
    private SourceAdapter adapter;
    /**
     * Holds the offering task and later the row-building task, so onDestroy cancels whichever was
     * started last.
     */
    private AsyncTask<Void, Void, ?> task;
    /**
     * Number of organization source loads still running; the callback that brings it to zero
     * builds the rows.
     */
    private int pendingSourceLoads;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Source Selection";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With "forStream" set, types that PLUtil reports as disabled are dropped.
        boolean forStream = getIntent().getBooleanExtra("forStream", false);
        List<String> typeNames = getIntent().getStringArrayListExtra("types");
        if (typeNames != null) {
            for (String name : typeNames) {
                // valueOf throws on a name that is not a SourceType constant.
                SourceType type = SourceType.valueOf(name);
                // The stream only shows the types that are enabled for this user.
                if (!forStream || PLUtil.sourceTypeIsEnabled(type)) {
                    types.add(type);
                }
            }
        }

        // PLActivity sets the "title" extra as the title.
        if (getIntent().hasExtra("logo") && getActionBar() != null) {
            getActionBar().setIcon(getIntent().getIntExtra("logo", 0));
        }

        for (SourceType type : types) {
            // Each set is a fresh HashSet copy, so toggles leave stored settings alone until
            // saveChanges runs.
            selected.put(type, currentSelection(type));
        }

        adapter = new SourceAdapter();
        setAdapter(adapter);
        setEmptyText(getString(R.string.no_sources));
        // The loading view stays until BuildRowsTask delivers rows.
        showLoading(true);

        Organization.loadOrganizationsWithCompletion(TAG, new Organization.OrganizationsLoadedCallback() {
            @Override
            public void organizationsLoaded(@Nullable List<Organization> orgs) {
                // A null list leaves the map empty, so retainAll empties every offering list, no
                // rows are built, and the empty text shows.
                if (orgs != null) {
                    for (Organization org : orgs) {
                        organizations.put(org.getId(), org);
                    }
                }
                // The offering query starts only after organizations are known, because it filters
                // against that map.
                task = new LoadOfferingOrganizationsTask();
                PLUtil.executePooledAsyncTask(task);
            }
        });
    }

    @Override
    protected void onPause() {
        // Saving on every pause stores the selection even if the user leaves for another screen,
        // and because changed is cleared, the next pause saves only later toggles.
        saveChanges();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending organization callback registered under TAG so it cannot start a task
        // after destroy.
        Organization.cancelOrgLoadedCallback(TAG);
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    @NonNull
    private static Set<Integer> currentSelection(SourceType type) {
        switch (type) {
            case NEWS: return new HashSet<>(PLUtil.getSelectedFeedIDs(1));
            case SPORTS: return new HashSet<>(PLUtil.getSelectedFeedIDs(2));
            case CALENDAR: return new HashSet<>(PLUtil.getSelectedCalendarIDs(false));
            case CAFETERIA: return new HashSet<>(PLUtil.getSelectedCalendarIDs(true));
            case MEDIA: return new HashSet<>(PLUtil.getSelectedMediaSources());
            case NOTIFICATIONS: return new HashSet<>(PLUtil.getInboxOrganizationIDs());
            case FLYERS: return new HashSet<>(SettingsManager.getIntegerSet(SettingsManager.Setting.FlyerOrgIDs));
            default: return new HashSet<>(SettingsManager.getIntegerSet(SettingsManager.Setting.MarketplaceOrgIDs));
        }
    }

    /**
     * Only the types the user changed are handed to the task, which replaces their stored
     * selections and broadcasts each change.
     */
    private void saveChanges() {
        // Nothing was toggled, so no task is started.
        if (changed.isEmpty()) {
            return;
        }
        Map<SourceType, List<Integer>> selections = new EnumMap<>(SourceType.class);
        for (SourceType type : changed) {
            // Copies each set so later toggles do not change the lists handed to the background
            // task.
            selections.put(type, new ArrayList<>(selected.get(type)));
        }
        // Cleared before the task runs, so a toggle made meanwhile marks its type changed again
        // for the next save.
        changed.clear();
        PLUtil.executePooledAsyncTask(new PLUtil.SelectOrgsSourcesTask(selections, new PLCallback<Void, Void>() {
            @Override
            public void onPostExecute(Void result) {}
        }));
    }

    /**
     * The IDs of the organization objects the server listed.
     */
    private static List<Integer> organizationIDs(@Nullable JSONArray array) {
        // A null array gives an empty list; entries that are not objects are skipped, and an
        // object without "id" adds 0.
        List<Integer> ids = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject org = array.optJSONObject(i);
                if (org != null) {
                    ids.add(org.optInt("id"));
                }
            }
        }
        return ids;
    }

    /**
     * Asks the server which organizations offer each source-level type. Organization-level types
     * are offered by every organization.
     */
    private class LoadOfferingOrganizationsTask extends AsyncTask<Void, Void, Map<SourceType, List<Integer>>> {
        @Override
        protected Map<SourceType, List<Integer>> doInBackground(Void... voids) {
            Map<SourceType, List<Integer>> result = new EnumMap<>(SourceType.class);
            // One blocking server request per source-level type, run one after another on this
            // worker thread.
            for (SourceType type : types) {
                List<Integer> ids;
                switch (type) {
                    case NEWS:
                        ids = organizationIDs(Api.OrganizationsWithNews(new VolleyFuture<JSONArray>()).getOrNull());
                        break;
                    case SPORTS:
                        ids = organizationIDs(Api.OrganizationsWithSports(new VolleyFuture<JSONArray>()).getOrNull());
                        break;
                    case CALENDAR:
                        // Calendars and cafeteria menus share one endpoint, told apart by the
                        // "DEFAULT" or "CAFETERIA" argument.
                        ids = organizationIDs(Api.OrganizationsWithCalendars("DEFAULT", new VolleyFuture<JSONArray>()).getOrNull());
                        break;
                    case CAFETERIA:
                        ids = organizationIDs(Api.OrganizationsWithCalendars("CAFETERIA", new VolleyFuture<JSONArray>()).getOrNull());
                        break;
                    case MEDIA:
                        JSONObject media = Api.OrganizationsWithCommunityMediaSources(new VolleyFuture<JSONObject>()).getOrNull();
                        // The media endpoint returns an object whose "organizations" array lists
                        // the offering organizations; a failed request gives an empty list.
                        ids = organizationIDs(media != null ? media.optJSONArray("organizations") : null);
                        break;
                    default:
                        // Organization-level types list every known organization.
                        ids = new ArrayList<>(organizations.keySet());
                        break;
                }
                // Organizations missing from the local table cannot be shown or have their
                // sources stored.
                ids.retainAll(organizations.keySet());
                result.put(type, ids);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map<SourceType, List<Integer>> result) {
            offeringOrgIDs = result;

            // Collects the source-level types shown and the union of organizations offering any of
            // them, so each organization is loaded once for all those types: an org offering news
            // and media is loaded once with both.
            EnumSet<SourceType> sourceTypes = EnumSet.noneOf(SourceType.class);
            Set<Integer> orgIDs = new HashSet<>();
            for (SourceType type : types) {
                if (!type.isOrganizationType()) {
                    sourceTypes.add(type);
                    orgIDs.addAll(result.get(type));
                }
            }

            // With no source-level types, or none offered, rows are built at once from
            // organizations alone.
            if (orgIDs.isEmpty()) {
                buildRows();
                return;
            }

            // Each organization's sources are brought up to date before the rows are built.
            pendingSourceLoads = orgIDs.size();
            for (Integer orgID : orgIDs) {
                PLUtil.loadOrgSources(orgID, sourceTypes, new PLCallback<Void, Void>() {
                    @Override
                    public void onPostExecute(Void result) {
                        // The last callback to finish builds the rows, unless the activity is
                        // already finishing.
                        if (--pendingSourceLoads == 0 && !isFinishing()) {
                            buildRows();
                        }
                    }
                });
            }
        }
    }

    private void buildRows() {
        // Replaces task so that onDestroy cancels the row build rather than the finished offering
        // task.
        task = new BuildRowsTask();
        PLUtil.executePooledAsyncTask(task);
    }

    private class BuildRowsTask extends AsyncTask<Void, Void, List<SourceRow>> {
        @Override
        protected List<SourceRow> doInBackground(Void... voids) {
            final List<SourceRow> rows = new ArrayList<>();
            for (final SourceType type : types) {
                List<Organization> orgs = new ArrayList<>();
                // Only known IDs remain after retainAll, so each lookup finds an organization.
                for (Integer orgID : offeringOrgIDs.get(type)) {
                    orgs.add(organizations.get(orgID));
                }
                Organization.sortOrganizationsByNameLoginOrgFirst(orgs);

                final List<SourceRow> typeRows = new ArrayList<>();
                for (final Organization org : orgs) {
                    // Organization-level types get one row per organization; source-level types
                    // get one row per matching source, read inside a database block.
                    if (type.isOrganizationType()) {
                        typeRows.add(SourceRow.item(type, org.getId(), org.getName(), org.getThumbnail()));
                    } else {
                        DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                            @Nullable
                            @Override
                            public Object databaseTransaction(@NonNull Data db) throws SQLException {
                                addSourceRows(db, type, org, typeRows);
                                return null;
                            }
                        });
                    }
                }

                // A type nobody offers gets no header.
                if (!typeRows.isEmpty()) {
                    // A header is added only when the type has rows, and the type's rows follow it
                    // directly.
                    rows.add(SourceRow.header(getString(type.label())));
                    rows.addAll(typeRows);
                }
            }
            return rows;
        }

        @Override
        protected void onPostExecute(List<SourceRow> rows) {
            adapter.setRows(rows);
            showLoading(false);
        }
    }

    /**
     * Appends one organization's sources of one type, sorted by displayed text ignoring case, so
     * within a type the rows are grouped by organization in sorted order and alphabetical inside
     * each group.
     */
    private void addSourceRows(Data db, SourceType type, Organization org, List<SourceRow> rows) throws SQLException {
        List<SourceRow> orgRows = new ArrayList<>();
        switch (type) {
            case NEWS:
            case SPORTS:
                // News and sports feeds share one table; the mash ID picks the kind, and a feed
                // whose mash ID is null is skipped.
                int mashID = type == SourceType.NEWS ? 1 : 2;
                for (Feed feed : db.getFeeds().queryForEq("organizationID", org.getId())) {
                    if (feed.getMashID() != null && feed.getMashID() == mashID) {
                        orgRows.add(SourceRow.item(type, feed.getId(), PLUtil.apply2LineStyle(feed.getName(), org.getName()), org.getThumbnail()));
                    }
                }
                break;
            case CALENDAR:
            case CAFETERIA:
                for (Cal cal : db.getCalendars().queryForEq("organizationID", org.getId())) {
                    // Only calendars of type NATIVE, in any case, count, and the cafeteria flag
                    // must match the type: true for CAFETERIA, false for CALENDAR.
                    if ("NATIVE".equalsIgnoreCase(cal.getType()) && cal.isCafeteria() == (type == SourceType.CAFETERIA)) {
                        orgRows.add(SourceRow.item(type, cal.getId(), PLUtil.apply2LineStyle(cal.getName(), org.getName()), org.getThumbnail()));
                    }
                }
                break;
            case MEDIA:
                for (MediaSource source : db.getMediaSources().queryForEq("organizationID", org.getId())) {
                    // Every media source of the organization is listed, with no filter.
                    orgRows.add(SourceRow.item(type, source.getId(), PLUtil.apply2LineStyle(source.getName(), org.getName()), org.getThumbnail()));
                }
                break;
        }
        Collections.sort(orgRows, new java.util.Comparator<SourceRow>() {
            @Override
            public int compare(SourceRow lhs, SourceRow rhs) {
                // Compares the displayed text, which apply2LineStyle built from the source and
                // organization names.
                return lhs.getAsCharSequence().toString().compareToIgnoreCase(rhs.getAsCharSequence().toString());
            }
        });
        rows.addAll(orgRows);
    }

    @Override
    public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long id) {
        SourceRow row = adapter.getRow(position);
        // Taps on headers are ignored.
        if (row.type != RowType.ITEM) {
            return;
        }

        Set<Integer> ids = selected.get(row.sourceType);
        // Toggles the ID: remove returns false when it was not selected, and the ID is then added.
        if (!ids.remove(row.id)) {
            ids.add(row.id);
        }
        changed.add(row.sourceType);
        // Redraws only this row so its check mark follows the set.
        adapter.notifyItemChanged(position);
        // Any toggle, even one undone later, reports RESULT_OK to the caller.
        setResult(RESULT_OK);
    }

    private class SourceAdapter extends PLRecyclerViewAdapter<SourceRow, SourceViewHolder> {

        @Override
        public boolean isRowEnabled(int position) {
            // Only item rows can be selected.
            return getRow(position).type == RowType.ITEM;
        }

        @Override
        public SourceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RowType rowType = PLUtil.enumFromOrdinal(viewType, RowType.class);
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (rowType == RowType.HEADER) {
                return new SourceViewHolder(inflater.inflate(R.layout.new_list_header, parent, false), rowType);
            }
            return new SourceViewHolder(inflater.inflate(R.layout.new_list_row_oneline_leftimage_checkable_nopad, parent, false), rowType);
        }

        @Override
        public void onBindViewHolder(SourceViewHolder holder, int position) {
            SourceRow row = getRow(position);
            if (row.type == RowType.HEADER) {
                holder.header.setText(row.getAsCharSequence());
            } else {
                holder.checkedTextView.setText(row.getAsCharSequence());
                // The checked state is read from the selection set on every bind, so recycled
                // views never keep a stale check mark.
                holder.checkedTextView.setChecked(selected.get(row.sourceType).contains(row.id));
                PLUtil.setNetworkImageViewUrl(holder.imageView, row.imageUrl);
            }
        }
    }

    private class SourceViewHolder extends PLHeaderItemRecyclerViewHolder<SourceRow> {
        TextView header;
        CheckedTextView checkedTextView;
        NetworkImageView imageView;

        SourceViewHolder(View view, RowType rowType) {
            super(view);
            if (rowType == RowType.HEADER) {
                // The header layout's root view is the TextView itself.
                header = (TextView) view;
            } else {
                imageView = (NetworkImageView) view.findViewById(R.id.image);
                checkedTextView = (CheckedTextView) view.findViewById(android.R.id.text1);
                // The organization placeholder shows while the image loads and when it fails to
                // load.
                imageView.setDefaultImageResId(R.drawable.organization_default);
                imageView.setErrorImageResId(R.drawable.organization_default);
            }
        }

        @NonNull
        @Override
        protected PLRecyclerViewAdapter<SourceRow, ?> getAdapter() {
            return adapter;
        }

        @Override
        protected boolean rowIsHeader(@NonNull SourceRow row) {
            return row.type == RowType.HEADER;
        }
    }
}
