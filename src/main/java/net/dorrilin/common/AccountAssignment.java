/*
 * Shows the details of one assignment, passed in as JSON in the launching intent, as a list of
 * rows. onCreate parses the JSON once and turns each non-empty field into an AssignmentInfoRow, in
 * a fixed order, inside AssignmentInfoAdapter. The adapter maps each row's type to a layout and a
 * view holder. Standards rows host a nested list whose item taps come back to this activity's
 * onItemSelected. The options menu offers emailing the teacher and standards help, but only when
 * the parsed data has an email address or a non-empty standards array.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountAssignment extends PLRecyclerViewActivity {

    /**
     * Holds every row built in onCreate; also used to look up the tapped row in onItemSelected.
     */
    private AssignmentInfoAdapter mAdapter;
    private String teacherEmail;
    /**
     * Stays null if the intent JSON fails to parse, so menu code must check it before use.
     */
    private JSONObject mAssignment;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Assignment Info";
    }

    /**
     * The order of the add calls below sets the on-screen order of the rows; a field that fails
     * PLUtil.validateString produces no row at all.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new AssignmentInfoAdapter();

        try {
            JSONObject assignment = new JSONObject(getIntent().getStringExtra("assignment"));
            mAssignment = assignment;
            this.teacherEmail = assignment.optString("teacherContactEmail");
            String assignedDate = assignment.optString("assignedDate");
            String dueDate = assignment.optString("dueDate");
            boolean masteryLevelGrades = assignment.optBoolean("masteryLevelGrades",false);
            String grade = assignment.optString("grade");
            String score = assignment.optString("score");
            String possible = assignment.optString("possible");
            String weight = assignment.optString("weight");
            String comments = assignment.optString("comments");
            String notes = assignment.optString("notes");
            String url = assignment.optString("url");

            // The heading row always comes first, even when its label and detail end up empty.
            mAdapter.add(AssignmentInfoRow.headingRow(assignment));

            if (PLUtil.validateString(assignedDate)) {
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(R.string.Assigned), getDate(assignedDate)));
            }
            if (PLUtil.validateString(dueDate)) {
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(R.string.Due), getDate(dueDate)));
            }
            if (PLUtil.validateString(grade)) {
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, masteryLevelGrades ? getString(R.string.Grade_Mastery_Level) : getString(R.string.Grade), grade));
            }
            // Mastery-level assignments show no score or possible points. Otherwise the score
            // wins, and possible points appear only when there is neither a score nor a grade; for
            // example, grade "", score "" and possible "10" give a single Possible row reading 10.
            if (!masteryLevelGrades) {
                if (PLUtil.validateString(score)) {
                    mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(R.string.Score), score));
                } else if (!PLUtil.validateString(grade) && PLUtil.validateString(possible)) {
                    mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(R.string.Possible), possible));
                }
            }
            if (PLUtil.validateJsonArray(assignment.optJSONArray("standards"))) {
                JSONArray standards = assignment.optJSONArray("standards");
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.STANDARDS, standards));
            }
            if (PLUtil.validateString(weight)) {
                // The weight is shown as a percentage by appending a sign, so "25" displays as
                // 25%.
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(R.string.Weight), weight + "%"));
            }
            if (PLUtil.validateString(comments)) {
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.LABEL_BODY, getString(R.string.Comments), comments));
            }
            if (PLUtil.validateString(notes)) {
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.LABEL_BODY, getString(R.string.Notes), notes));
            }
            if (PLUtil.validateString(url)) {
                // The URL is both the visible detail and the link target, which makes this the
                // only row type that isRowEnabled lets the user select.
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(R.string.Web_Reference), url, url));
            }
        }
        catch (JSONException e) {
            PLLog.error("Error reading assignment from intent.", e);
        }

        setAdapter(mAdapter);
        // Rebuilds the menu, because its items depend on teacherEmail and mAssignment, which were
        // set only just above.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Each item is added only when its data exists, so the menu can be empty apart from what
        // the superclass adds.
        if (PLUtil.validateString(teacherEmail)) {
            menu.add(0, R.id.menu_send, 0, R.string.Email_teacher).setIcon(R.drawable.ic_message_unread).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if (mAssignment != null && PLUtil.validateJsonArray(mAssignment.optJSONArray("standards"))) {
            menu.add(0, R.id.menu_help, 0, R.string.Help).setIcon(R.drawable.ic_menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemID = item.getItemId();

        // Opens a chooser whose single option sends an email; the negative button has no listener,
        // so it only dismisses the dialog.
        if (itemID == R.id.menu_send) {
            PLUtil.getAlertDialogBuilder(this)
                  .setTitle(R.string.Contact_teacher)
                  .setItems(new String[] {getString(R.string.Email)}, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // Logs the analytics event before handing the address to the mail
                          // helper.
                          PLUtil.analyticsTrackEvent(AccountAssignment.this, "Email");
                          PLUtil.sendEmail(teacherEmail, AccountAssignment.this);
                      }
                  })
                  .setNegativeButton(android.R.string.cancel, null)
                  .show();
        }
        else if (itemID == R.id.menu_help) {
            Intent intent = new Intent(this, StandardsBasedGradesHelpActivity.class);
            startActivity(intent);
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * This listener serves two lists: the main one and each nested standards list, which registers
     * this activity in AssignmentInfoViewHolder. The holder's class tells them apart.
     */
    @Override
    public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemId) {
        if (viewHolder instanceof StandardsGradesViewHolder) {
            // Here index refers to the nested list, so the row is taken from that list's own
            // adapter, not from mAdapter.
            StandardsGradesAdapter adapter = (StandardsGradesAdapter) recyclerView.getAdapter();
            adapter.getRow(index).toggleExpanded();
            // Redraws only the toggled standard so that it shows its new expanded state.
            adapter.notifyItemChanged(index);
        }
        else {
            AssignmentInfoRow row = mAdapter.getRow(index);
            // Only the web reference row carries a URL; taps on other rows do nothing.
            if (PLUtil.validateString(row.url)) {
                PLUtil.visitWebsite(row.url, this);
            }
        }
    }

    private class AssignmentInfoAdapter extends PLRecyclerViewAdapter<AssignmentInfoRow, AssignmentInfoViewHolder> {
        @Override
        public boolean isRowEnabled(int position) {
            return PLUtil.validateString(getRow(position).url);
        }

        /**
         * The enum ordinal serves as the view type, and onCreateViewHolder turns it back into the
         * enum. Both sides rely on the same enum order.
         */
        @Override
        public int getItemViewType(int position) {
            AssignmentInfoRow row = getRow(position);
            return row.rowType.ordinal();
        }

        @Override
        public AssignmentInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            AssignmentInfoRowType rowType = PLUtil.enumFromOrdinal(viewType, AssignmentInfoRowType.class);
            // All three row types are handled below, so a holder is returned for any view type
            // this adapter emits.
            AssignmentInfoViewHolder viewHolder = null;
            View view;
            switch (rowType) {
                case ONE_LINE:
                    view = layoutInflater.inflate(R.layout.new_list_row_oneline_rightdetail, parent, false);
                    viewHolder = new AssignmentInfoViewHolder(view, rowType);
                    break;
                case LABEL_BODY:
                    view = layoutInflater.inflate(R.layout.label_content_row, parent, false);
                    viewHolder = new AssignmentInfoViewHolder(view, rowType);
                    break;
                case STANDARDS:
                    view = layoutInflater.inflate(R.layout.list_row_standards, parent, false);
                    viewHolder = new AssignmentInfoViewHolder(view, rowType);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(AssignmentInfoViewHolder viewHolder, int position) {
            AssignmentInfoRow row = getRow(position);

            switch (row.rowType) {
                case ONE_LINE:
                case LABEL_BODY:
                    viewHolder.labelTextView.setText(row.label);
                    viewHolder.detailTextView.setText(row.detail);
                    break;
                case STANDARDS:
                    // The nested adapter rebuilds its rows from this row's standards array on
                    // every bind, so a recycled holder shows the new array.
                    viewHolder.standardsGradesAdapter.buildRows(row.standards);
                    break;
            }
        }
    }

    /**
     * Only the views that belong to the holder's row type are looked up; the rest stay null.
     * Binding therefore relies on getItemViewType and onCreateViewHolder agreeing on the type.
     */
    private class AssignmentInfoViewHolder extends PLRecyclerViewHolder {
        TextView labelTextView;
        TextView detailTextView;
        ListRecyclerView standardsRecyclerView;
        StandardsGradesAdapter standardsGradesAdapter;

        AssignmentInfoViewHolder(View view, AssignmentInfoRowType rowType) {
            super(view);

            switch (rowType) {
                case ONE_LINE:
                    this.labelTextView = (TextView) view.findViewById(android.R.id.text1);
                    this.detailTextView = (TextView) view.findViewById(R.id.detailText);
                    break;
                case LABEL_BODY:
                    this.labelTextView = (TextView) view.findViewById(android.R.id.text1);
                    this.detailTextView = (TextView) view.findViewById(android.R.id.text2);
                    break;
                case STANDARDS:
                    this.labelTextView = (TextView) view.findViewById(android.R.id.title);
                    this.standardsRecyclerView = (ListRecyclerView) view.findViewById(android.R.id.list);
                    // Each standards holder owns its own nested adapter, which is reused across
                    // binds.
                    this.standardsGradesAdapter = new StandardsGradesAdapter();
                    this.standardsRecyclerView.setAdapter(this.standardsGradesAdapter);
                    // Routes taps on standards to AccountAssignment.onItemSelected.
                    this.standardsRecyclerView.setOnItemSelectedListener(AccountAssignment.this);
                    this.labelTextView.setVisibility(View.VISIBLE);
                    this.standardsRecyclerView.setBackgroundResource(android.R.color.transparent);
                    break;
            }
        }
    }

    /**
     * A plain value row. Which fields are filled depends on the constructor used: label, detail
     * and optional url for text rows, or standards for the standards row.
     */
    private static class AssignmentInfoRow {
        final AssignmentInfoRowType rowType;

        String label;
        String detail;
        String url;
        JSONArray standards;

        /**
         * Leaves every field but the type null; headingRow fills in the rest.
         */
        AssignmentInfoRow(AssignmentInfoRowType rowType) {
            this.rowType = rowType;
        }

        AssignmentInfoRow(AssignmentInfoRowType rowType, String label, String detail) {
            // Text rows built this way have a null url, so isRowEnabled treats them as not
            // selectable.
            this(rowType, label, detail, null);
        }

        AssignmentInfoRow(AssignmentInfoRowType rowType, String label, String detail, String url) {
            this.rowType = rowType;
            this.label = label;
            this.detail = detail;
            this.url = url;
        }

        AssignmentInfoRow(AssignmentInfoRowType rowType, JSONArray standards) {
            this.rowType = rowType;
            this.standards = standards;
        }

        /**
         * Builds the title row. The description becomes the label when present, and the type then
         * moves to the detail lines. Without a description the type itself is the label, and it
         * may be empty. For example, description "Quiz 3", type "Quiz" and course "Algebra" give
         * the label "Quiz 3" and the detail "Quiz\nAlgebra".
         */
        static AssignmentInfoRow headingRow(JSONObject assignment) {
            AssignmentInfoRow row = new AssignmentInfoRow(AssignmentInfoRowType.LABEL_BODY);
            String description = assignment.optString("description");
            String type = assignment.optString("type");
            String courseName = assignment.optString("courseName");
            String teacherName = assignment.optString("teacherName");
            List<String> details = new ArrayList<>();

            if (PLUtil.validateString(description)) {
                row.label = description;
                if (PLUtil.validateString(type)) {
                    details.add(type);
                }
            }
            else {
                row.label = type;
            }

            if (PLUtil.validateString(courseName)) {
                details.add(courseName);
            }
            if (PLUtil.validateString(teacherName)) {
                details.add(teacherName);
            }

            // When no detail parts were collected, detail stays null rather than becoming an empty
            // string.
            if (PLUtil.validateCollection(details)) {
                row.detail = Joiner.on("\n").join(details);
            }

            return row;
        }
    }

    /**
     * Ordinals double as RecyclerView view types, so the values must be consistent with the
     * adapter's type mapping.
     */
    private enum AssignmentInfoRowType {
        ONE_LINE,
        STANDARDS,
        LABEL_BODY;
    }

    @NonNull
    private String getDate(String serverString) {
        DateTime dateTime = DateUtil.parseDateTime(serverString);
        return DateUtil.formatDateTime(dateTime, DateTimeFormat.mediumDate().withZone(PLUtil.getLoginOrgTimezone()));
    }
}
