/*
 * Shows a notifications screen with an optional alerts section, built from a server count request,
 * above inbox messages that are synced from the server into the local database. LoadInboxTask runs
 * getInboxRows off the main thread; that method fetches alerts, calls updateInbox to mirror server
 * messages into the database, reads the messages back as typed rows, and then onPostExecute swaps
 * in a new InboxAdapter. Message bodies are fetched lazily while rows are bound. An action-bar
 * edit mode gathers rows in toBeDeleted and removes them on the server and locally after
 * confirmation. Reloads come from the refresh item and a local broadcast.
 */
package com.melnofen.community.thompson;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import hugo.weaving.DebugLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.StreamItem;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inbox extends PLRecyclerViewActivity {
    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell a returning
     * message pager from a returning alert list.
     */
    private static final int REQUEST_INBOX_DETAIL = 10;
    private static final int REQUEST_ALERT_DETAIL = 11;
    /**
     * Package-visible static flag that is true only between onResume and onPause of an instance.
     */
    static boolean isOnScreen = false;
    private MenuItem mRefreshMenuItem;
    private MenuItem mEditMenuItem;
    /**
     * Holds the row list from the latest completed load; the adapter is built over the same list.
     */
    private List<RecyclerViewRow<InboxRowType>> mRows;
    private InboxAdapter adapter;
    private LoadInboxTask mLoadInboxTask;
    /**
     * Registered in onCreate and unregistered in onDestroy; each registration needs its matching
     * unregister.
     */
    private ConnectionUpdateReceiver connectionUpdateReceiver = new ConnectionUpdateReceiver();
    /**
     * While true, alert and message rows show checkboxes, and taps toggle selection instead of
     * opening detail screens.
     */
    private boolean editing = false;
    /**
     * Message ids whose full body getMessage is fetching; this keeps rebinding from sending the
     * same request twice.
     */
    private Set<Integer> mInboxLoadingSet = new HashSet<>();
    private ReloadInboxBroadcastReceiver reloadInboxBroadcastReceiver = new ReloadInboxBroadcastReceiver();

    @Override
    protected String getAnalyticsViewTitle() {
        return "Notifications";
    }

    /**
     * Drops all selections, puts back the edit icon and rebinds every row so the checkboxes hide.
     * It does nothing when not editing, so dialog handlers can call it unconditionally.
     */
    public void cancelEditing() {
        if (editing) {
            toBeDeleted.clear();
            mEditMenuItem.setIcon(R.drawable.ic_menu_edit);
            editing = false;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The ordinal doubles as the RecyclerView view type and is mapped back in onCreateViewHolder.
     */
    private enum InboxRowType {
        HEADER, 
        EMPTY,
        ALERT,
        MESSAGE
    }

    /**
     * One alert category from the server's alertDetail array; unviewedCount drives the badge text.
     */
    private static class AlertTypeRow {
        public String alertType;
        public String description;
        public Integer unviewedCount;
    }

    /**
     * Caches view lookups for one row type; only the fields for its own type are set, and the rest
     * stay null.
     */
    private static class InboxViewHolder extends PLRecyclerViewHolder {
        public final InboxRowType type;
        public TextView detail;
        public TextView alertType;
        public TextView subject;
        public TextView regarding;
        public TextView preview;
        public TextView date;
        public CheckBox selected;

        public InboxViewHolder(View itemView, InboxRowType type) {
            super(itemView);
            this.type = type;
            switch (type) {
                // Header and empty layouts are a bare TextView, so the root view itself holds the
                // text.
                case HEADER:
                case EMPTY:
                    detail = (TextView) itemView;
                    break;
                case ALERT:
                    alertType = (TextView) itemView.findViewById(R.id.alert_type);
                    detail = (TextView) itemView.findViewById(R.id.alert_new_count);
                    selected = (CheckBox) itemView.findViewById(R.id.msg_selected);
                    break;
                case MESSAGE:
                    subject = (TextView) itemView.findViewById(R.id.msg_subject);
                    regarding = (TextView) itemView.findViewById(R.id.msg_regarding);
                    preview = (TextView) itemView.findViewById(R.id.msg_preview);
                    date = (TextView) itemView.findViewById(R.id.msg_date);
                    selected = (CheckBox) itemView.findViewById(R.id.msg_selected);
                    break;
            }
        }

        /**
         * Only alert and message rows ask the base holder for decoration; headers and placeholder
         * rows do not.
         */
        @Override
        public boolean shouldDecorate() {
            return type == InboxRowType.ALERT || type == InboxRowType.MESSAGE;
        }
    }

    private class InboxAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<InboxRowType>, InboxViewHolder> {
        public InboxAdapter(List<RecyclerViewRow<InboxRowType>> rows) {
            super(rows);
        }

        @Override
        public InboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // viewType comes back as the enum ordinal; for example, 3 maps to MESSAGE and inflates
            // list_row_inbox.
            InboxRowType rowType = PLUtil.enumFromOrdinal(viewType, InboxRowType.class);
            switch (rowType) {
                case HEADER:
                    view = inflater.inflate(R.layout.new_list_header, parent, false);
                    break;
                case EMPTY:
                    view = inflater.inflate(R.layout.new_list_row_oneline, parent, false);
                    break;
                case ALERT:
                    view = inflater.inflate(R.layout.list_row_alert, parent, false);
                    break;
                case MESSAGE:
                    view = inflater.inflate(R.layout.list_row_inbox, parent, false);
                    break;
            }
            // Returns null when no case matched.
            return view != null ? new InboxViewHolder(view, rowType): null;
        }

        @Override
        public void onBindViewHolder(InboxViewHolder holder, int position) {
            RecyclerViewRow<InboxRowType> row = getRow(position);
            switch (row.type) {
                case HEADER:
                case EMPTY:
                    holder.detail.setText(row.getAsCharSequence());
                    break;
                case ALERT:
                    AlertTypeRow data = (AlertTypeRow) row.data;
                    holder.alertType.setText(data.description);
                    // A null or zero count leaves the badge blank; a count of 3 shows "3".
                    if (data.unviewedCount == null || data.unviewedCount == 0) {
                        holder.detail.setText("");
                    } else {
                        holder.detail.setText(String.valueOf(data.unviewedCount));
                    }

                    // Holders are recycled, so the checkbox state is reset from toBeDeleted on
                    // every bind instead of being kept in the view.
                    if (editing) {
                        holder.selected.setChecked(toBeDeleted.contains(row));
                        holder.selected.setVisibility(View.VISIBLE);
                    } else {
                        holder.selected.setChecked(false);
                        holder.selected.setVisibility(View.GONE);
                    }
                    break;
                case MESSAGE:
                    final InboxMessage message = (InboxMessage) row.data;
                    // A message without plain text triggers a one-off fetch of its body. The
                    // loading set stops repeats while the request is in flight, and the preview
                    // fills in when getMessage refreshes this position.
                    if (!PLUtil.validateString(message.getPlainText()) && !mInboxLoadingSet.contains(message.getId())) {
                        getMessage(message, position);
                    }
                    holder.subject.setText(message.getSubject());
                    if (PLUtil.validateString(message.getRegarding())) {
                        holder.regarding.setText(message.getRegarding());
                        holder.regarding.setVisibility(View.VISIBLE);
                    } else {
                        holder.regarding.setVisibility(View.GONE);
                    }

                    holder.preview.setText(message.getPlainText());

                    DateTime sent = message.getDate();
                    // The Joda pattern gives a month abbreviation and a day without the year, for
                    // example "Mar 5".
                    holder.date.setText(sent.toString("MMM d"));

                    // Read messages get normal weight on the read-row color; unread ones are bold
                    // on white.
                    if (message.getRead()) {
                        holder.subject.setTypeface(null, 0);
                        holder.itemView.setBackgroundColor(PLUtil.getColor(R.color.InboxReadRowColor));
                    } else {
                        holder.subject.setTypeface(null, Typeface.BOLD);
                        holder.itemView.setBackgroundColor(PLUtil.getColor(R.color.White));
                    }

                    if (editing) {
                        holder.selected.setChecked(toBeDeleted.contains(row));
                        holder.selected.setVisibility(View.VISIBLE);
                    } else {
                        holder.selected.setChecked(false);
                        holder.selected.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Triggered by the local "BROADCAST_INBOX_CHANGED" broadcast registered in onCreate.
     */
    private class ReloadInboxBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadInbox();
        }
    }

    /**
     * Returns the adapter position of the first message row, or 0 when there is none. Because
     * getInboxRows appends messages last, rows header, alert, alert, header, message give 4.
     */
    public int getInboxOffset() {
        int offset = 0;
        for (int i = 0; i < adapter.getItemCount(); ++i) {
            RecyclerViewRow<InboxRowType> row = adapter.getRow(i);
            if (row.type == InboxRowType.MESSAGE) {
                offset = i;
                break;
            }
        }

        return offset;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pager reports positions within the message list, not adapter positions, so they are
        // shifted by getInboxOffset.
        if (requestCode == REQUEST_INBOX_DETAIL && data != null) {
            if (adapter == null) { // Something went wrong, reload it
                reloadInbox();
            } else {
                int offset = getInboxOffset();
                // Each index is shifted by the offset: with offset 4, readIndices [0, 2] marks
                // adapter rows 4 and 6 as read.
                List<Integer> readIndices = data.getIntegerArrayListExtra("readIndices");
                if (PLUtil.validateCollection(readIndices)) {
                    for (Integer index : readIndices) {
                        RecyclerViewRow<InboxRowType> row = adapter.getRow(index + offset);
                        ((InboxMessage) row.data).setRead(true);
                    }
                }

                // -1 is the default and means no message was deleted; any other value removes that
                // message's row, using the same offset.
                Integer deletedRow = data.getIntExtra("deletedIndex", -1);
                if (deletedRow != -1) {
                    adapter.removeRowAtIndex(deletedRow + offset);
                }

                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == REQUEST_ALERT_DETAIL) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setEmptyText(getString(R.string.no_messages));
        // The first load starts at once; the adapter does not exist until LoadInboxTask finishes.
        showLoading(true);
        mLoadInboxTask = new LoadInboxTask();
        mLoadInboxTask.execute();
        // Any sender of this local broadcast forces a reload through reloadInbox.
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadInboxBroadcastReceiver, new IntentFilter("BROADCAST_INBOX_CHANGED"));
        registerReceiver(connectionUpdateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Clear notifications
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening the screen cancels every notification this app has posted.
        nm.cancelAll();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        action_menu = menu;
        // Edit and refresh are created only while online; offline, both fields stay null until
        // ConnectionUpdateReceiver rebuilds the menu.
        if (PLUtil.isNetworkOn()) {
            mEditMenuItem = menu.add(0, R.id.ab_edit, 0, R.string.Edit).setIcon(R.drawable.ic_menu_edit);
            mEditMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            mRefreshMenuItem = menu.add(0, R.id.ab_refresh, 0, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
            mRefreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            // Edit stays hidden until a load has produced at least one row.
            mEditMenuItem.setVisible(adapter != null && adapter.getItemCount() != 0);
        }

        Intent i = null;
        // Users who can configure alerts get the Settings screen. Otherwise, when public info is
        // enabled, they get source selection limited to notifications; with neither, no settings
        // item is added.
        if (PLUtil.isLoggedIn() && SettingsManager.getBoolean(SettingsManager.Setting.CanConfigureAlerts, false)) {
            i = new Intent(this, Settings.class);
            i.putExtra("fromInbox", true);
        } else if (PLUtil.isPublicInfoEnabled()) {
            i = new Intent(this, SourceSelection.class);
            i.putStringArrayListExtra("types", PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.NOTIFICATIONS}));
        }

        if (i != null) {
            i.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
            menu.add(0, R.id.ab_settings, 0, R.string.Settings).setIcon(R.drawable.ic_menu_preferences).setIntent(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task keeps onPostExecute from running against this destroyed activity,
        // since a cancelled AsyncTask calls onCancelled instead.
        if (mLoadInboxTask != null) {
            mLoadInboxTask.cancel(true);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadInboxBroadcastReceiver);
        unregisterReceiver(connectionUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemID) {
        // Rows are read from the adapter, whose copy of the list is the one deletions change.
        RecyclerViewRow<InboxRowType> row = adapter.getRow(index);
        // Outside edit mode, taps open details; header and empty rows do nothing in either mode.
        if (!editing) {
            if (row.type == InboxRowType.ALERT) {
                Intent i = new Intent(this, AlertList.class);
                i.putExtra("alertType", ((AlertTypeRow) row.data).alertType);
                // The badge count is zeroed right after launch, so the rebind in onActivityResult
                // shows it blank.
                startActivityForResult(i, REQUEST_ALERT_DETAIL);
                ((AlertTypeRow) row.data).unviewedCount = 0;
            } else if (row.type == InboxRowType.MESSAGE) {
                Intent i = new Intent(this, MessageViewPager.class);
                i.putExtra("id", ((InboxMessage) row.data).getId());
                startActivityForResult(i, REQUEST_INBOX_DETAIL);
            }
        } else if (row.type == InboxRowType.ALERT || row.type == InboxRowType.MESSAGE) {
            // In edit mode the tapped holder's checkbox and toBeDeleted are toggled together, so a
            // later rebind shows the same state.
            InboxViewHolder vh = (InboxViewHolder) viewHolder;
            if (vh.selected.isChecked()) {
                vh.selected.setChecked(false);
                toBeDeleted.remove(row);
            } else {
                vh.selected.setChecked(true);
                toBeDeleted.add(row);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.ab_edit:
                // The first press enters edit mode. The second press either asks to confirm
                // deletion of the selected rows or, with none selected, just leaves edit mode.
                if (editing) {
                    if (toBeDeleted.size() > 0) {
                        // The dialog uses singular wording for exactly one selection and plural
                        // wording otherwise.
                        PLUtil.getAlertDialogBuilder(this)
                                .setTitle(R.string.are_you_sure)
                                .setMessage(toBeDeleted.size() == 1 ? R.string.delete_notification_confirmation_message : R.string.delete_notifications_confirmation_message)
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Message ids are gathered so the local database is
                                        // cleared in a single call after the loop.
                                        Set<Integer> idsToDelete = new HashSet<>();
                                        for (RecyclerViewRow<InboxRowType> row : toBeDeleted) {
                                            if (row.type == InboxRowType.ALERT) {
                                                String alertType = ((AlertTypeRow) row.data).alertType;
                                                PLUtil.analyticsTrackEvent(Inbox.this, "Delete alert type", alertType);
                                                // Alert types are deleted on the server with a no-op
                                                // listener, and their stream items are removed
                                                // locally at once, without waiting for the response.
                                                Api.AlertTypeDelete(alertType, VolleyListener.stringNoop);
                                                StreamItem.deleteItemsForAlertType(alertType);
                                            } else if (row.type == InboxRowType.MESSAGE) {
                                                InboxMessage message = (InboxMessage) row.data;
                                                Integer messageID = message.getId();
                                                idsToDelete.add(messageID);
                                                // Anonymous messages are removed only locally; no
                                                // server delete is sent for them.
                                                if (!message.getAnonymous()) {
                                                    PLUtil.analyticsTrackEvent(Inbox.this, "Delete message");
                                                    Api.InboxMessageDelete(messageID, VolleyListener.stringNoop);
                                                }
                                            }
                                            // Every selected row leaves the adapter, alert or
                                            // message, before the server calls have answered.
                                            adapter.remove(row);
                                        }

                                        if (idsToDelete.size() != 0) {
                                            DatabaseUtil.deleteInboxMessages(idsToDelete);
                                        }

                                        // Clears toBeDeleted and rebinds, which also removes the
                                        // checkboxes.
                                        cancelEditing();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        cancelEditing();
                                    }
                                })
                                .create().show();
                    } else {
                        cancelEditing();
                    }
                } else {
                    // The edit item shows a delete icon while editing; cancelEditing puts the edit
                    // icon back.
                    item.setIcon(R.drawable.ic_menu_delete);
                    editing = true;
                    adapter.notifyDataSetChanged();
                }

                handled = true;
                break;

            case R.id.ab_refresh:
                reloadInbox();
                handled = true;
                break;

            case R.id.ab_settings:
                startActivity(item.getIntent());
                handled = true;
                break;
        }

        // Items not matched above are passed to the base class.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        isOnScreen = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnScreen = true;
    }

    /**
     * Does nothing while a load is already running, so repeated refreshes and broadcasts start at
     * most one task.
     */
    public void reloadInbox() {
        if (!PLUtil.asyncTaskIsRunning(mLoadInboxTask)) {
            if (mRefreshMenuItem != null) {
                // A spinner action view replaces the refresh icon until onPostExecute clears it.
                mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            }
            // Clears the inbox's stored update time before loading; updateInbox checks that
            // resource with isResourceStale before deciding to fetch.
            PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
            mLoadInboxTask = new LoadInboxTask();
            mLoadInboxTask.execute();
        }
    }

    /**
     * Runs getInboxRows on a background thread, since it blocks on network futures; the result
     * replaces the whole adapter on the main thread.
     */
    private class LoadInboxTask extends AsyncTask<Void, Void, List<RecyclerViewRow<InboxRowType>>> {
        @Override
        protected void onPreExecute() {}

        @Override
        protected List<RecyclerViewRow<InboxRowType>> doInBackground(Void... voids) {
            return getInboxRows();
        }

        @Override
        protected void onPostExecute(List<RecyclerViewRow<InboxRowType>> rows) {
            mRows = rows;
            // Each load swaps in a fresh adapter over the new rows instead of updating the
            // previous one.
            adapter = new InboxAdapter(rows);
            setAdapter(adapter);
            showLoading(false);
            if (mRefreshMenuItem != null) {
                mRefreshMenuItem.setActionView(null);
            }

            if (mEditMenuItem != null) {
                // Edit is shown only when the list has rows.
                mEditMenuItem.setVisible(rows.size() == 0 ? false : true);
            }
        }
    }

    /**
     * Builds the row list in order: the optional alerts section, the optional inbox header, status
     * rows, then messages last. It blocks on network calls, which is why LoadInboxTask calls it
     * off the main thread.
     */
    public List<RecyclerViewRow<InboxRowType>> getInboxRows() {
        List<RecyclerViewRow<InboxRowType>> items = new ArrayList<>();

        if (PLUtil.isLoggedIn() && SettingsManager.getBoolean(SettingsManager.Setting.CanConfigureAlerts, false)) {
            // Alerts
            items.add(RecyclerViewRow.wrap(InboxRowType.HEADER, getString(R.string.alerts)));

            // Alert counts are requested only when ALERTS_COUNT is stale; the request blocks on a
            // VolleyFuture until it completes or fails.
            if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.ALERTS_COUNT)) {
                try {
                    ApiJsonObjectRequest request = Api.AlertsCountGet(new VolleyFuture<JSONObject>(this));
                    JSONObject o = request.get();
                    if (o == null) {
                        throw new JSONException("Alerts JSONArray was null.");
                    }

                    JSONArray alerts = o.getJSONArray("alertDetail");
                    for (int i = 0; i < alerts.length(); ++i) {
                        JSONObject alert = alerts.getJSONObject(i);
                        AlertTypeRow row = new AlertTypeRow();
                        // optString and optInt fill missing fields with "" and 0 instead of
                        // throwing.
                        row.alertType = alert.optString("alertType");
                        row.description = alert.optString("description");
                        row.unviewedCount = alert.optInt("unviewedCount");
                        items.add(RecyclerViewRow.wrap(InboxRowType.ALERT, row));
                    }
                } catch (InterruptedException | ExecutionException | JSONException ex) {
                    PLLog.error("Error retrieving alerts", ex);
                    items.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, getString(R.string.unable_to_retrieve, PLApplication.getContext().getString(R.string.academic_alerts))));
                }
            }

            // A size of 1 means nothing followed the alerts header, so a no-alerts placeholder is
            // added below it.
            if (items.size() == 1) {
                items.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, getString(R.string.no_alerts)));
            }
        }

        // Inbox Header
        Boolean updated = updateInbox();
        // updateInbox runs first, so this database read sees any messages it stored.
        List<InboxMessage> messages = DatabaseUtil.getInboxMessages();
        // The inbox header appears only when the alerts section was built; without it, the list
        // holds only messages and status rows.
        if (!items.isEmpty()) {
            items.add(RecyclerViewRow.wrap(InboxRowType.HEADER, getString(R.string.inbox)));
        }

        CharSequence text;
        // With no section headers, the status text goes to the activity's empty view instead of a
        // row. If there are no messages and the fetch also failed, both texts apply: as rows they
        // appear one after the other, while setEmptyText is called twice and the second text
        // remains.
        if (messages.isEmpty()) {
            text = getString(R.string.no_messages);
            if (!items.isEmpty()) {
                items.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, text));
            } else {
                setEmptyText(text);
            }
        }

        // A failed fetch still shows whatever messages the database already holds, below the
        // warning.
        if (!updated) {
            text = getString(R.string.unable_to_retrieve, getString(R.string.new_messages));
            if (!items.isEmpty()) {
                items.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, text));
            } else {
                setEmptyText(text);
            }
        }

        // Messages come last, which getInboxOffset relies on to map message indices to adapter
        // positions.
        items.addAll(RecyclerViewRow.wrapList(InboxRowType.MESSAGE, messages));
        return items;
    }

    @DebugLog
    public boolean updateInbox() {
        boolean result = false;
        if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.INBOX)) {
            try {
                VolleyFuture<JSONArray> future = new VolleyFuture<>();
                // Blocks this thread until Volley delivers the response.
                JSONArray messages = Api.InboxMessagesGet(future).get();

                // The inserts and the pruning delete run in one transaction.
                DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                    @Nullable
                    @Override
                    public Object databaseTransaction(@NonNull Data db) throws SQLException {
                        Dao<InboxMessage, Integer> messageDao = db.getInboxMessages();
                        List<Integer> messagesFromServer = new ArrayList<>();

                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject jMessage = messages.optJSONObject(i);

                            // Entries that are not JSON objects are skipped, and their ids are
                            // never recorded.
                            if (jMessage != null) {
                                messagesFromServer.add(jMessage.optInt("messageID"));
                                CommunityDataUtil.insertInboxMessage(jMessage, db);
                            }
                        }

                        DeleteBuilder<InboxMessage, Integer> deleteBuilder = messageDao.deleteBuilder();
                        // Rows whose id the server did not return are deleted: with local ids 1,
                        // 2, 3 and server ids 2, 3, 4, row 1 is removed.
                        deleteBuilder.where().notIn("_id", messagesFromServer);
                        deleteBuilder.delete();

                        // The update time is set inside the transaction block, after the delete.
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);

                        return null;
                    }
                });

                result = true;
            } catch (InterruptedException | ExecutionException ex) {
                // Fetch failed; report the inbox as not updated
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Called from onBindViewHolder for a message that lacks plain text; position is the adapter
     * position at bind time.
     */
    private void getMessage(InboxMessage message, final int position) {
        mInboxLoadingSet.add(message.getId());
        Api.InboxMessageGet(message.getId(), new VolleyListener<JSONObject>(this) {
            @Override
            public void onResponse(final JSONObject msg) {
                super.onResponse(msg);
                DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                    @Nullable
                    @Override
                    public Object databaseTransaction(@NonNull final Data db) throws SQLException {
                        // The fields are written onto the same InboxMessage the row holds, so the
                        // adapter sees them without a reload; audio length defaults to 0.
                        message.setContent(msg.optString("message"));
                        message.setPlainText(msg.optString("plaintext"));
                        message.setAudioLength(msg.optDouble("audioLength", 0));
                        message.setAttachments(msg.optJSONArray("attachments"));
                        db.getInboxMessages().update(message);

                        return null;
                    }
                });

                // Clearing the id lets a later bind fetch again if still needed, and the change
                // notice rebinds only this row.
                mInboxLoadingSet.remove(message.getId());
                adapter.notifyItemChanged(position);
            }
        });
    }

    /**
     * Rows picked in edit mode: onItemSelected fills it, binding and the delete dialog read it,
     * and cancelEditing clears it.
     */
    private Set<RecyclerViewRow<InboxRowType>> toBeDeleted = new HashSet<>();

    /**
     * Keeps the edit and refresh items in step with connectivity changes.
     */
    private class ConnectionUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean networkOn = PLUtil.isNetworkOn();
            if (mEditMenuItem != null) {
                mEditMenuItem.setVisible(networkOn);
            } else if (networkOn) {
                // Opened offline, the menu never got the items, so it is built again.
                invalidateOptionsMenu();
            }
            if (mRefreshMenuItem != null) {
                mRefreshMenuItem.setVisible(networkOn);
            }
        }
    }
}
