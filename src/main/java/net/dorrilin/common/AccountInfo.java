/*
 * Shows one account's profile as a single recycler list of typed rows: a profile header, academic
 * and miscellaneous shortcuts, delivery and directory contact details, social links, websites,
 * classes, events, relatives and a bio. accountLoaded clears the adapter and rebuilds every row
 * from the inherited account object in a fixed section order, then refreshes the list and shows
 * the content. Each row may carry its own click listener, and the list's item-selected callback
 * finds the row by position and runs that listener to start a call, mail, map, browser or another
 * activity. setupHeader fills an org-id map that setupAcademicInfo later reads, so the header must
 * be built first.
 */
package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.model.Relationship;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountInfo extends PLAccountActivity implements OnRecyclerViewItemSelectedListener {

    /**
     * Registered in onCreate and unregistered in onDestroy, so it stays registered between those
     * two callbacks.
     */
    private BroadcastReceiver accountChangedReceiver = new AccountChangedReceiver();

    /**
     * Read from the "inDirectory" intent extra in onCreate, defaulting to false; when true, the
     * Edit menu item is not added.
     */
    private boolean inDirectory = false;

    /**
     * Created in onCreate and holds every row; accountLoaded clears and refills it, so it must
     * exist before accountLoaded runs.
     */
    private AccountInfoAdapter adapter;

    @Override
    public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long id) {
        AccountInfoRow row = adapter.getRow(position);
        if(row.onClickListener != null)
            row.onClickListener.onClick(viewHolder.itemView);
    }

    /**
     * Each constant picks both a layout in onCreateViewHolder and a binding branch in
     * onBindViewHolder; the view type is turned back into a constant by ordinal, so reordering the
     * constants changes which view type maps to which row kind.
     */
    private enum AccountInfoRowType {
        PROFILE,
        HEADER,
        TEXTVIEW_DRAWABLE,
        TEXT_ONELINE,
        TEXT_MULTILINE,
        ACCOUNT;
    }

    /**
     * One list entry: its type and main text, kept as the base row's data, plus an optional icon,
     * image url, click listener and disabled flag; each factory method sets only the fields that
     * its type's binding reads.
     */
    private static class AccountInfoRow extends RecyclerViewRow<AccountInfoRowType> {

        /**
         * Zero means no icon; only textDrawableRow assigns it, and only TEXTVIEW_DRAWABLE rows
         * bind it.
         */
        @DrawableRes
        int drawableRes = 0;
        String imageUrl = null;
        /**
         * Null when the row is not clickable; onItemSelected checks for null before calling it.
         */
        View.OnClickListener onClickListener;
        /**
         * Set only for relative rows that are not viewable, and read only by the ACCOUNT binding
         * to gray out the name.
         */
        boolean disabled = false;

        protected AccountInfoRow(@NonNull AccountInfoRowType type, @Nullable Object data) {
            super(type, data);
        }

        public static AccountInfoRow headerRow(CharSequence header) {
            return new AccountInfoRow(AccountInfoRowType.HEADER, header);
        }

        public static AccountInfoRow onelineRow(CharSequence text) {
            return new AccountInfoRow(AccountInfoRowType.TEXT_ONELINE, text);
        }

        public static AccountInfoRow textDrawableRow(CharSequence text, @DrawableRes int drawableRes) {
            AccountInfoRow row = new AccountInfoRow(AccountInfoRowType.TEXTVIEW_DRAWABLE, text);
            row.drawableRes = drawableRes;
            return row;
        }

        /**
         * The text is the two-line styled name and details block built by setupHeader; the url is
         * loaded into a NetworkImageView that uses a full-size default picture.
         */
        public static AccountInfoRow profileHeaderRow(CharSequence headerText, String imageUrl) {
            AccountInfoRow row = new AccountInfoRow(AccountInfoRowType.PROFILE, headerText);
            row.imageUrl = imageUrl;
            return row;
        }

        public static AccountInfoRow multilineRow(CharSequence address) {
            return new AccountInfoRow(AccountInfoRowType.TEXT_MULTILINE, address);
        }

        /**
         * Used for relatives; the url is either the relationship thumbnail or the local account's
         * profile picture url.
         */
        public static AccountInfoRow accountRow(CharSequence name, String imageUrl) {
            AccountInfoRow row = new AccountInfoRow(AccountInfoRowType.ACCOUNT, name);
            row.imageUrl = imageUrl;
            return row;
        }

        @DrawableRes
        public int getDrawableRes() {
            return drawableRes;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        /**
         * Returns the row itself so creating a row and setting its listener can be chained inside
         * adapter.add, as setupAcademicInfo does.
         */
        public AccountInfoRow setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }

        public void setDisabled(boolean disabled){
        	this.disabled = disabled;
        }
        
        public boolean isDisabled(){
        	return disabled;
        }
    }

    /**
     * Looks up only the views its row type needs and leaves the other view fields null, so binding
     * code must touch only the fields that match the same type.
     */
    private class AccountInfoViewHolder extends PLRecyclerViewHolder {

        final AccountInfoRowType rowType;
        NetworkImageView networkImageView;
        TextView textView;
        TextView header;
        ImageView drawableImageView;

        AccountInfoViewHolder(View itemView, AccountInfoRowType rowType) {
            super(itemView);
            this.rowType = rowType;

            switch (rowType) {
                case PROFILE:
                    // PROFILE and ACCOUNT rows show a fallback drawable both while loading and
                    // when loading fails: a full-size one for the profile row and a small one for
                    // account rows.
                    networkImageView = (NetworkImageView)itemView.findViewById(R.id.profileImage);
                    networkImageView.setDefaultImageResId(R.drawable.account_default_full);
                    networkImageView.setErrorImageResId(R.drawable.account_default_full);
                    textView = (TextView)itemView.findViewById(R.id.headerText);
                    break;
                case HEADER:
                    // The header, one-line and multiline layouts have a TextView as their root, so
                    // the item view itself is cast.
                    header = (TextView)itemView;
                    break;
                case TEXTVIEW_DRAWABLE:
                    drawableImageView = (ImageView) itemView.findViewById(R.id.image);
                    textView = (TextView)itemView.findViewById(android.R.id.text1);
                    break;
                case TEXT_ONELINE:
                    textView = (TextView)itemView;
                    break;
                case TEXT_MULTILINE:
                    textView = (TextView)itemView;
                    break;
                case ACCOUNT:
                    networkImageView = (NetworkImageView)itemView.findViewById(R.id.image);
                    networkImageView.setDefaultImageResId(R.drawable.account_default);
                    networkImageView.setErrorImageResId(R.drawable.account_default);
                    textView = (TextView)itemView.findViewById(android.R.id.text1);
                    break;

            }

        }

        @Override
        public boolean shouldDecorate() {
            boolean isHeader = rowType == AccountInfoRowType.HEADER || rowType == AccountInfoRowType.PROFILE;

            AccountInfoRow nextRow = getNextItem(adapter);

            return !isHeader && nextRow != null && nextRow.type != AccountInfoRowType.HEADER;
        }
    }

    private class AccountInfoAdapter extends PLRecyclerViewAdapter<AccountInfoRow, AccountInfoViewHolder> {

        @Override
        public AccountInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            AccountInfoRowType rowType = PLUtil.enumFromOrdinal(viewType, AccountInfoRowType.class);

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            AccountInfoViewHolder holder = null;

            switch (rowType) {
                case PROFILE:
                    holder = new AccountInfoViewHolder(inflater.inflate(R.layout.list_row_profileheader, parent, false), rowType);
                    break;
                case HEADER:
                    holder = new AccountInfoViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), rowType);
                    break;
                case TEXTVIEW_DRAWABLE:
                    holder = new AccountInfoViewHolder(inflater.inflate(R.layout.new_list_row_drawable, parent, false), rowType);
                    break;
                case TEXT_ONELINE:
                    holder = new AccountInfoViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false), rowType);
                    break;
                case TEXT_MULTILINE:
                    holder = new AccountInfoViewHolder(inflater.inflate(R.layout.new_list_row_wrap, parent, false), rowType);
                    break;
                case ACCOUNT:
                    holder = new AccountInfoViewHolder(inflater.inflate(R.layout.new_list_row_oneline_leftimage, parent, false), rowType);
                    break;
                   
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(AccountInfoViewHolder holder, int position) {
            AccountInfoRow row = getRow(position);

            switch (row.type) {
                case PROFILE:
                    holder.networkImageView.setImageUrl(row.getImageUrl(), NetworkUtil.getSharedImageLoader());
                    holder.textView.setText(row.getAsCharSequence());
                    break;
                case HEADER:
                    holder.header.setText(row.getAsCharSequence());
                    break;
                case TEXTVIEW_DRAWABLE:
                    holder.textView.setText(row.getAsCharSequence());
                    holder.drawableImageView.setImageResource(row.getDrawableRes());
                    break;
                case TEXT_ONELINE:
                    holder.textView.setText(row.getAsCharSequence());
                    break;
                case TEXT_MULTILINE:
                    holder.textView.setText(row.getAsCharSequence());
                    break;
                case ACCOUNT:
                    holder.networkImageView.setImageUrl(row.getImageUrl(), NetworkUtil.getSharedImageLoader());
                    holder.textView.setText(row.getAsCharSequence());
                    if(row.isDisabled())
                    	holder.textView.setTextColor(getResources().getColor(R.color.Gray));
                    break;
               
            }

        }

        @Override
        public boolean isRowEnabled(int position) {
            return getRow(position).type != AccountInfoRowType.HEADER;
        }
    }

    @Override
    protected void accountLoaded() {
        PLLog.debug(this, "** accountLoaded()");

        adapter.clear();

        setupOptionsMenu();

        final List<Map<String, String>> orgList = account.getOrganizations();
        // Starts empty and is filled by setupHeader with org ids as keys; setupAcademicInfo then
        // reads it to label balances when there are several orgs.
        Map<String, Map<String, String>> orgMap = new HashMap<>();


        setupHeader(orgList, orgMap);

        setupAcademicInfo(orgList, orgMap);
        
        // delivery prefs
        if (isMyAccount && !PLUtil.isAdminApp() && PLUtil.checkPermission("editMyDeliveryPreferences")) {
        	// Added only when isMyAccount is set, outside the admin app and with the
        	// editMyDeliveryPreferences permission; the single row opens UserDeliveryPreferences.
        	adapter.add(AccountInfoRow.headerRow(getString(R.string.delivery_preferences)));
        	
        	AccountInfoRow r = AccountInfoRow.onelineRow(getString(R.string.edit_delivery_preferences));
        	r.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editDeliverySettings(v);
				}
			});
        	adapter.add(r);
        }

        // Addresses are sorted into one bucket per type; an address of any other type is not
        // shown.
        List<DeliveryAddress> phone = new ArrayList<>();
        List<DeliveryAddress> sms = new ArrayList<>();
        List<DeliveryAddress> email = new ArrayList<>();
        List<DeliveryAddress> physical = new ArrayList<>();

        for (DeliveryAddress address : account.getDeliveryAddresses()) {
            if(address.getType() == DeliveryAddress.Type.PHONE)
                phone.add(address);
            else if(address.getType() == DeliveryAddress.Type.SMS)
                sms.add(address);
            else if(address.getType() == DeliveryAddress.Type.EMAIL)
                email.add(address);
            else if(address.getType() == DeliveryAddress.Type.ADDRESS)
                physical.add(address);
        }

        // Sorts each bucket in ascending getOrder; Integer.compareTo avoids the overflow that
        // subtracting the orders could cause. Example: orders 3, 1, 2 become 1, 2, 3, and equal
        // orders keep their incoming order because Collections.sort is stable.
        Comparator<DeliveryAddress> sortByOrder = new Comparator<DeliveryAddress>() {

            @Override
            public int compare(DeliveryAddress lhs, DeliveryAddress rhs) {
                return Integer.valueOf(lhs.getOrder()).compareTo(rhs.getOrder());
            }
        };

        Collections.sort(phone, sortByOrder);
        Collections.sort(sms, sortByOrder);
        Collections.sort(email, sortByOrder);
        Collections.sort(physical, sortByOrder);

        // Each call adds a header and rows only for a non-empty list, so empty types leave
        // nothing; sections appear in phone, SMS, email, street order.
        populateDeliveryAddressSection(R.string.Phone_Numbers, phone);
        populateDeliveryAddressSection(R.string.TextSMS_Numbers, sms);
        populateDeliveryAddressSection(R.string.Email_Addresses, email);
        populateDeliveryAddressSection(R.string.Street_and_Mailing_Addresses, physical);

        // Declared final so the click listeners below can capture them.
        final String directoryPhone = account.getDirectoryPhone();
        final String directoryEmail = account.getDirectoryEmail();

        // if none of the delivery sections were populated and there's no directory info, show "no contact info"
        if(phone.isEmpty() && sms.isEmpty() && email.isEmpty() && physical.isEmpty() && !PLUtil.validateString(directoryPhone) && !PLUtil.validateString(directoryEmail)) {
            // This fallback appears only when all four buckets are empty and neither the directory
            // phone nor the directory email passes validateString.
            adapter.add(AccountInfoRow.headerRow(getString(R.string.Contact_Information)));
            adapter.add(AccountInfoRow.onelineRow(getString(R.string.No_contact_information)));
        }

        if (PLUtil.validateString(directoryPhone) || PLUtil.validateString(directoryEmail)) {
            // One header covers both entries; the phone row dials on tap and the email row opens
            // mail on tap.
            adapter.add(AccountInfoRow.headerRow(getString(R.string.Directory_Information)));

            if (PLUtil.validateString(directoryPhone)) {
                AccountInfoRow row = AccountInfoRow.multilineRow(directoryPhone);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PLUtil.callPhone(directoryPhone, AccountInfo.this);
                    }
                });
                adapter.add(row);
            }
            if (PLUtil.validateString(directoryEmail)) {
                AccountInfoRow row = AccountInfoRow.multilineRow(directoryEmail);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PLUtil.sendEmail(directoryEmail, AccountInfo.this);
                    }
                });
                adapter.add(row);
            }
        }

        // social media
        final JSONObject directoryTwitter = account.getDirectoryTwitter();
        final JSONObject directoryLinkedIn = account.getDirectoryLinkedIn();
        // The header appears if either object is non-null. The handle is shown as a second line,
        // and a missing handle or url becomes an empty string through the optString defaults.
        if (directoryTwitter != null || directoryLinkedIn != null) {
            adapter.add(AccountInfoRow.headerRow(getString(R.string.Social_Media)));

            if (directoryTwitter != null) {
                AccountInfoRow row = AccountInfoRow.multilineRow(PLUtil.apply2LineStyle("Twitter", directoryTwitter.optString("handle", "")));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PLUtil.visitWebsite(directoryTwitter.optString("url", ""), AccountInfo.this);
                    }
                });
                adapter.add(row);

            }

            if (directoryLinkedIn != null) {
                AccountInfoRow row = AccountInfoRow.multilineRow("LinkedIn");
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PLUtil.visitWebsite(directoryLinkedIn.optString("url", ""), AccountInfo.this);
                    }
                });
                adapter.add(row);
            }
        }

        if (PLUtil.validateString(account.getDirectoryUrls())) {
            // A parse result of null or an empty array adds nothing, not even the header; each
            // entry shows its name and is clickable only when its url validates.
            JSONArray urls = PLUtil.parseJsonArray(account.getDirectoryUrls());
            if (urls != null && urls.length() != 0) {
                // websites
                adapter.add(AccountInfoRow.headerRow(getString(R.string.Websites)));
                for (int i = 0; i < urls.length(); i++) {
                    final JSONObject url = urls.optJSONObject(i);
                    AccountInfoRow row = AccountInfoRow.multilineRow(url.optString("name"));
                    if (PLUtil.validateString(url.optString("url"))) {
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PLUtil.visitWebsite(url.optString("url"), AccountInfo.this);
                            }
                        });
                    }
                    adapter.add(row);
                }
            }
        }

        if (PLUtil.validateString(account.getSections())) {
            // Follows the same pattern as the websites: no header for a null or empty array, and a
            // listener only for entries with a valid url.
            JSONArray sections = PLUtil.parseJsonArray(account.getSections());
            if (sections != null && sections.length() != 0) {
                // courses
                adapter.add(AccountInfoRow.headerRow(getString(R.string.classes)));
                for (int i = 0; i < sections.length(); i++) {
                    final JSONObject section = sections.optJSONObject(i);
                    AccountInfoRow row = AccountInfoRow.multilineRow(section.optString("name"));
                    if (PLUtil.validateString(section.optString("url"))) {
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PLUtil.visitWebsite(section.optString("url"), AccountInfo.this);
                            }
                        });
                    }
                    adapter.add(row);
                }
            }
        }

        if (PLUtil.validateString(account.getCalendarEvents())) {
            JSONArray events = PLUtil.parseJsonArray(account.getCalendarEvents());
            // Start times are shown in the login org's time zone with the full weekday and month
            // names, the day, the year and a 12-hour clock with an AM/PM marker.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a").withZone(PLUtil.getLoginOrgTimezone());

            // The header is added whenever the raw string validates, even if parsing returns null
            // or every entry is null, in which case the header stands alone.
            adapter.add(AccountInfoRow.headerRow(getString(R.string.Events)));
            if (events != null) {
                for (int i = 0; i < events.length(); i++) {
                    final JSONObject event = events.optJSONObject(i);
                    if (event != null) {
                        // Each non-null event shows its summary above its formatted start time; a
                        // tap goes through openEventDetails.
                        String time = DateUtil.formatDateTime(DateUtil.parseDateTime(event.optString("startDateTime")), formatter);
                        AccountInfoRow row = AccountInfoRow.multilineRow(PLUtil.apply2LineStyle(event.optString("summary"), time));
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openEventDetails(event);
                            }
                        });
                        adapter.add(row);
                    }
                }
            }
        }

        // Relationships are grouped by type, keeping each group's incoming order.
        List<Relationship> family = PLUtil.newArrayList(account.getRelationships());
        if (!family.isEmpty()) {
            Map<Relationship.Type, List<Relationship>> familyDict = new HashMap<>();
            for (Relationship relationship : family) {
                if (!familyDict.containsKey(relationship.getType())) {
                    familyDict.put(relationship.getType(), new ArrayList<Relationship>());
                }
                familyDict.get(relationship.getType()).add(relationship);
            }

            // Groups come from a HashMap, whose key order is not defined, so the order of the
            // per-type sections is not fixed.
            for (Relationship.Type type : familyDict.keySet()) {
                adapter.add(AccountInfoRow.headerRow(type.toString()));

                for (final Relationship r : familyDict.get(type)) {
                    final int relativeAccountID = r.getRelativeAccountID();
                    String imgUrl = r.getThumbnail();
                    // The relationship thumbnail is the default picture; if the relative's account
                    // is in the local database and has a valid profile url or a locally saved
                    // picture, its profile url replaces the thumbnail.
                    Account relationAccount = DatabaseUtil.queryForId(Account.class, relativeAccountID);
                    if (relationAccount != null && (PLUtil.validateString(relationAccount.getProfilePicUrl()) || relationAccount.isProfilePictureLocallySaved()))
                        imgUrl = relationAccount.getProfilePicUrl();

                    AccountInfoRow row = AccountInfoRow.accountRow(r.getRelativeName(), imgUrl);
                    // A viewable relative opens another AccountInfo for its account id; any other
                    // relative gets no listener and is marked disabled, so binding grays it.
                    if (r.isViewable())
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(AccountInfo.this, AccountInfo.class);
                                i.putExtra("accountID", relativeAccountID);
                                startActivity(i);
                            }
                        });
                    else
                    	row.setDisabled(true);
                    
                    adapter.add(row);
                }
            }
        }

        if (PLUtil.validateString(account.getBio())) {
            // The bio is one wrapping row with no listener.
            adapter.add(AccountInfoRow.headerRow(getString(R.string.bio)));
            adapter.add(AccountInfoRow.multilineRow(account.getBio()));
        }

        // Rows were added straight to the adapter, so one full refresh is needed here before the
        // content is shown.
        adapter.notifyDataSetChanged();
        showContentChild();
    }

    public void changePassword(View v) {
        // Shows the dialog through the support fragment manager under the tag "Change Password".
        ChangePasswordDialogFragment passwordDialog = new ChangePasswordDialogFragment();
        passwordDialog.show(getSupportFragmentManager(), "Change Password");
    }
    
    public void editDeliverySettings(View v) {
        // Opens the delivery preferences screen with no extras; the delivery preferences row calls
        // this.
        Intent i = new Intent(AccountInfo.this, UserDeliveryPreferences.class);
        startActivity(i);
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Account Info";
    }

    public void launchAttendance(View v) {
        // getAccountIntent is inherited; the attendance screen gets only the extras it adds.
        startActivity(getAccountIntent(AccountAttendance.class));
    }

    public void launchClasses(View v) {
        // Classes and Grades open the same AccountClasses screen; the showStandards extra, false
        // here and true in launchGrades, tells them apart.
        Intent i = getAccountIntent(AccountClasses.class);
        i.putExtra("showStandards", false);
        startActivity(i);
    }

    public void launchGrades(View v) {
        Intent i = getAccountIntent(AccountClasses.class);
        i.putExtra("showStandards", true);
        startActivity(i);
    }

    public void launchMissingAssignments(View v) {
        // Missing and upcoming both open AccountAssignments and differ only in setting "missing"
        // or "upcoming" to true.
        Intent intent = getAccountIntent(AccountAssignments.class);
        intent.putExtra("missing", true);
        startActivity(intent);
    }

    public void launchUpcomingAssignments(View v) {
        Intent intent = getAccountIntent(AccountAssignments.class);
        intent.putExtra("upcoming", true);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The adapter is attached before any account data exists, and rows arrive later in
        // accountLoaded. Dividers are enabled and shaped per row by shouldDecorate, and this
        // activity handles item taps through onItemSelected.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_info);
        setTitle(R.string.Account_Info);
        ListRecyclerView listView = (ListRecyclerView) findViewById(android.R.id.list);

        adapter = new AccountInfoAdapter();
        listView.setAdapter(adapter);
        listView.setAddDividers(true);
        listView.setOnItemSelectedListener(this);

        // Registered with the "BROADCAST_ACCOUNT_CHANGED" action and paired with the unregister
        // call in onDestroy.
        PLUtil.registerReceiver(accountChangedReceiver, "BROADCAST_ACCOUNT_CHANGED");
        inDirectory = getIntent().getBooleanExtra("inDirectory", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Edit is offered only outside the directory, and returning true lets the menu be
        // displayed.
        super.onCreateOptionsMenu(menu);
        if(!inDirectory) {
            menu.add(0, R.id.menu_edit, 0, R.string.Edit).setIcon(R.drawable.ic_menu_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        setupOptionsMenu();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PLUtil.unregisterReceiver(accountChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        // The Edit item opens AccountEdit for this account; every item still reaches super, and
        // its result is returned.
        if(itemID == R.id.menu_edit) {
            Intent intent = getAccountIntent(AccountEdit.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    protected void openEventDetails(JSONObject event) {
        // Does nothing when the account's calendars do not parse into an object. Otherwise the
        // event's calendarID selects its calendar, both calendar and event are saved to the local
        // database, and the detail screen receives the saved event's id.
        JSONObject calendars = PLUtil.parseJsonObject(account.getCalendars());
        if (calendars != null) {
            PLUtil.analyticsTrackEvent(this, "View event");
            JSONObject jCal = calendars.optJSONObject(event.optString("calendarID"));
            Cal cal = Cal.fromJSON(jCal);
            cal.insertOrUpdate();
            CalendarEvent calEvent = CalendarEvent.fromJSON(event, cal);
            DatabaseUtil.createOrUpdate(calEvent);
            Intent i = new Intent(this, CalendarEventDetail.class);
            i.putExtra("eventID", calEvent.getId());
            startActivity(i);
        }
    }

    /**
     * Adds nothing for an empty list; otherwise it adds a header and one row per address, in list
     * order, whose tap action depends on the address type.
     */
    protected void populateDeliveryAddressSection(@StringRes int headerTextRes, @NonNull List<DeliveryAddress> addresses) {
        if (!addresses.isEmpty()) {
            adapter.add(AccountInfoRow.headerRow(getString(headerTextRes)));

            for(final DeliveryAddress address : addresses) {
                // Street addresses show the full multi-line form but open the map with the
                // single-line form labelled with the account name; the other types show and use
                // getValue.
                AccountInfoRow row = AccountInfoRow.multilineRow(address.getType() == DeliveryAddress.Type.ADDRESS ? address.getFullAddress() : address.getValue());
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch(address.getType()) {
                            case PHONE:
                                PLUtil.callPhone(address.getValue(), AccountInfo.this);
                                break;
                            case SMS:
                                PLUtil.sendSMS(address.getValue(), AccountInfo.this);
                                break;
                            case EMAIL:
                                PLUtil.sendEmail(address.getValue(), AccountInfo.this);
                                break;
                            case ADDRESS:
                                PLUtil.viewAddress(address.getSingleLineAddress(), account.getName(), AccountInfo.this);
                                break;
                        }
                    }
                });
                adapter.add(row);
            }
        }
    }

    /**
     * The academic header is added once if assignments, classes or attendance can be viewed;
     * upcoming and missing rows each need the assignments permission and their own enabled flag.
     */
    protected void setupAcademicInfo(final List<Map<String, String>> orgList, Map<String, Map<String, String>> orgMap) {

        if(account.canViewAssignments() || account.canViewClasses() || account.canViewAttendance())
            adapter.add(AccountInfoRow.headerRow(getString(R.string.Academic_Information)));

        if (account.canViewAssignments()) {
            if(account.upcomingAssignmentsEnabled()) {
                adapter.add(AccountInfoRow.textDrawableRow(getString(R.string.Upcoming_Assignments), R.drawable.account_assignments).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchUpcomingAssignments(v);
                    }
                }));
            }

            if(account.missingAssignmentsEnabled()) {
                adapter.add(AccountInfoRow.textDrawableRow(getString(R.string.Missing_Assignments), R.drawable.account_assignments_missing).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchMissingAssignments(v);
                    }
                }));
            }
        }

        if (account.canViewClasses()) {
            adapter.add(AccountInfoRow.textDrawableRow(getString(R.string.Classes), R.drawable.account_classes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchClasses(v);
                }
            }));
            // optBoolean returns false when the key is missing, so the Grades row needs
            // standardsBasedGrades to be set to true.
            if(account.getInfoDict().optBoolean("standardsBasedGrades")) {
                adapter.add(AccountInfoRow.textDrawableRow(getString(R.string.Grades), R.drawable.account_grades).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchGrades(v);
                    }
                }));
            }
        }

        if (account.canViewAttendance()) {
            adapter.add(AccountInfoRow.textDrawableRow(getString(R.string.Attendance), R.drawable.account_attendance).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchAttendance(v);
                }
            }));
        }

        final List<Map<String, String>> cafeteriaInfo = account.getCafeteriaInfoList();
        final List<Map<String, String>> libraryInfo = account.getLibraryInfoList();
        final ArrayList<Map<String, String>> busRoutes = account.getBusRoutes();

        // One header covers cafeteria, library and bus rows and is added only if at least one of
        // those lists is non-empty.
        if(!cafeteriaInfo.isEmpty() || !libraryInfo.isEmpty() || !busRoutes.isEmpty())
            adapter.add(AccountInfoRow.headerRow(getString(R.string.Misc_Information)));

        if (!cafeteriaInfo.isEmpty()) {
            for (final Map<String, String> cafeteria : cafeteriaInfo) {
                // Example: a balance of "12.50" gives the cafeteria label followed by ": $12.50",
                // while an invalid balance gives the label alone. With more than one org, the org
                // name from orgMap, keyed by the entry's orgID, is added as a second line, so that
                // orgID must be in orgMap.
                String balance = PLUtil.validateString(cafeteria.get("balance")) ? ": $" + cafeteria.get("balance") : "";
                CharSequence text;
                if (orgList.size() > 1) {
                    text = PLUtil.apply2LineStyle(getString(R.string.Cafeteria_Balance) + balance, orgMap.get(cafeteria.get("orgID")).get("name"));
                } else {
                    text = getString(R.string.Cafeteria_Balance) + balance;
                }

                AccountInfoRow row = AccountInfoRow.textDrawableRow(text, R.drawable.account_cafeteria);

                // An "app" key takes priority over the url, even when the url is valid.
                if(cafeteria.containsKey("app")) {
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ExternalApp.launch(cafeteria.get("app"), AccountInfo.this);
                        }
                    });
                }
                else if (PLUtil.validateString(cafeteria.get("url"))) {
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(cafeteria.get("url")));
                            startActivity(i);
                        }
                    });
                }

                adapter.add(row);
            }
        }

        if (!libraryInfo.isEmpty()) {
            for (final Map<String, String> library : libraryInfo) {
                String balance;
                // The suffix is chosen in this order: the dollar balance, then the formatted book
                // count, then nothing. Example: no balance and a bookCount of "4" gives the
                // library label followed by ": " and the number_of_books text for "4".
                if (PLUtil.validateString(library.get("balance"))) {
                    balance = ": $" + library.get("balance");
                } else if (PLUtil.validateString(library.get("bookCount"))) {
                    balance = ": " + getString(R.string.number_of_books, library.get("bookCount"));
                } else {
                    balance = "";
                }

                CharSequence text;
                if (orgList.size() > 1) {
                    text = PLUtil.apply2LineStyle(getString(R.string.Library) + balance, orgMap.get(library.get("orgID")).get("name"));
                } else {
                    text = getString(R.string.Library) + balance;
                }

                AccountInfoRow row = AccountInfoRow.textDrawableRow(text, R.drawable.account_library);

                // The row is clickable when any of url, bookCount or app is present.
                if (PLUtil.validateString(library.get("url")) || PLUtil.validateString(library.get("bookCount")) || library.containsKey("app")) {
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With a bookCount, the in-app Library screen opens with the account
                            // id, orgID parsed as an int (so it must be a numeric string), the
                            // url, any app and the balance; without one, an app is launched, and
                            // otherwise the url is opened in a viewer.
                            if (PLUtil.validateString(library.get("bookCount"))) {
                                Intent i = new Intent(AccountInfo.this, Library.class);
                                i.putExtra("accountID", accountID);
                                i.putExtra("orgID", Integer.parseInt(library.get("orgID")));
                                i.putExtra("url", library.get("url"));

                                if(library.containsKey("app"))
                                    i.putExtra("app", library.get("app"));

                                i.putExtra("balance", library.get("balance"));
                                startActivity(i);
                            } else if(library.containsKey("app")) {
                                ExternalApp.launch(library.get("app"), AccountInfo.this);
                            } else {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(library.get("url")));
                                startActivity(i);
                            }
                        }
                    });
                }
                adapter.add(row);
            }
        }

        if (!busRoutes.isEmpty()) {
            // A single Bus Info row is shown however many routes there are; the whole list is
            // passed on as a JSON array string.
            AccountInfoRow row = AccountInfoRow.textDrawableRow(getString(R.string.Bus_Info), R.drawable.account_bus);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(AccountInfo.this, AccountBusRoutes.class);
                    i.putExtra("busRoutes", new JSONArray(busRoutes).toString());
                    startActivity(i);
                }
            });
            adapter.add(row);
        }
    }

    protected void setupHeader(List<Map<String, String>> orgList, Map<String, Map<String, String>> orgMap) {
        // Joins the org names with ", ": the separator starts empty and becomes ", " after the
        // first org, so orgs A, B, C give "A, B, C". It also fills orgMap by each org's "id",
        // where a repeated id keeps the last org.
        String detailText = "";
        String sep = "";
        for (int i = 0; i < orgList.size(); i++) {
            Map<String, String> org = orgList.get(i);
            orgMap.put(org.get("id"), org);
            detailText += sep;
            detailText += org.get("name");

            if (i == 0) {
                sep = ", ";
            }
        }

        // Title, grade level and student IDs each go on a new line, and only when valid.
        if(PLUtil.validateString(account.getTitle())) {
            detailText += "\n" + account.getTitle();
        }

        if(PLUtil.validateString(account.getGradeLevel())) {
            detailText += "\n" + getString(R.string.Grade_Level, account.getGradeLevel());
        }

        if(PLUtil.validateString(account.getStudentIDs())) {
            detailText += "\n" + getString(R.string.Student_ID, account.getStudentIDs());
        }

        // The name is the first line and the details follow as the second block; this is the
        // list's first row because accountLoaded clears the adapter just before.
        CharSequence headerText = PLUtil.apply2LineStyle(account.getName(), detailText);

        adapter.add(AccountInfoRow.profileHeaderRow(headerText, account.getProfilePicUrl()));
    }

    private void setupOptionsMenu() {

    }

    @Override
    public void viewImage(View v) {
        // Opens the account's profile picture url in the image viewer.
        PLUtil.viewImage(this, account.getProfilePicUrl());
    }
}
