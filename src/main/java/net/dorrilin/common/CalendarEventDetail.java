/*
 * Shows one calendar event as a list of typed rows in a RecyclerView, after loading it by ID from
 * the local database through DatabaseUtil's async block. When the load completes, setupEvent
 * builds the rows. Colored heading rows come first for title, time, location and
 * calendar/organization, followed by description, actions, notes, accounts and documents. Each row
 * has a type, text and an optional tag (a click listener, an account ID or a JSON document), and
 * onItemSelected reads that tag to decide what a tap does. The row type's ordinal is the adapter's
 * view type, which picks the layout and styling of each holder.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventDetail extends PLRecyclerViewActivity
{
    /**
     * Request code for the notes screen; onActivityResult only takes the returned event when it
     * matches.
     */
    private static final int NOTES_RESULT_CODE = 11;

    /**
     * Null until the async load succeeds; setupEvent, the row click handlers and getNotesText all
     * dereference it, so rows exist only after it is set.
     */
    private CalendarEvent event;
    /**
     * Read from the "eventID" extra; used both as the database key and as the entry in the saved
     * my-events ID set.
     */
    private String eventID;
    private EventDetailAdapter mAdapter;
    /**
     * Kept from setupEvent so the add-to-calendar click launches the same intent that was checked
     * for a handling activity.
     */
    private Intent addToDeviceCalendarIntent;

    @Override
    protected String getAnalyticsViewTitle()
    {
        return "Event Details";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.Event_Details));

        eventID = getIntent().getStringExtra("eventID");

        mAdapter = new EventDetailAdapter();
        setAdapter(mAdapter);

        // The loading state stays on until setupEvent finishes; on a failed load showError is
        // called instead.
        showLoading(true);

        // The query runs inside DatabaseUtil's async block and the callback receives its result,
        // which is null when no event has this ID.
        DatabaseUtil.executeAsyncBlock(this, new DatabaseUtil.DatabaseBlock<CalendarEvent>()
        {
            @Nullable
            @Override
            public CalendarEvent databaseTransaction(@NonNull Data db) throws SQLException
            {
                return db.getEvents().queryForId(eventID);
            }
        }, new DatabaseUtil.DatabaseCallback<CalendarEvent>()
        {
            @Override
            public void transactionComplete(@Nullable CalendarEvent result)
            {
                // On a null result the error is shown, event stays null and no rows are ever set.
                if (result == null)
                    showError("Error loading event.");
                else
                {
                    event = result;
                    setupEvent();
                }
            }
        });
    }

    private void setupEvent()
    {
        final List<EventDetailRow> rows = new ArrayList<>();

        event.getRrule();

        int color = event.getCalendar().getColor();

        // A calendar color of 0 falls back to light gray; onBindViewHolder only paints non-zero
        // colors, so 0 would leave the white heading text on the layout's own background.
        if (color == 0)
            color = PLUtil.getColor(R.color.pl_light_gray);

        final String summary = event.getSummary();

        rows.add(new EventDetailRow(EventDetailRowType.HEADING_TITLE, summary, color, 0));

        final DateTime eventStart = event.getStart();
        final DateTime eventEnd = event.getEnd();

        final boolean allDay = event.isAllDay();
        // All-day events are formatted in UTC, timed events in the login organization's time zone.
        final DateTimeZone tz;

        if (allDay)
            tz = DateTimeZone.UTC;
        else
            tz = PLUtil.getLoginOrgTimezone();

        String time = "";
        // One minute is taken off the end so an end at exactly midnight counts as the previous
        // day: an all-day event from Monday 00:00 to Tuesday 00:00 compares Monday with Monday
        // 23:59 and shows as one day.
        if (DateUtil.isSameDate(eventStart, eventEnd.minusMinutes(1), tz))
        {
            if (allDay)
                time += DateUtil.formatDateTime(eventStart, "EEEE, MMMM d, yyyy", tz) + " (All Day)";
            else
            {
                time += DateUtil.formatDateTime(eventStart, "EEEE, MMMM d, yyyy", tz);
                // A timed one-day event gives two lines, e.g. "Monday, May 5, 2025" and "From 9:00
                // AM to 10:30 AM".
                time += "\nFrom " + DateUtil.formatDateTime(eventStart, "h:mm a", tz) + " to " + DateUtil.formatDateTime(eventEnd, "h:mm a", tz);
            }
        }
        else
        {
            if (allDay)
            {
                final DateTimeFormatter formatter = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy").withZone(tz);
                // The end minus one minute gives the last included day: all-day from Monday 00:00
                // to Wednesday 00:00 shows "Monday ... to" over "Tuesday ... (All Day)".
                time = DateUtil.formatDateTime(eventStart, formatter) + " to\n" +
                       DateUtil.formatDateTime(eventEnd.minusMinutes(1), formatter) + " (All Day)";
            }
            else
            {
                // Timed events spanning days show start and end each with full date and time, one
                // per line.
                final DateTimeFormatter formatter = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a").withZone(tz);
                time += DateUtil.formatDateTime(eventStart, formatter);
                time += "\n" + DateUtil.formatDateTime(eventEnd, formatter);
            }
        }

        // Every heading row gets the calendar color as background, which is why only these rows
        // pass a color.
        rows.add(new EventDetailRow(EventDetailRowType.HEADING_TEXT, time, color, 0));

        final String location = event.getLocation();

        if (PLUtil.validateString(location))
            rows.add(new EventDetailRow(EventDetailRowType.HEADING_TEXT, location, color, 0));

        final String calendarName = event.getCalendar().getName();
        final String orgName;

        if (event.getCalendar().getOrganization() != null)
            orgName = event.getCalendar().getOrganization().getName();
        else
            orgName = "";

        String calOrgLabel = "";

        // A calendar named "calendar" in any case is left out. Name "Athletics" with org "North
        // High" gives "Athletics\nNorth High"; name "Calendar" gives just "North High".
        if (PLUtil.validateString(calendarName) && !"calendar".equalsIgnoreCase(calendarName))
            calOrgLabel = calendarName;

        // The newline is added only when a calendar name is already in the label.
        if (PLUtil.validateString(orgName))
            calOrgLabel += (calOrgLabel.isEmpty() ? "" : "\n") + orgName;

        if (PLUtil.validateString(calOrgLabel))
            rows.add(new EventDetailRow(EventDetailRowType.HEADING_TEXT, calOrgLabel, color, 0));

        String description = event.getDescription();

        if (PLUtil.validateString(description))
        {
            rows.add(new EventDetailRow(EventDetailRowType.HEADER, getString(R.string.Description)));
            rows.add(new EventDetailRow(EventDetailRowType.DESCRIPTION, description.trim()));
        }

        // This header is never left empty, because the notes row below is always added after it.
        rows.add(new EventDetailRow(EventDetailRowType.HEADER, getString(R.string.Actions)));

        // The my-events row appears only when the setting is on (default off); its star shows
        // whether this event's ID is already in the saved set.
        if (SettingsManager.getBoolean(SettingsManager.Setting.MyEventsEnabled, false))
        {
            final Set<String> myEventIDs = CalendarEvent.getMyEvents();
            final boolean added = myEventIDs.contains(eventID);

            rows.add(new EventDetailRow(EventDetailRowType.MY_EVENTS, getString(R.string.Add_to_my_events), 0,
                                        added ? R.drawable.star_highlighted : R.drawable.star));
        }

        final Intent addIntent = event.getAddToDeviceIntent();
        // The add-to-calendar row is offered only if some installed activity resolves the intent,
        // since startActivity throws ActivityNotFoundException when none does.
        final List<ResolveInfo> results = getPackageManager().queryIntentActivities(addIntent, 0);

        if (!results.isEmpty())
        {
            addToDeviceCalendarIntent = addIntent;

            PLLog.error("intent: " + addIntent);

            final EventDetailRow row = new EventDetailRow(EventDetailRowType.ACTION, getString(R.string.Add_to_device_calendar));

            // Every ACTION row gets its click listener as the tag; onItemSelected casts the tag
            // back and calls it.
            row.setTag(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PLUtil.analyticsTrackEvent(CalendarEventDetail.this, "Add to device calendar", event.getSummary());
                    Intent intent = addToDeviceCalendarIntent;
                    startActivity(intent);
                }
            });

            rows.add(row);
        }

        String survey = event.getCalendar().getSurveyUrl();

        if (PLUtil.validateString(survey))
        {
            final EventDetailRow row = new EventDetailRow(EventDetailRowType.ACTION, getString(R.string.Evaluate_this_event));

            row.setTag(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PLUtil.analyticsTrackEvent(CalendarEventDetail.this, "Evaluate", event.getSummary());
                    try
                    {
                        // The summary is URL-encoded as UTF-8 and appended as the rn parameter,
                        // e.g. "Fall Fair" becomes "&rn=Fall+Fair"; the catch shows a short error
                        // toast instead of opening the page.
                        PLUtil.visitWebsite(event.getCalendar().getSurveyUrl() + "&rn=" + URLEncoder.encode(event.getSummary(), "utf8"), CalendarEventDetail.this);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        Toast.makeText(CalendarEventDetail.this,  getString(R.string.error_occurred_short), Toast.LENGTH_SHORT).show();
                        PLLog.printStackTrace(e);
                    }
                }
            });

            rows.add(row);
        }

        String eventUrl = event.getEventUrl();

        if (PLUtil.validateString(eventUrl))
        {
            final EventDetailRow row = new EventDetailRow(EventDetailRowType.ACTION, getString(R.string.visit_event_url));

            row.setTag(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Intent i = new Intent(CalendarEventDetail.this, CustomLink.class);
                    i.putExtra("url", event.getEventUrl());
                    i.putExtra("title", event.getSummary());
                    startActivity(i);
                }
            });

            rows.add(row);
        }

        // The notes row is always present; setNotesText later finds it by type and replaces its
        // text.
        rows.add(new EventDetailRow(EventDetailRowType.NOTES, getNotesText()));

        // Accounts come as a JSON array string. Elements that are not objects are skipped, and
        // each object gives "name" as row text and "accountID" as tag (optInt yields 0 if
        // missing). Malformed JSON is logged and the whole section is left out.
        final String jAccounts = event.getAccounts();

        if (PLUtil.validateString(jAccounts))
        {
            try
            {
                final JSONArray accounts = new JSONArray(jAccounts);

                if (accounts.length() != 0)
                {
                    // The section header can be relabeled through a setting, defaulting to the
                    // Accounts string.
                    final CharSequence header = SettingsManager.getString(SettingsManager.Setting.CalendarEventLabelsAccounts, getString(R.string.Accounts));
                    rows.add(new EventDetailRow(EventDetailRowType.HEADER, header));

                    for (int i = 0; i < accounts.length(); i++)
                    {
                        final JSONObject account = accounts.optJSONObject(i);

                        if (account != null)
                        {
                            final EventDetailRow row = new EventDetailRow(EventDetailRowType.ACCOUNT, account.optString("name"));
                            row.setTag(account.optInt("accountID"));
                            rows.add(row);
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                PLLog.printStackTrace(e);
            }
        }

        // Documents follow the same pattern, but the whole JSON object is kept as the tag so a tap
        // can read both its "url" and "name".
        final String jDocuments = event.getDocuments();

        if (PLUtil.validateString(jDocuments))
        {
            try
            {
                final JSONArray accounts = new JSONArray(jDocuments);

                if (accounts.length() != 0)
                {
                    final CharSequence header = SettingsManager.getString(SettingsManager.Setting.CalendarEventLabelsDocuments, getString(R.string.Documents));
                    rows.add(new EventDetailRow(EventDetailRowType.HEADER, header));

                    for (int i = 0; i < accounts.length(); i++)
                    {
                        final JSONObject document = accounts.optJSONObject(i);

                        if (document != null)
                        {
                            final EventDetailRow row = new EventDetailRow(EventDetailRowType.DOCUMENT, document.optString("name"));
                            row.setTag(document);
                            rows.add(row);
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                PLLog.printStackTrace(e);
            }
        }

        // All rows are handed to the adapter in one call, and only then is the loading state
        // cleared.
        mAdapter.setRows(rows);

        showLoading(false);
    }

    /**
     * Dispatches a tap by row type, relying on the tag setupEvent stored for that type; header and
     * heading rows do nothing.
     */
    @Override
    public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemID)
    {
        final EventDetailRow row = mAdapter.getRow(index);
        final View v = viewHolder.itemView;

        switch (row.rowType)
        {
            case ACCOUNT:
            {
                final CharSequence accountName = row.text;
                // The tag was boxed from optInt, so this unboxing cast matches what setupEvent
                // stored for ACCOUNT rows.
                final int accountID = (Integer)row.tag;
                PLUtil.analyticsTrackEvent(this, "View account", accountName.toString());
                final Intent i = new Intent(this, AccountInfo.class);
                i.putExtra("accountID", accountID);
                i.putExtra("inDirectory", true);
                startActivity(i);
                break;
            }
            case DOCUMENT:
            {
                final JSONObject document = (JSONObject)row.tag;
                PLUtil.analyticsTrackEvent(this, "View document", document.optString("name"));
                final Intent i = new Intent(this, CustomLink.class);
                i.putExtra("url", document.optString("url"));
                i.putExtra("title", document.optString("name"));
                startActivity(i);
                break;
            }
            case ACTION:
                final View.OnClickListener listener = (View.OnClickListener)row.tag;
                listener.onClick(v);
                break;
            case NOTES:
            {
                final Intent intent = new Intent(this, CalendarEventNotes.class);
                // The whole event goes to the notes screen serialized, and that screen returns an
                // edited copy.
                intent.putExtra("event", event);
                startActivityForResult(intent, NOTES_RESULT_CODE);
                break;
            }
            case MY_EVENTS:
            {
                final Set<String> myEventIDs = CalendarEvent.getMyEvents();
                // added is the state after the toggle: true when the ID was not yet in the set.
                final boolean added = !myEventIDs.contains(eventID);

                if (added)
                {
                    PLUtil.analyticsTrackEvent(this,"Add to my events", event.getSummary());
                    myEventIDs.add(eventID);
                }
                else
                {
                    PLUtil.analyticsTrackEvent(this,"Remove from my events", event.getSummary());
                    myEventIDs.remove(eventID);
                }

                // The changed set is saved back and broadcast so other screens can refresh; only
                // this row is rebound with the new star.
                CalendarEvent.setMyEvents(myEventIDs);

                PLUtil.sendBroadcast("BROADCAST_MY_EVENTS_CHANGED");

                row.drawableRes = added ? R.drawable.star_highlighted : R.drawable.star;
                mAdapter.notifyItemChanged(index);
                break;
            }
            case HEADER:
            case DESCRIPTION:
            case HEADING_TEXT:
            case HEADING_TITLE:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Replaces event with the copy returned by the notes screen so later taps and the notes
        // row use the edited notes.
        if (resultCode == RESULT_OK && requestCode == NOTES_RESULT_CODE)
        {
            event = (CalendarEvent)data.getSerializableExtra("event");
            mAdapter.setNotesText(getNotesText());
        }
    }

    /**
     * Newlines become spaces and notes over 50 characters are cut to 50 plus "...", so a
     * 60-character note shows its first 50 under a "My notes" label; empty notes show the "Add
     * notes" prompt instead.
     */
    public CharSequence getNotesText()
    {
        String notes = event.getNotes();

        final CharSequence sequence;

        if (PLUtil.validateString(notes))
        {
            notes = notes.replaceAll("\n", " ");

            final int numChars = 50;
            if (notes.length() > numChars)
                notes = notes.substring(0, numChars) + "...";

            sequence = PLUtil.apply2LineStyle(getString(R.string.My_notes), notes);
        }
        else
            sequence = getString(R.string.Add_notes);

        return sequence;
    }

    private class EventDetailAdapter extends PLRecyclerViewAdapter<EventDetailRow, EventDetailViewHolder>
    {
        /**
         * Updates only the first NOTES row and rebinds it; does nothing if no such row exists.
         */
        public void setNotesText(CharSequence text)
        {
            for (int i = 0; i < rows.size(); i++)
            {
                final EventDetailRow row = rows.get(i);
                if (row.rowType == EventDetailRowType.NOTES)
                {
                    row.text = text;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        @Override
        public void onBindViewHolder(EventDetailViewHolder holder, int position)
        {
            final EventDetailRow row = getRow(position);

            // Only MY_EVENTS holders have a separate image view; for every other type the text
            // view is the row's root view.
            if (row.rowType == EventDetailRowType.MY_EVENTS)
            {
                holder.textView.setText(row.text);
                holder.imageView.setImageResource(row.drawableRes);
            }
            else
                holder.textView.setText(row.text);

            switch (row.rowType)
            {
                case DESCRIPTION:
                    // Web URLs and email addresses in the description become tappable links.
                    Linkify.addLinks(holder.textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                    break;
                case ACCOUNT:
                {
                    break;
                }
                case DOCUMENT:
                    break;
                case ACTION:
                    break;
                case HEADER:
                {
                    break;
                }
                case HEADING_TITLE:
                break;
                case HEADING_TEXT:
                    break;
                case NOTES:
                    break;
                case MY_EVENTS:
                    break;
            }

            // Only heading rows carry a non-zero color. Each row type has its own view type, so a
            // painted holder is only reused for another heading row of the same type.
            if (row.backgroundColor != 0)
                holder.itemView.setBackgroundColor(row.backgroundColor);
        }

        @Override
        public EventDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            final EventDetailViewHolder holder;

            // viewType is the ordinal returned by getItemViewType, mapped back to the row type to
            // choose the layout.
            EventDetailRowType rowType = PLUtil.enumFromOrdinal(viewType, EventDetailRowType.class);

            switch (rowType)
            {
                case ACCOUNT:
                case DOCUMENT:
                case ACTION:
                {
                    holder = new EventDetailViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false), rowType);
                    break;
                }
                case NOTES:
                case DESCRIPTION:
                    holder = new EventDetailViewHolder(inflater.inflate(R.layout.new_list_row_wrap, parent, false), rowType);
                    break;
                case MY_EVENTS:
                    holder = new EventDetailViewHolder(inflater.inflate(R.layout.new_list_row_drawable, parent, false), rowType);
                    break;
                case HEADING_TITLE:
                case HEADING_TEXT:
                    holder = new EventDetailViewHolder(inflater.inflate(R.layout.new_list_row_wrap_compact, parent, false), rowType);
                    break;
                case HEADER:
                {
                    holder = new EventDetailViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), rowType);
                    break;
                }
                default:
                    holder = null;
                    break;
            }

            return holder;
        }

        @Override
        public int getItemViewType(int position)
        {
            return getRow(position).rowType.ordinal();
        }

        @Override
        public boolean isRowEnabled(final int position)
        {
            final EventDetailRowType rowType = getRow(position).rowType;
            // Action, notes, my-events, account and document rows respond to taps, the rows
            // onItemSelected handles.
            return rowType == EventDetailRowType.ACTION || rowType == EventDetailRowType.NOTES || rowType == EventDetailRowType.MY_EVENTS
                   || rowType == EventDetailRowType.ACCOUNT || rowType == EventDetailRowType.DOCUMENT;
        }
    }

    /**
     * Each holder keeps the row type it was created for and finds or casts its views once in the
     * constructor.
     */
    private class EventDetailViewHolder extends PLHeaderItemRecyclerViewHolder<EventDetailRow>
    {
        private final EventDetailRowType rowType;
        private TextView textView;
        private ImageView imageView;

        EventDetailViewHolder(View itemView, EventDetailRowType rowType)
        {
            super(itemView);

            this.rowType = rowType;

            switch (rowType)
            {
                case MY_EVENTS:
                {
                    textView = (TextView)itemView.findViewById(android.R.id.text1);
                    imageView = (ImageView)itemView.findViewById(R.id.image);
                    break;
                }
                default:
                    // For all types except MY_EVENTS the inflated layout's root must itself be a
                    // TextView, or this cast fails.
                    textView = (TextView)itemView;
                    break;
            }

            // 5 dp converted to pixels, used as top and bottom padding for heading rows.
            final int p = PLUtil.dipsToPixels(itemView.getContext(), 5);

            switch (rowType)
            {
                case HEADING_TITLE:
                {
                    // setTextAppearance resets text styling, so the bold typeface and white color
                    // are applied after it.
                    textView.setTextAppearance(itemView.getContext(), R.style.TextAppearance_ParentLink_Large);
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setTextColor(PLUtil.getColor(android.R.color.white));
                    textView.setPadding(textView.getPaddingLeft(), p, textView.getPaddingRight(), p);
                    break;
                }
                case HEADING_TEXT:
                {
                    textView.setTextAppearance(itemView.getContext(), R.style.TextAppearance_ParentLink_Medium);
                    textView.setTextColor(PLUtil.getColor(android.R.color.white));
                    textView.setPadding(textView.getPaddingLeft(), p, textView.getPaddingRight(), p);
                    break;
                }
            }
        }

        @Override
        protected boolean rowIsHeader(@NonNull EventDetailRow row)
        {
            // HEADER, HEADING_TEXT and HEADING_TITLE rows count as headers; all other types do
            // not.
            return row.rowType == EventDetailRowType.HEADER || row.rowType == EventDetailRowType.HEADING_TEXT || row.rowType == EventDetailRowType.HEADING_TITLE;
        }

        @NonNull
        @Override
        protected PLRecyclerViewAdapter<EventDetailRow, ?> getAdapter()
        {
            return mAdapter;
        }
    }

    /**
     * Ordinals serve as adapter view types, so getItemViewType and onCreateViewHolder both depend
     * on this order.
     */
    private enum EventDetailRowType
    {
        ACTION,
        DESCRIPTION,
        HEADER,
        HEADING_TITLE,
        HEADING_TEXT,
        MY_EVENTS,
        ACCOUNT,
        DOCUMENT,
        NOTES
    }

    private class EventDetailRow
    {
        /**
         * Meaning depends on the row type: a click listener for ACTION, an Integer account ID for
         * ACCOUNT, a JSONObject for DOCUMENT, unset otherwise.
         */
        private Object tag;
        private final EventDetailRowType rowType;
        private CharSequence text;
        private @DrawableRes int drawableRes;
        private @ColorInt int backgroundColor;

        EventDetailRow(EventDetailRowType rowType, CharSequence text)
        {
            this(rowType, text, 0, 0);
        }

        EventDetailRow(EventDetailRowType rowType, CharSequence text, @ColorInt int backgroundColor, @DrawableRes int drawableRes)
        {
            this.rowType = rowType;
            this.text = text;
            this.drawableRes = drawableRes;
            this.backgroundColor = backgroundColor;
        }

        public EventDetailRow setTag(Object tag)
        {
            this.tag = tag;
            return this;
        }
    }
}
