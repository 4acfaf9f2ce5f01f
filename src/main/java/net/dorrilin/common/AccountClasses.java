/*
 * Shows the account's classes grouped by term in a recycler list, optionally followed by
 * standards-grade rows under each class. Once the account is loaded, the cached classes JSON is
 * parsed into typed rows if it is present and not stale; otherwise LoadClassesTask fetches fresh
 * JSON off the main thread, stores it on the account, parses it, persists it and hands the rows to
 * the adapter. Each row carries a ClassListRowType whose ordinal serves as the RecyclerView view
 * type. Taps from both the outer list and the nested standards lists arrive at onItemSelected: a
 * class row opens its detail screen, and a standards row toggles its expansion. The help menu item
 * depends on state set during parsing, so the options menu is invalidated after rows are produced.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountClasses extends PLAccountActivity implements OnRecyclerViewItemSelectedListener {
    /**
     * The ordinal of each constant is returned by getItemViewType and mapped back in
     * onCreateViewHolder, so both sides rely on the same declaration order.
     */
    private enum ClassListRowType {
        HEADER,
        CLASS,
        STANDARDS
    }

    /**
     * Only the fields for its own row type are filled in; the others stay null, so binding code
     * must check the row type before touching a field.
     */
    private class ViewHolder extends PLRecyclerViewHolder {
        ClassListRowType rowType;
        TextView text1;
        TextView text2;
        TextView detailText;
        ListRecyclerView standardsListView;
        StandardsGradesAdapter standardsAdapter;

        public ViewHolder(View itemView, ClassListRowType rowType) {
            super(itemView);

            this.rowType = rowType;
            switch (rowType) {
                case HEADER:
                    text1 = (TextView)itemView;
                    break;

                case CLASS:
                    text1 = (TextView) itemView.findViewById(android.R.id.text1);
                    text2 = (TextView) itemView.findViewById(android.R.id.text2);
                    detailText = (TextView) itemView.findViewById(R.id.detailText);
                    break;

                // A standards row hosts a nested list with its own adapter, and its taps go to the
                // activity with the nested list as parent.
                case STANDARDS:
                    standardsListView = (ListRecyclerView)itemView.findViewById(android.R.id.list);
                    standardsAdapter = new StandardsGradesAdapter();
                    standardsListView.setAdapter(standardsAdapter);
                    standardsListView.setOnItemSelectedListener(AccountClasses.this);
                    break;
            }
        }

        /**
         * Hiding the divider above a STANDARDS row makes a class row and its grades read as one
         * block.
         */
        @Override
        public boolean shouldDecorate() {
            // don't include divider for row above standards grades list
            RecyclerViewRow<ClassListRowType> nextRow = (RecyclerViewRow<ClassListRowType>)getNextItem(listAdapter);
            return !(nextRow != null && nextRow.type == ClassListRowType.STANDARDS);
        }
    }

    private class ClassListAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<ClassListRowType>, ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ClassListRowType rowTypeEnum = PLUtil.enumFromOrdinal(viewType, ClassListRowType.class);
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View rowView;
            ViewHolder viewHolder = null;
            switch (rowTypeEnum) {
                case HEADER:
                    rowView = inflater.inflate(R.layout.new_list_header_light, parent, false);
                    viewHolder = new ViewHolder(rowView, rowTypeEnum);
                    break;

                case CLASS:
                    rowView = inflater.inflate(R.layout.new_list_row_twoline_rightdetail, parent, false);
                    viewHolder = new ViewHolder(rowView, rowTypeEnum);
                    break;

                case STANDARDS:
                    rowView = inflater.inflate(R.layout.list_row_standards, parent, false);
                    viewHolder = new ViewHolder(rowView, rowTypeEnum);
                    break;

                // All three enum values are handled above, so a null holder results only from an
                // ordinal outside the enum.
                default:
                    break;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            RecyclerViewRow<ClassListRowType> row = getRow(position);
            JSONObject jsonObject;
            switch (row.type) {
                case HEADER:
                    holder.text1.setText((String)row.data);
                    break;

                case CLASS: {
                    jsonObject = (JSONObject) row.data;

                    holder.text1.setText(jsonObject.optString("courseName"));

                    String teacherName = jsonObject.optString("teacherName");
                    String room = jsonObject.optString("room");
                    String gradeDisplay = jsonObject.optString("gradeDisplay");
                    // Example: teacher "Smith" and room "12" give "Smith (12)", teacher alone
                    // gives "Smith", and with neither the line is hidden. Visibility is set on
                    // every path because holders are recycled.
                    if (PLUtil.validateString(teacherName) && PLUtil.validateString(room)) {
                        holder.text2.setText(String.format("%s (%s)", teacherName, room));
                        holder.text2.setVisibility(View.VISIBLE);
                    } else if (PLUtil.validateString(teacherName)) {
                        holder.text2.setText(teacherName);
                        holder.text2.setVisibility(View.VISIBLE);
                    } else if (PLUtil.validateString(room)) {
                        holder.text2.setText(room);
                        holder.text2.setVisibility(View.VISIBLE);
                    } else {
                        holder.text2.setVisibility(View.GONE);
                    }

                    // The text is always set, even to empty, so a recycled row never shows a
                    // previous class's grade.
                    holder.detailText.setText(PLUtil.validateString(gradeDisplay) ? gradeDisplay : "");

                    break;
                }

                case STANDARDS:
                    // Each STANDARDS row holds one standards object, and the nested adapter
                    // rebuilds its rows from it on every bind.
                    jsonObject = row.getAsJSONObject();
                    holder.standardsAdapter.buildRows(jsonObject);
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return getRow(position).type.ordinal();
        }

        /**
         * Only class rows respond to taps; headers and standards rows do not.
         */
        @Override
        public boolean isRowEnabled(int position) {
            ClassListRowType rowType = getRow(position).type;
            return rowType == ClassListRowType.CLASS;
        }
    }

    protected ListRecyclerView listView;
    protected ClassListAdapter listAdapter;

    /**
     * showStandards comes from the launching intent, and hasStandards becomes true while parsing
     * once any class has a standards array.
     */
    private boolean showStandards;
    private boolean hasStandards;

    private LoadClassesTask loadClassesTask;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Classes";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recycler_list);

        showStandards = getIntent().getBooleanExtra("showStandards", false);

        listView = (ListRecyclerView)findViewById(android.R.id.list);
        if (showStandards) {
            listView.setAddDividers(true);
        } else {
            listView.setAddDividers(true);
        }

        listAdapter = new ClassListAdapter();
        listView.setAdapter(listAdapter);

        viewFlipper = (ViewFlipper) findViewById(R.id.flipper);

        TextView emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setText(R.string.No_classes);
        // The flipper switches between loading, empty and list children according to the adapter's
        // contents.
        listView.setEmptyViewFlipper(viewFlipper);

        listView.setOnItemSelectedListener(this);

        // Loading stays visible until accountLoaded or the task supplies rows.
        showLoadingChild();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling means onPostExecute does not run against an activity that has been destroyed.
        if (PLUtil.asyncTaskIsRunning(loadClassesTask)) {
            loadClassesTask.cancel(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The help item requires standards mode, at least one parsed standards array and a
        // non-empty list. Because hasStandards is only known after parsing, callers invalidate the
        // menu after setting rows.
        if (showStandards && hasStandards && listAdapter != null && !listAdapter.isEmpty()) {
            menu.add(0, R.id.menu_help, 0, R.string.Help)
                    .setIcon(R.drawable.ic_menu_help)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        boolean result;

        if (itemID == R.id.menu_help) {
            Intent i = new Intent(this, StandardsBasedGradesHelpActivity.class);
            startActivity(i);

            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void accountLoaded() {
        // account looked up successfully, so set up the adapter
        if (PLUtil.validateString(account.getClasses()) && !PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_CLASSES, accountID)) {
            // Cached rows are built without stamping lastFetched and without writing back to the
            // database.
            listAdapter.setRows(getClassesRows(false));
            invalidateOptionsMenu();
        } else {
            // there are no classes or the resource has gone stale, so go get them fresh from server
            PLUtil.executeSerialAsyncTask(loadClassesTask = new LoadClassesTask());
        }
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
        // Both the outer list and every nested standards list report here, so the holder type
        // decides which adapter the parent has.
        if (view instanceof StandardsGradesViewHolder) {
            StandardsGradesAdapter adapter = (StandardsGradesAdapter)parent.getAdapter();
            adapter.getRow(position).toggleExpanded();
            adapter.notifyItemChanged(position);
        } else if (view instanceof ViewHolder) {
            ClassListAdapter adapter = (ClassListAdapter)parent.getAdapter();
            RecyclerViewRow<ClassListRowType> row = adapter.getRow(position);
            if (row.type == ClassListRowType.CLASS) {
                // The JSON passed on includes the termID, and possibly lastFetched, that
                // getClassesRows added.
                JSONObject jsonObject = row.getAsJSONObject();
                Intent intent = getAccountIntent(AccountClass.class);
                intent.putExtra("class", jsonObject.toString());
                startActivity(intent);
            }
        }
    }

    /**
     * Expects an object with a "classes" map keyed by term id string and a "terms" array. Rows
     * come out in term order as an optional header, then each class, each followed by its
     * standards rows. With setUpdated true it also stamps the classes and saves the modified JSON
     * to the account and the database; the task calls it this way off the main thread.
     */
    @NonNull
    private List<RecyclerViewRow<ClassListRowType>> getClassesRows(boolean setUpdated) {
        List<RecyclerViewRow<ClassListRowType>> rows = new ArrayList<>();

        if (PLUtil.validateString(account.getClasses())) {
            try {
                JSONObject jClasses = new JSONObject(account.getClasses());

                JSONObject classesDict = jClasses.getJSONObject("classes");
                JSONArray terms = jClasses.getJSONArray("terms");

                if (terms != null) {
                    for (int i = 0; i < terms.length(); i++) {
                        JSONObject term = terms.getJSONObject(i);

                        // only add a header for terms other than id 0
                        if (!(term.getInt("id") == 0)) {
                            // use term name by default, but include start/end dates if available
                            String termName = term.getString("name");
                            // The header becomes the name, a newline, then "start - end" as medium
                            // dates in the organisation's timezone. With only a start it ends in
                            // "start - "; with only an end it is just that date.
                            if (term.has("startDate") || term.has("endDate")) {
                                DateTimeFormatter df = DateTimeFormat.mediumDate().withZone(PLUtil.getLoginOrgTimezone());
                                termName += "\n";
                                termName += term.has("startDate") ? DateUtil.formatDateTime(DateUtil.parseDateTime(term.optString("startDate")), df) + " - " : "";
                                termName += term.has("endDate") ? DateUtil.formatDateTime(DateUtil.parseDateTime(term.optString("endDate")), df) : "";
                            }

                            rows.add(RecyclerViewRow.wrap(ClassListRowType.HEADER, termName));
                        }

                        // A term with no matching key in the classes map throws, which empties the
                        // whole list.
                        JSONArray classes = classesDict.getJSONArray(term.getString("id"));
                        for (int j = 0; j < classes.length(); j++) {
                            JSONObject c = classes.getJSONObject(j);
                            // termID is written into each class object so the detail screen knows
                            // the term, and setUpdated saves it along with the rest.
                            c.put("termID", term.getInt("id"));
                            if (setUpdated) {
                                c.put("lastFetched", DateTime.now().getMillis());
                            }

                            rows.add(RecyclerViewRow.wrap(ClassListRowType.CLASS, c));

                            // Standards rows are added only in standards mode and only for a
                            // non-null array.
                            if (showStandards && c.has("standards")) {
                                JSONArray standards = c.optJSONArray("standards");
                                if (standards != null) {
                                    hasStandards = true;

                                    for (int s = 0; s < standards.length(); s++) {
                                        rows.add(RecyclerViewRow.wrap(ClassListRowType.STANDARDS, standards.getJSONObject(s)));
                                    }
                                }
                            }

                        }
                    }

                    // The resource's updated time is recorded only if the database write succeeds,
                    // so a failed save leaves the data counted as stale and it is fetched again
                    // next time.
                    if (setUpdated) {
                        // set the updated classes and resource updated time details
                        account.setClasses(jClasses.toString());
                        if (DatabaseUtil.update(account)) {
                            PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT_CLASSES, accountID);
                        }
                    }
                }
            } catch (JSONException e) {
                PLLog.printStackTrace(e);

                // Any parse error discards the rows built so far rather than showing a partial
                // list.
                rows = new ArrayList<>();
            }
        }

        return rows;
    }

    /**
     * Fetches classes in the background and shows either an error dialog or the parsed rows.
     */
    private class LoadClassesTask extends AsyncTask<Void, Void, List<RecyclerViewRow<ClassListRowType>>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoadingChild();
        }

        @Override
        protected List<RecyclerViewRow<ClassListRowType>> doInBackground(Void... params) {
            List<RecyclerViewRow<ClassListRowType>> result = null;

            // getOrNull blocks this background thread until the request finishes, giving null on
            // failure.
            JSONObject resultJSON = Api.accountClasses(accountID, new VolleyFuture<JSONObject>()).getOrNull();
            if (resultJSON != null) {
                // The JSON must be stored on the account first, because getClassesRows reads it
                // from there.
                account.setClasses(resultJSON.toString());
                result = getClassesRows(true);
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<RecyclerViewRow<ClassListRowType>> result) {
            // Null means the request failed. A parse failure instead yields an empty list, which
            // shows the empty view without an alert.
            if (result == null) {
                // show error alert
                PLUtil.getAlertDialogBuilder(AccountClasses.this)
                        .setTitle(R.string.error)
                        .setMessage(getString(R.string.unable_to_retrieve, "class information"))
                        .setNeutralButton(android.R.string.ok, null)
                        .show();

                // Leaves the loading state so the screen is not stuck on the spinner behind the
                // dialog.
                showContentChild();

            } else {
                listAdapter.setRows(result);
            }

            // hasStandards and list emptiness may have changed, so the help item is re-evaluated.
            invalidateOptionsMenu();
        }
    }
}
