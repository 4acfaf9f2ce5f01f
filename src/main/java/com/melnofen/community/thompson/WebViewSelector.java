/*
 * Shows the feed or calendar sources for one source type, taken from the "type" and "category"
 * intent extras, and lets the user pick one. onCreate starts LoadInfo. On a background thread,
 * LoadInfo reads the recently viewed IDs from settings, refreshes the sources into the local
 * database and builds a SourceListAdapter. The adapter's rows are a recently viewed section
 * followed by sources grouped under organization headers. onPostExecute installs that adapter on
 * the UI thread. Picking a YouTube row opens its URL in another app; picking any other row returns
 * its ID as the result code and closes the activity.
 */
package com.melnofen.community.thompson;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import hugo.weaving.DebugLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.BasicInfo;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

public class WebViewSelector extends PLRecyclerViewActivity {
    /**
     * Held so onDestroy can cancel a load that is still running.
     */
    private LoadInfo mLoadInfoTask;
    /**
     * Compared against lowercase names such as "facebook" and against "WEB", and upper-cased to
     * match the type column in the database.
     */
    private String mType;
    /**
     * Never null after onCreate; for the WEB type an empty value selects calendars with category
     * DEFAULT, and any other value selects CAFETERIA.
     */
    private String mCategory;

    @Override
    protected String getAnalyticsViewTitle() {
        String title;
        // For "WEB" the category picks the label: empty gives Calendar and anything else gives
        // Cafeteria; unknown types give an empty title.
        switch (mType) {
            case "facebook":
                title = "Web View - Facebook - Change";
                break;
            case "twitter":
                title = "Web View - Twitter - Change";
                break;
            case "youtube":
                title = "Web View - YouTube - Change";
                break;
            case "WEB":
                title = "Web View - " + ("".equals(mCategory) ? "Calendar" : "Cafeteria") + " - Change";
                break;
            default:
                title = "";
                break;
        }
        return title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED); // stays cancelled unless a source is picked

        mType = getIntent().getStringExtra("type");
        mCategory = getIntent().getStringExtra("category");
        // Normalised to empty so the later equality checks and the where clause never see null.
        if (mCategory == null)
            mCategory = "";

