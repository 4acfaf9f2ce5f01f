/*
 * Shows an account's attendance as a list, either for one class and term or for the whole account.
 * A totals section comes first, then events grouped under date headers. When the account has
 * loaded, a phone number and email address are taken from its organizations for a contact menu
 * action. Rows are then built from cached attendance if that cache is fresh. Otherwise a
 * background task fetches from the API, stores the result on the account, saves it, and rebuilds
 * rows from that cache. The adapter draws header rows and two-line item rows with a right-hand
 * detail.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountAttendance extends PLAccountActivity {

  /**
   * Read from the intent extras. A classID of zero means account-wide attendance and selects the
   * "all" cache, staleness key and store call in every branch below.
   */
  private int classID;
  private int termID;

  protected ListRecyclerView listView;
  protected AttendanceListAdapter listAdapter;

  /**
   * Filled from the first organization with a valid value. It stays null until accountLoaded runs,
   * so the contact action is absent from the first menu.
   */
  private String schoolPhoneNumber;
  private String schoolEmailAddress;

  /**
   * Kept so onDestroy can cancel a fetch that is still running when the activity goes away.
   */
  private AsyncTask loadAttendanceTask;

  @Override
  protected String getAnalyticsViewTitle() {
    return classID != 0 ? "Class Attendance" : "Attendance";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.recycler_list);
    ((TextView) findViewById(android.R.id.empty)).setText(R.string.No_attendance_events);

    listView = (ListRecyclerView) findViewById(android.R.id.list);
    listView.setAddDividers(true);
    viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
    listView.setEmptyViewFlipper(viewFlipper);

    listAdapter = new AttendanceListAdapter();
    listView.setAdapter(listAdapter);

    classID = getIntent().getIntExtra("classID", 0);
    termID = getIntent().getIntExtra("termID", 0);

    // Loading stays shown until accountLoaded finds cached rows or LoadAttendanceTask finishes.
    showLoading(true);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (loadAttendanceTask != null) {
      loadAttendanceTask.cancel(true);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // The contact action appears only when at least one contact value passes validateString. The
    // phone icon wins when a phone number exists.
    if (PLUtil.validateString(schoolPhoneNumber) || PLUtil.validateString(schoolEmailAddress)) {
      MenuItem item =
          menu.add(
              0,
              R.id.menu_send,
              0,
              getString(R.string.Contact_the_placeholder, PLUtil.getOrgLabel(false)));
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      if (PLUtil.validateString(schoolPhoneNumber)) {
        item.setIcon(R.drawable.cardtype_white_phone);
      } else {
        item.setIcon(R.drawable.ic_message_unread);
      }
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    final int itemID = item.getItemId();
    if (itemID == R.id.menu_send) {
      final List<String> contactOptions = new ArrayList<String>();
      // These null checks line up with the validateString checks above, because accountLoaded only
      // ever assigns validated values.
      if (schoolPhoneNumber != null) contactOptions.add(getString(R.string.Call));
      if (schoolEmailAddress != null) contactOptions.add(getString(R.string.Email));

      PLUtil.getAlertDialogBuilder(this)
          .setTitle(getString(R.string.Contact_the_placeholder, PLUtil.getOrgLabel(false)))
          .setItems(
              contactOptions.toArray((new String[contactOptions.size()])),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // The tapped index is mapped back through its label because the list may hold
                  // Call, Email or both. For example, with only an email, index 0 is Email.
                  if (getString(R.string.Call).equals(contactOptions.get(which))) {
                    PLUtil.analyticsTrackEvent(AccountAttendance.this, "Call");
                    PLUtil.callPhone(schoolPhoneNumber, AccountAttendance.this);
                  } else if (getString(R.string.Email).equals(contactOptions.get(which))) {
                    PLUtil.analyticsTrackEvent(AccountAttendance.this, "Email");
                    PLUtil.sendEmail(schoolEmailAddress, AccountAttendance.this);
                  }
                }
              })
          .setNegativeButton(android.R.string.cancel, null)
          .show();
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  protected void accountLoaded() {
    List<Map<String, String>> orgList = account.getOrganizations();
    for (int idx = 0; idx < orgList.size(); idx++) {
      Map<String, String> org = orgList.get(idx);
      // The first organization with a value wins; later ones only fill a field that is still null.
      if (schoolPhoneNumber == null && PLUtil.validateString(org.get("phoneNumber"))) {
        schoolPhoneNumber = org.get("phoneNumber");
      }
      if (schoolEmailAddress == null && PLUtil.validateString(org.get("emailAddress"))) {
        schoolEmailAddress = org.get("emailAddress");
      }
    }
    // Rebuilds the menu so onCreateOptionsMenu sees the contact values found above.
    invalidateOptionsMenu();

    // Null here means the cache is stale, absent or unparseable, and leads to a network fetch.
    List<HeaderItemRow<Map<String, String>>> rows = getAttendanceRows(true);
    if (rows == null) {
      loadAttendanceTask = new LoadAttendanceTask().execute();
    } else {
      showLoading(false);
      listAdapter.setRows(rows);
    }
  }

  // Builds rows from the cached attendance; null when there is no usable cache.
  private List<HeaderItemRow<Map<String, String>>> getAttendanceRows(boolean checkStale) {
    JSONObject jsonObject = null;
    // With checkStale false the cache is read regardless of its timestamp. The task uses this
    // after a fetch, when the timestamp may not have been refreshed.
    if (classID != 0) {
      if (!checkStale
          || !PLUtil.isResourceStale(
              PLUtil.Resource.ACCOUNT_ATTENDANCE, accountID, classID, termID)) {
        jsonObject = account.getAttendanceForClass(classID, termID);
      }
    } else {
      if (!checkStale
          || !PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_ATTENDANCE, accountID)) {
        jsonObject = account.getAllAttendance();
      }
    }
    List<HeaderItemRow<Map<String, String>>> rows = null;
    if (jsonObject != null) {
      rows = new ArrayList<HeaderItemRow<Map<String, String>>>();
      try {
        JSONArray details = jsonObject.getJSONArray("details");
        JSONArray summary = jsonObject.getJSONArray("summary");
        // The Totals section is emitted only for a non-empty summary. Each entry shows its
        // description and code, with the count as the right-hand detail.
        if (summary != null && summary.length() > 0) {
          rows.add(HeaderItemRow.<Map<String, String>>headerRow(getString(R.string.Totals)));
          for (int i = 0; i < summary.length(); i++) {
            JSONObject summaryGroup = summary.getJSONObject(i);
            Map<String, String> m = new HashMap<String, String>();
            m.put("text1", summaryGroup.optString("description"));
            m.put("text2", summaryGroup.optString("code"));
            m.put("detailText", summaryGroup.optString("count"));
            rows.add(HeaderItemRow.itemRow(m));
          }
        }
        // details holds one array per day, and empty days are skipped. For example, days with 2
        // and 1 events produce header, item, item, header, item.
        for (int i = 0; i < details.length(); i++) {
          JSONArray dayAttendance = details.getJSONArray(i);
          if (dayAttendance != null && dayAttendance.length() > 0) {
            for (int j = 0; j < dayAttendance.length(); j++) {
              JSONObject attendance = dayAttendance.getJSONObject(j);
              // The header takes its date from the first event only, and it covers the whole day
              // group.
              if (j == 0) {
                rows.add(
                    HeaderItemRow.<Map<String, String>>headerRow(
                        DateUtil.formatDateTime(
                            DateUtil.parseDateTime(attendance.optString("date")),
                            "EEE, MMM d, yyyy")));
              }
              Map<String, String> m = new HashMap<String, String>();
              m.put("text1", attendance.optString("description"));
              m.put("text2", attendance.optString("courseName"));
              rows.add(HeaderItemRow.itemRow(m));
            }
          }
        }
      } catch (JSONException e) {
        // Any JSON error, such as a missing "details" or "summary" key, throws away the partial
        // rows. Null then means no usable cache, or after a fetch, a failure.
        PLLog.printStackTrace(e);
        rows = null;
      }
    }
    return rows;
  }

  private class LoadAttendanceTask
      extends AsyncTask<Void, Void, List<HeaderItemRow<Map<String, String>>>> {

    @Override
    protected List<HeaderItemRow<Map<String, String>>> doInBackground(Void... params) {
      // This runs off the main thread. A null response skips caching and returns null rows, which
      // onPostExecute reports in an error dialog.
      JSONObject result =
          Api.accountAttendance(accountID, classID, termID, new VolleyFuture<JSONObject>())
              .getOrNull();
      List<HeaderItemRow<Map<String, String>>> rows = null;
      if (result != null) {
        if (classID != 0) {
          account.setAttendanceForClass(result, classID, termID);
        } else {
          account.setAllAttendance(result);
        }
        // The timestamp is set only when the save succeeds. A failed save therefore leaves the
        // cache stale, and the next visit fetches again.
        if (DatabaseUtil.update(account)) {
          if (classID != 0) {
            PLUtil.setUpdatedTime(
                PLUtil.Resource.ACCOUNT_ATTENDANCE, accountID, classID, termID);
          } else {
            PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT_ATTENDANCE, accountID);
          }
        }
        // Rebuilds from the data just stored on the account, without the staleness check, since
        // the timestamp may not have been updated.
        rows = getAttendanceRows(false);
      }
      return rows;
    }

    @Override
    protected void onPostExecute(List<HeaderItemRow<Map<String, String>>> rows) {
      showLoading(false);
      if (rows == null) {
        PLUtil.getAlertDialogBuilder(AccountAttendance.this)
            .setTitle(R.string.error)
            .setMessage(getString(R.string.unable_to_retrieve, "attendance information"))
            .setNeutralButton(android.R.string.ok, null)
            .show();
      } else {
        listAdapter.setRows(rows);
      }
    }
  }

  private class AttendanceListAdapter
      extends PLRecyclerViewAdapter<
          HeaderItemRow<Map<String, String>>, AttendanceListAdapter.ViewHolder> {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // viewType is turned back into a RowType. Headers use a single-TextView layout; items use a
      // two-line layout with a detail view.
      HeaderItemRow.RowType rowType = HeaderItemRow.rowTypeFromOrdinal(viewType);
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      ViewHolder viewHolder = null;
      switch (rowType) {
        case HEADER:
          {
            View rowView = inflater.inflate(R.layout.new_list_header_light, parent, false);
            viewHolder = new ViewHolder(rowView, rowType);
            break;
          }
        case ITEM:
          {
            View rowView =
                inflater.inflate(R.layout.new_list_row_twoline_rightdetail, parent, false);
            viewHolder = new ViewHolder(rowView, rowType);
            break;
          }
        default:
          break;
      }
      return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      HeaderItemRow<Map<String, String>> row = getRow(position);
      switch (row.type) {
        case HEADER:
          {
            holder.text1.setText(row.getHeader());
            break;
          }
        case ITEM:
          {
            Map<String, String> m = row.getItem();
            holder.text1.setText(m.get("text1"));
            holder.text2.setText(m.get("text2"));
            // text2 is hidden when empty, so an item without a code or course name collapses to
            // one line.
            holder.text2.setVisibility(
                PLUtil.validateString(m.get("text2")) ? View.VISIBLE : View.GONE);
            // The detail text is cleared explicitly because holders are recycled. Without this, a
            // day event could show a count left over from a Totals row.
            if (PLUtil.validateString(m.get("detailText"))) {
              holder.detailText.setText(m.get("detailText"));
            } else {
              holder.detailText.setText("");
            }
            break;
          }
        default:
          break;
      }
    }

    class ViewHolder extends PLRecyclerViewHolder {

      final HeaderItemRow.RowType rowType;

      TextView text1;
      TextView text2;
      TextView detailText;

      public ViewHolder(View itemView, HeaderItemRow.RowType rowType) {
        super(itemView);
        this.rowType = rowType;
        switch (rowType) {
          case HEADER:
            {
              // The header layout's root is itself the TextView, so only text1 is set. text2 and
              // detailText stay null for headers, and binding touches only text1 for them.
              text1 = (TextView) itemView;
              break;
            }
          case ITEM:
            {
              text1 = (TextView) itemView.findViewById(android.R.id.text1);
              text2 = (TextView) itemView.findViewById(android.R.id.text2);
              detailText = (TextView) itemView.findViewById(R.id.detailText);
              break;
            }
          default:
            break;
        }
      }
    }
  }
}