        // The spinner stays up until LoadInfo.onPostExecute, which runs on the UI thread after the
        // background query finishes.
        showLoading(true);
        mLoadInfoTask = new LoadInfo();
        mLoadInfoTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background work and, under AsyncTask rules, stops
        // onPostExecute from touching this finished activity.
        if (mLoadInfoTask != null)
            mLoadInfoTask.cancel(true);
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder viewHolder, int position, long id) {
        HeaderItemRow<FeedContentValues> row = ((SourceListAdapter) getAdapter()).getRow(position);
        // Header rows carry no ContentValues, so taps on them are ignored.
        if (row.type != HeaderItemRow.RowType.HEADER) {
            ContentValues cv = row.getItem().getContentValues();
            long selectedID = cv.getAsLong("_id");

            String table = null;
            // Only YouTube entries are opened externally; every other type takes the else branch
            // and hands the ID back to the caller.
            if("youtube".equals(mType)) {
                table = "Feed";
            }

            if(table != null) {
                // The ID is a long read from the row, so it is concatenated as a numeric literal;
                // for example, id 42 gives "SELECT url FROM Feed WHERE _id = 42".
                String query = "SELECT url FROM " + table + " WHERE _id = " + selectedID;
                Cursor curs = DatabaseUtil.executeSelectQuery(query);
                curs.moveToFirst();

                Intent i = new Intent(Intent.ACTION_VIEW);
                // Reads the first column of the first row; the cursor is closed only after the
                // intent has been started.
                i.setData(Uri.parse(curs.getString(0)));
                startActivity(i);
                curs.close();
            } else {
                // The chosen ID is returned as the result code, not in an Intent extra, so the
                // caller reads it from resultCode; for example, picking source 17 calls
                // setResult(17).
                setResult((int) selectedID);
                finish();
            }
        }
    }

    /**
     * Runs the settings and database work off the UI thread and returns a finished adapter, or
     * null if the database block yields none.
     */
    class LoadInfo extends AsyncTask<Void, Void, SourceListAdapter> {
        @Override
        @DebugLog
        protected SourceListAdapter doInBackground(Void... params) {
            List<Integer> temp;
            // WEB keeps a separate recent list for each category; other types read the setting
            // keyed by the type plus "_recent", for example "twitter_recent".
            if ("WEB".equals(mType)) {
                temp =
                        SettingsManager.getIntegerListV(SettingsManager.Setting.WebRecentV, mCategory);
            } else {
                temp = SettingsManager.getIntegerList(
                        SettingsManager.Setting.fromKey(mType + "_recent"));
            }
            // Copied into a final local so the anonymous database block and the comparator below
            // can capture it.
            final List<Integer> list = temp;
            return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<SourceListAdapter>() {
                @Nullable
                @Override
                public SourceListAdapter databaseTransaction(@NonNull Data connection) throws SQLException {
                    Dao<? extends BasicInfo, Integer> sourceDao;
                    String table;
                    String whereClause = "";
                    if ("WEB".equals(mType)) {
                        // Each branch refreshes its sources into the database before querying, so
                        // the queries below see current rows; the where clause limits calendars to
                        // DEFAULT when mCategory is empty and to CAFETERIA otherwise.
                        CommunityDataUtil.fetchAllCalendars(connection);
                        sourceDao = connection.getCalendars();
                        table = "Calendar";
                        whereClause =
                                String.format("AND category = '%1$s'", "".equals(mCategory) ? "DEFAULT" : "CAFETERIA");
                    } else {
                        CommunityDataUtil.fetchAllFeeds(mType, connection);
                        sourceDao = connection.getFeeds();
                        table = "Feed";
                    }

                    List<HeaderItemRow<FeedContentValues>> rows = new ArrayList<>();
                    // YouTube gets no recently viewed section. For other types the section appears
                    // only when the saved list is non-empty and at least one of its IDs still
                    // matches a source of this type.
                    if (!"youtube".equals(mType)) {
                        if (!list.isEmpty()) {
                            List<? extends BasicInfo> recentList =
                                    sourceDao.queryBuilder().where().eq("type", mType.toUpperCase()).and().in(
                                            "_id", list).query();
                            if (!recentList.isEmpty()) {
                                // Restores the order saved in settings, which the IN query does
                                // not keep: with list [7, 3, 9] and rows returned as 3, 7, 9,
                                // indexOf gives 1, 0, 2, so the sorted result is 7, 3, 9.
                                Collections.sort(recentList, new Comparator<BasicInfo>() {
                                    @Override
                                    public int compare(BasicInfo lhs, BasicInfo rhs) {
                                        Integer lhsIndex = list.indexOf(lhs.getId());
                                        Integer rhsIndex = list.indexOf(rhs.getId());
                                        return lhsIndex.compareTo(rhsIndex);
                                    }
                                });
                                rows.add(HeaderItemRow.headerRow(getString(R.string.recently_viewed)));
                                for (BasicInfo source : recentList) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("_id", source.getId());
                                    cv.put("name", source.getName());
                                    // Uses the same keys the raw query below produces, so
                                    // onBindViewHolder and getItemId treat recent rows and
                                    // full-list rows alike.
                                    cv.put("orgName", source.getOrganization().getName());
                                    rows.add(HeaderItemRow.itemRow(new FeedContentValues(cv)));
                                }
                            }
                        }
                    }
                    // For feeds, whereClause is empty, so type "twitter" filters only on Feed.type
                    // = 'TWITTER'; ordering by organization name and then source name makes the
                    // rows come out grouped.
                    String query = String.format(
                            "SELECT %1$s._id, %1$s.name name, Organization._id orgID, Organization.name orgName, Organization.type FROM %1$s JOIN Organization on %1$s.organizationID = Organization._id WHERE %1$s.type = '%2$s' %3$s ORDER BY Organization.name, %1$s.name",
                            table, mType.toUpperCase(), whereClause);
                    // The helper returns a list that mixes CharSequence organization headers with
                    // ContentValues items, told apart by the instanceof check below.
                    List<Object> contentValuesArrayList = Organization.getSortedOrgListRawQuery(query);
                    for (Object o : contentValuesArrayList) {
                        if (o instanceof CharSequence) {
                            rows.add(HeaderItemRow.<FeedContentValues>headerRow((CharSequence) o));
                        } else {
                            rows.add(HeaderItemRow.itemRow(new FeedContentValues((ContentValues) o)));
                        }
                    }

                    return new SourceListAdapter(rows);
                }
            });
        }

        @Override
        protected void onPostExecute(SourceListAdapter result) {
            // A null adapter is still installed, and the error text is shown in place of the list.
            setAdapter(result);
            if (result == null)
                setEmptyText("Error loading sources.");
            showLoading(false);
        }
    }

    /**
     * Shows header rows as a single TextView and item rows as two lines, organization above source
     * name.
     */
    class SourceListAdapter
            extends PLRecyclerViewAdapter<HeaderItemRow<FeedContentValues>, SourceListAdapter.ViewHolder> {
        public SourceListAdapter(List<HeaderItemRow<FeedContentValues>> rows) {
            super(rows);
        }

        @Override
        public long getItemId(int position) {
            // Item rows expose the source _id as their stable ID; headers report NO_ID.
            return getRow(position).type == HeaderItemRow.RowType.ITEM ?
                    getRow(position).getItem().getContentValues().getAsLong("_id") :
                    RecyclerView.NO_ID;
        }

        @Override
        public void onBindViewHolder(SourceListAdapter.ViewHolder holder, int position) {
            HeaderItemRow<FeedContentValues> row = getRow(position);

            switch (row.type) {
                case HEADER:
                    holder.header.setText(row.getHeader());
                    break;
                case ITEM:
                    FeedContentValues pair = row.getItem();
                    ContentValues cv = pair.getContentValues();
                    holder.org.setText(cv.getAsString("orgName"));
                    holder.page_name.setText(cv.getAsString("name"));
                    break;
            }
        }

        @Override
        public SourceListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // viewType is read as a RowType ordinal; the holder stays null for any other value.
            HeaderItemRow.RowType rowType = PLUtil.enumFromOrdinal(viewType, HeaderItemRow.RowType.class);

            SourceListAdapter.ViewHolder holder = null;
            switch (rowType) {
                case HEADER:
                    holder =
                            new ViewHolder(inflater.inflate(R.layout.new_list_header, parent, false),
                                    rowType);
                    break;
                case ITEM:
                    holder =
                            new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline, parent, false),
                                    rowType);
                    break;
            }

            return holder;
        }


        /**
         * Only the fields for its own row type are set and the others stay null, so callers must
         * check the row type, as onBindViewHolder does.
         */
        class ViewHolder extends PLRecyclerViewHolder {
            TextView header;
            TextView page_name;
            TextView org;

            final HeaderItemRow.RowType rowType;

            ViewHolder(View itemView, HeaderItemRow.RowType rowType) {
                super(itemView);
                this.rowType = rowType;

                switch (rowType) {
                    case HEADER:
                        header = (TextView) itemView;
                        break;
                    case ITEM:
                        // text1 shows the organization and text2 the source name.
                        org = (TextView) itemView.findViewById(android.R.id.text1);
                        page_name = (TextView) itemView.findViewById(android.R.id.text2);
                        break;
                }
            }
        }
    }

    /**
     * Wraps one row's ContentValues (_id, name, orgName) so the list filter can match rows by
     * source name.
     */
    private class FeedContentValues implements PLFilter.PLFilterable {
        ContentValues contentValues;
        Organization organization;

        public FeedContentValues(ContentValues cv) {
            contentValues = cv;
        }

        public ContentValues getContentValues() {
            return contentValues;
        }

        @Override
        public String getFilterString() {
            return contentValues.getAsString("name");
        }
    }
}
