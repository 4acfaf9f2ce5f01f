/*
 * Lets the user choose, for each message category, whether to get push notifications and which
 * SMS, phone and email addresses receive messages, then sends the choice back through Api.
 * LoadPreferencesTask fetches one JSON object and fills the shared address-text map first. It then
 * builds the Category rows, whose address rows look up their labels in that map. PrefsAdapter
 * shows one row per category and splices in the Address rows of at most one expanded method
 * beneath it. Clicks come back through onClick to toggleCategory or toggleAddress, and the Save
 * menu item runs savePreferences, which checks required methods before starting
 * SavePreferencesTask.
 */
package net.dorrilin.common;

import android.app.AlertDialog;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the single click listener for every row view; ViewHolder tags each clickable
 * view with itself so onClick can find the row that view currently shows.
 */
public class UserDeliveryPreferences extends PLActivity implements View.OnClickListener {

    /**
     * These are the view types returned by getItemViewType; onCreateViewHolder inflates the
     * address layout for ADDRESS and the category layout for any other value.
     */
    private static final int CATEGORY = 0;
    private static final int ADDRESS = 1;

    private PrefsAdapter adapter;
    /**
     * Maps a delivery address ID to its display text. It must be filled before any Category is
     * built, because setupAddresses reads labels from it. Entries are only ever added, so a reload
     * keeps IDs from earlier responses.
     */
    private Map<Long, String> addresses = new HashMap<>();
    /**
     * Holds the same Category objects, in the same order, as the category rows of PrefsAdapter.
     * Only currentExpandedCategory has address rows spliced in after it, so a category's index
     * here is also its adapter position when it is the expanded one or when nothing is expanded.
     */
    private List<Category> categories = new ArrayList<>();
    private LoadPreferencesTask loadPreferencesTask;
    private SavePreferencesTask savePreferencesTask;
    /**
     * The only category whose address rows are currently in the adapter, or null; its expanded
     * field names the method being shown.
     */
    private Category currentExpandedCategory;

    /**
     * Child 0 shows the list and child 1 the loading view; child 2 is shown after the
     * android.R.id.empty text has been set to an error message.
     */
    private ViewFlipper viewFlipper;

    /**
     * Writes the IDs of the enabled addresses as a JSON array under key, writing an empty array
     * when none is enabled, and returns whether any was enabled. Example: ID 7 enabled and ID 9
     * disabled give key: [7] and true.
     */
    private boolean addEnabledAddresses(JSONObject obj, List<Address> addresses, String key) throws JSONException {
        JSONArray arr = new JSONArray();
        boolean added = false;
        for (Address address : addresses) {
            if (address.enabled) {
                arr.put(address.deliveryAddressID);
                added = true;
            }
        }
        obj.put(key, arr);
        return added;
    }

    /**
     * A running load is asked to cancel without interrupting its thread; a cancelled AsyncTask
     * skips onPostExecute, so only the newly started task fills the list.
     */
    private void loadPreferences() {
        if (loadPreferencesTask != null && loadPreferencesTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadPreferencesTask.cancel(false);
        }
        loadPreferencesTask = new LoadPreferencesTask();
        PLUtil.executeSerialAsyncTask(loadPreferencesTask);
    }

    @Override
    public void onClick(View v) {
        // The tag is the ViewHolder set in configureTagsAndListeners, and its item is the Row last
        // bound by updateView, so a recycled view acts on the row it now shows.
        ViewHolder holder = (ViewHolder)v.getTag();
        if (holder != null) {
            // Category rows have four method buttons, so the clicked view is passed on to tell
            // them apart; address rows have a single checkable text.
            if (holder.item instanceof Category) {
                Category category = (Category)holder.item;
                toggleCategory(category, v);
            } else if (holder.item instanceof Address) {
                Address address = (Address)holder.item;
                toggleAddress(address);
            }
        }
    }

    /**
     * Starts with an empty adapter and begins the first load; the list fills in when
     * LoadPreferencesTask finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.delivery_preferences);
        setContentView(R.layout.recycler_list);
        viewFlipper = (ViewFlipper)findViewById(R.id.flipper);
        adapter = new PrefsAdapter();
        ListRecyclerView listView = (ListRecyclerView)findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        loadPreferences();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Save is always shown in the action bar; onOptionsItemSelected routes it to
        // savePreferences.
        menu.add(0, R.id.menu_save, 0, R.string.Save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Running tasks are cancelled with interruption, so their onPostExecute does not touch the
     * views or call finish after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadPreferencesTask != null && loadPreferencesTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadPreferencesTask.cancel(true);
        }
        if (savePreferencesTask != null && savePreferencesTask.getStatus() == AsyncTask.Status.RUNNING) {
            savePreferencesTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.menu_save) {
            savePreferences();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds {"preferences": [...]} with one object per category, holding messageCategoryID,
     * pushNotification and the enabled address IDs under sms, phone and email. A required method
     * counts as missing only when the category has addresses for it and none of them is enabled.
     * Any missing method shows one alert and nothing is sent. Example: a category requiring email
     * with two email addresses both off blocks the save, but one requiring email with no email
     * addresses does not. A JSONException is only logged.
     */
    private void savePreferences() {
        JSONObject data = new JSONObject();
        try {
            JSONArray prefs = new JSONArray();
            boolean anyPushEnabled = false;
            boolean requiredMissing = false;
            for (Category category : categories) {
                JSONObject obj = new JSONObject();
                obj.put("messageCategoryID", category.categoryID);
                obj.put("pushNotification", category.push.enabled);
                boolean enabled;
                enabled = addEnabledAddresses(obj, category.sms, "sms");
                if (category.isMethodRequired("sms") && !enabled && !category.sms.isEmpty()) {
                    requiredMissing = true;
                }
                enabled = addEnabledAddresses(obj, category.phone, "phone");
                if (category.isMethodRequired("phone") && !enabled && !category.phone.isEmpty()) {
                    requiredMissing = true;
                }
                enabled = addEnabledAddresses(obj, category.email, "email");
                if (category.isMethodRequired("email") && !enabled && !category.email.isEmpty()) {
                    requiredMissing = true;
                }
                prefs.put(obj);
                if (category.push.enabled) {
                    anyPushEnabled = true;
                }
            }
            data.put("preferences", prefs);
            if (requiredMissing) {
                new AlertDialog.Builder(UserDeliveryPreferences.this).setTitle(R.string.Delivery_Method_Required).setMessage(R.string.delivery_method_missing).setPositiveButton(R.string.ok, null).show();
            } else {
                // The task is kept in a field so onDestroy can cancel it; anyPushEnabled is true
                // when any category has push on.
                savePreferencesTask = new SavePreferencesTask(data, anyPushEnabled);
                PLUtil.executeSerialAsyncTask(savePreferencesTask);
            }
        } catch (JSONException ex) {
            PLLog.error("Error serializing preferences data", ex);
        }
    }

    /**
     * Shown when toggleAddress refuses to turn off the last enabled address of a required method;
     * the message names the method through requiredMethodString.
     */
    private void showRequiredDeliveryMethodAlert(Address method) {
        new AlertDialog.Builder(UserDeliveryPreferences.this).setTitle(R.string.Delivery_Method_Required).setMessage(getString(R.string.You_must_select_at_least_one_placeholder, method.requiredMethodString())).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Flips the address, then undoes the flip if that left a required method with no enabled
     * address, so this path never switches off the last enabled address of a required method.
     * Otherwise it redraws the category row, whose icon depends on what is enabled, and the
     * address row. That row's position is the category's position plus one plus the address's
     * index in the expanded list. Example: a category at position 2 with the address third in its
     * list redraws positions 2 and 5.
     */
    public void toggleAddress(Address address) {
        address.enabled = !address.enabled;
        Category category = address.getCategory();
        if (category != null && category.isMethodRequired(address.method) && !category.anyEnabled(address.method)) {
            address.enabled = true;
            showRequiredDeliveryMethodAlert(address);
        } else {
            if (category != null) {
                int listIndex = categories.indexOf(category);
                List<Address> addresses = category.expandedAddresses();
                int addressListIndex = addresses.indexOf(address);
                adapter.notifyItemChanged(listIndex);
                adapter.notifyItemChanged((listIndex + 1) + addressListIndex);
            }
        }
    }

    /**
     * Maps the tapped button to a method name and lets the adapter expand or collapse that
     * method's address rows.
     */
    public void toggleCategory(Category category, View v) {
        int id = v.getId();
        if (id == R.id.appButton) {
            adapter.toggleCategory(category, "push");
        } else if (id == R.id.phoneButton) {
            adapter.toggleCategory(category, "phone");
        } else if (id == R.id.smsButton) {
            adapter.toggleCategory(category, "sms");
        } else if (id == R.id.emailButton) {
            adapter.toggleCategory(category, "email");
        }
    }

    /**
     * Common base of the adapter rows. type is the view type the adapter reports, and updateView
     * binds the row into a holder and records itself as that holder's item for click handling.
     */
    private abstract class Row {
        public int type;
        public int layoutResID;

        public abstract void updateView(ViewHolder holder);
    }

    /**
     * One message category with its push setting and its SMS, phone and email addresses; expanded
     * names the method whose addresses are shown beneath it, or is empty when the category is
     * collapsed.
     */
    private class Category extends Row {
        public int categoryID;
        public String title;
        public Address push;
        public List<Address> phone = new ArrayList<>();
        public List<Address> sms = new ArrayList<>();
        public List<Address> email = new ArrayList<>();
        public Set<DeliveryAddress.Type> required;
        public String expanded = "";

        /**
         * Reads the category from one element of the preferences array. Names in required for
         * which fromName gives null are dropped. Missing keys fall back to the optX defaults:
         * empty title, ID 0, push off and no addresses.
         */
        public Category(JSONObject obj) {
            type = CATEGORY;
            layoutResID = R.layout.user_delivery_option_category_row;
            title = obj.optString("displayName");
            required = new HashSet<>();
            JSONArray requiredArr = obj.optJSONArray("required");
            if (requiredArr != null) {
                for (int i = 0; i < requiredArr.length(); i++) {
                    String typeName = requiredArr.optString(i);
                    DeliveryAddress.Type deliveryType = DeliveryAddress.Type.fromName(typeName);
                    if (deliveryType != null) {
                        required.add(deliveryType);
                    }
                }
            }

            categoryID = obj.optInt("messageCategoryID");
            // Push has no address list, so it is represented by a single synthetic Address that
            // carries the category's push flag.
            push = new Address();
            push.method = "push";
            push.text = getString(R.string.Receive_Push_Notification);
            push.categoryID = categoryID;
            push.enabled = obj.optBoolean("pushNotification");
            setupAddresses(sms, obj.optJSONArray("sms"), "sms");
            setupAddresses(phone, obj.optJSONArray("phone"), "phone");
            setupAddresses(email, obj.optJSONArray("email"), "email");
        }

        /**
         * Any method name other than the four known ones counts as not enabled.
         */
        public boolean anyEnabled(String method) {
            boolean result;
            switch (method) {
                case "sms": {
                    result = anyEnabled(sms);
                    break;
                }

                case "phone": {
                    result = anyEnabled(phone);
                    break;
                }

                case "email": {
                    result = anyEnabled(email);
                    break;
                }

                case "push": {
                    result = push.enabled;
                    break;
                }

                default: {
                    result = false;
                }
            }
            return result;
        }

        private boolean anyEnabled(List<Address> addresses) {
            boolean result = false;
            for (Address address : addresses) {
                if (address.enabled) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        /**
         * Returns the category's own list for sms, phone or email, and a new one-element list
         * holding the push Address for push. It returns null when expanded is empty or
         * unrecognized. indexOf still finds the push Address, because the one-element list holds
         * the same object.
         */
        public List<Address> expandedAddresses() {
            List<Address> result = null;
            switch (expanded) {
                case "push": {
                    result = PLUtil.newArrayList(push);
                    break;
                }

                case "phone": {
                    result = phone;
                    break;
                }

                case "sms": {
                    result = sms;
                    break;
                }

                case "email": {
                    result = email;
                    break;
                }
            }
            return result;
        }

        /**
         * Picks one of four icons for each address method. Required methods use the _required icon
         * when any address is on and the _unselected_req icon when none is; other methods use
         * _selected or _unselected. Push has only selected and unselected icons, and an unknown
         * method gives 0.
         */
        private int getMethodImage(String method) {
            int imageResID = 0;
            if ("push".equals(method)) {
                imageResID = push.enabled ? R.drawable.deliverymethod_app_selected : R.drawable.deliverymethod_app_unselected;
            } else {
                boolean required = isMethodRequired(method);
                switch (method) {
                    case "sms": {
                        imageResID = required ? (anyEnabled(sms) ? R.drawable.deliverymethod_sms_required : R.drawable.deliverymethod_sms_unselected_req) : (anyEnabled(sms) ? R.drawable.deliverymethod_sms_selected : R.drawable.deliverymethod_sms_unselected);
                        break;
                    }

                    case "phone": {
                        imageResID = required ? (anyEnabled(phone) ? R.drawable.deliverymethod_phone_required : R.drawable.deliverymethod_phone_unselected_req) : (anyEnabled(phone) ? R.drawable.deliverymethod_phone_selected : R.drawable.deliverymethod_phone_unselected);
                        break;
                    }

                    case "email": {
                        imageResID = required ? (anyEnabled(email) ? R.drawable.deliverymethod_email_required : R.drawable.deliverymethod_email_unselected_req) : (anyEnabled(email) ? R.drawable.deliverymethod_email_selected : R.drawable.deliverymethod_email_unselected);
                        break;
                    }
                }
            }
            return imageResID;
        }

        /**
         * Push always counts as available, so updateView never hides its button; an empty address
         * list hides the matching button, and unknown methods give false.
         */
        public boolean hasAddressesForMethod(String method) {
            boolean result = true;
            switch (method) {
                case "sms": {
                    if (sms.isEmpty()) {
                        result = false;
                    }
                    break;
                }

                case "phone": {
                    if (phone.isEmpty()) {
                        result = false;
                    }
                    break;
                }

                case "email": {
                    if (email.isEmpty()) {
                        result = false;
                    }
                    break;
                }

                case "push": {
                    break;
                }

                default: {
                    result = false;
                }
            }
            return result;
        }

        /**
         * Converts the method name to a DeliveryAddress.Type and looks it up in required; a name
         * that fromName does not recognize is never required.
         */
        private boolean isMethodRequired(String method) {
            DeliveryAddress.Type deliveryType = DeliveryAddress.Type.fromName(method);
            return deliveryType != null && required.contains(deliveryType);
        }

        /**
         * Appends one Address for each object element of info, skipping any other element; a null
         * info leaves the list unchanged. text is null when the ID is not in the addresses map, a
         * missing id gives 0, and a missing enabled gives false.
         */
        private void setupAddresses(List<Address> addresses, JSONArray info, String method) {
            if (info != null) {
                for (int i = 0; i < info.length(); i++) {
                    JSONObject addressObj = info.optJSONObject(i);
                    if (addressObj != null) {
                        Address row = new Address();
                        row.deliveryAddressID = addressObj.optLong("id");
                        row.text = UserDeliveryPreferences.this.addresses.get(row.deliveryAddressID);
                        row.categoryID = categoryID;
                        row.method = method;
                        row.enabled = addressObj.optBoolean("enabled");
                        addresses.add(row);
                    }
                }
            }
        }

        /**
         * Every button's icon, background and visibility are set on each bind, because holders are
         * reused between categories and would otherwise keep another category's state. The
         * expanded method's button gets the light grey background.
         */
        @Override
        public void updateView(ViewHolder viewHolder) {
            viewHolder.item = this;
            viewHolder.textView.setText(title);
            viewHolder.appButton.setImageResource(getMethodImage("push"));
            viewHolder.phoneButton.setImageResource(getMethodImage("phone"));
            viewHolder.smsButton.setImageResource(getMethodImage("sms"));
            viewHolder.emailButton.setImageResource(getMethodImage("email"));
            int selectedBackgroundColor = PLUtil.getColor(R.color.LightGrey);
            int normalBackgroundColor = PLUtil.getColor(android.R.color.transparent);
            viewHolder.appButton.setBackgroundColor("push".equals(expanded) ? selectedBackgroundColor : normalBackgroundColor);
            viewHolder.phoneButton.setBackgroundColor("phone".equals(expanded) ? selectedBackgroundColor : normalBackgroundColor);
            viewHolder.smsButton.setBackgroundColor("sms".equals(expanded) ? selectedBackgroundColor : normalBackgroundColor);
            viewHolder.emailButton.setBackgroundColor("email".equals(expanded) ? selectedBackgroundColor : normalBackgroundColor);
            viewHolder.phoneButton.setVisibility(hasAddressesForMethod("phone") ? View.VISIBLE : View.GONE);
            viewHolder.smsButton.setVisibility(hasAddressesForMethod("sms") ? View.VISIBLE : View.GONE);
            viewHolder.emailButton.setVisibility(hasAddressesForMethod("email") ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * One selectable delivery target, or the synthetic push entry; categoryID links it back to its
     * Category.
     */
    private class Address extends Row {
        public boolean enabled;
        public long deliveryAddressID;
        public String text;
        public int categoryID;
        public String method;

        public Address() {
            type = ADDRESS;
            layoutResID = R.layout.new_list_row_checkable_right;
        }

        /**
         * Searches categories linearly by ID and returns null if none matches; with duplicate IDs,
         * the first match wins.
         */
        public Category getCategory() {
            Category category = null;

            for (Category cat : categories) {
                if (cat.categoryID == categoryID) {
                    category = cat;
                    break;
                }
            }
            return category;
        }

        /**
         * Any method other than email yields the phone string.
         */
        public String requiredMethodString() {
            return "email".equals(method) ? getString(R.string.email) : getString(R.string.phone);
        }

        @Override
        public void updateView(ViewHolder viewHolder) {
            viewHolder.item = this;
            viewHolder.checkedTextView.setText(text);
            viewHolder.checkedTextView.setChecked(enabled);
        }
    }

    /**
     * Serves both row layouts. Views missing from the inflated layout stay null, so a category
     * holder has no checkedTextView and an address holder has no buttons.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        CheckedTextView checkedTextView;
        ImageView appButton, phoneButton, smsButton, emailButton;
        TextView textView;
        Row item;

        public ViewHolder(View itemView) {
            super(itemView);
            checkedTextView = (CheckedTextView)itemView.findViewById(android.R.id.text1);
            textView = (TextView)itemView.findViewById(R.id.categoryName);
            appButton = (ImageView)itemView.findViewById(R.id.appButton);
            phoneButton = (ImageView)itemView.findViewById(R.id.phoneButton);
            smsButton = (ImageView)itemView.findViewById(R.id.smsButton);
            emailButton = (ImageView)itemView.findViewById(R.id.emailButton);
        }

        /**
         * Called once per holder from onCreateViewHolder; the null checks skip the views this
         * layout lacks.
         */
        public void configureTagsAndListeners() {
            if (checkedTextView != null) {
                checkedTextView.setTextAppearance(UserDeliveryPreferences.this, R.style.TextAppearance_ParentLink_Detail);
                checkedTextView.setTag(this);
                checkedTextView.setOnClickListener(UserDeliveryPreferences.this);
            }
            if (appButton != null) {
                appButton.setTag(this);
                appButton.setOnClickListener(UserDeliveryPreferences.this);
            }

            if (phoneButton != null) {
                phoneButton.setTag(this);
                phoneButton.setOnClickListener(UserDeliveryPreferences.this);
            }

            if (smsButton != null) {
                smsButton.setTag(this);
                smsButton.setOnClickListener(UserDeliveryPreferences.this);
            }

            if (emailButton != null) {
                emailButton.setTag(this);
                emailButton.setOnClickListener(UserDeliveryPreferences.this);
            }
        }
    }

    private class LoadPreferencesTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Runs on the background thread and blocks it until the request completes; a null
            // result, like a missing preferences array, leads to the error view.
            return Api.UserDeliveryPreferencesGet(new VolleyFuture<JSONObject>()).getOrNull();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject != null) {
                JSONObject addressesObj = jsonObject.optJSONObject("addresses");
                if (addressesObj != null) {
                    Iterator<String> keys = addressesObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Keys of the addresses object are address IDs written as decimal strings.
                        Long addressID = Long.parseLong(key);
                        String address = addressesObj.optString(key);
                        addresses.put(addressID, address);
                    }
                }
                JSONArray prefsArr = jsonObject.optJSONArray("preferences");
                if (prefsArr != null) {
                    List<JSONObject> prefs = new ArrayList<>();
                    for (int i = 0; i < prefsArr.length(); i++) {
                        JSONObject prefObj = prefsArr.optJSONObject(i);
                        // Elements of the array that are not objects are skipped.
                        if (prefObj != null) {
                            prefs.add(prefObj);
                        }
                    }
                    // Replaces all rows with the new categories before the list child is shown.
                    adapter.loadPreferences(prefs);
                    viewFlipper.setDisplayedChild(0);
                } else {
                    TextView emptyTextView = (TextView)findViewById(android.R.id.empty);
                    emptyTextView.setText(R.string.error_occurred);
                    viewFlipper.setDisplayedChild(2);
                }
            } else {
                TextView emptyTextView = (TextView)findViewById(android.R.id.empty);
                emptyTextView.setText(R.string.error_occurred);
                viewFlipper.setDisplayedChild(2);
            }

        }

        /**
         * Runs on the UI thread before the request and shows the loading child.
         */
        @Override
        protected void onPreExecute() {
            viewFlipper.setDisplayedChild(1);
        }
    }

    private class SavePreferencesTask extends AsyncTask<Void, Void, Boolean> {
        private JSONObject data;
        private boolean anyPushEnabled;

        public SavePreferencesTask(JSONObject data, boolean anyPushEnabled) {
            this.data = data;
            this.anyPushEnabled = anyPushEnabled;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The save counts as successful only when the request produced a non-null result.
            return Api.UserDeliveryPreferencesUpdate(data, new VolleyFuture<String>()).getFuture().getOrNull() != null;
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            viewFlipper.setDisplayedChild(0);
            // The activity closes once the server took the update; after a failure it stays open
            // with the user's changes, so that they can save again.
            if (saved) {
                finish();
            } else {
                Toast.makeText(UserDeliveryPreferences.this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // The loading child is shown only when its loadingText view is found; otherwise the
            // current child stays visible during the save.
            TextView loadingTextView = (TextView)viewFlipper.findViewById(R.id.loadingText);
            if (loadingTextView != null) {
                loadingTextView.setText(R.string.Saving_in_progress);
                viewFlipper.setDisplayedChild(1);
            }
        }
    }

    /**
     * rows holds every Category in order, with the expanded category's Address rows inserted
     * directly after it.
     */
    private class PrefsAdapter extends RecyclerView.Adapter<ViewHolder> {
        private List<Row> rows = new ArrayList<>();

        public PrefsAdapter() {
            setHasStableIds(false);
        }

        /**
         * Removes the expanded rows by deleting the element just after the category once for each
         * address. It then redraws the category so its button loses the highlight, and reports the
         * removed range. Example: a category at position 1 with 3 addresses removes positions 2, 3
         * and 4 and notifies range (2, 3). The address list is read before expanded is cleared,
         * since expandedAddresses depends on that field.
         */
        public void collapseSelectedCategory() {
            if (currentExpandedCategory != null) {
                List<Address> addresses = currentExpandedCategory.expandedAddresses();
                int categoryIndex = categories.indexOf(currentExpandedCategory);
                for (int i = 0; i < addresses.size(); i++) {
                    rows.remove(categoryIndex + 1);
                }
                currentExpandedCategory.expanded = "";
                currentExpandedCategory = null;
                notifyItemChanged(categoryIndex);
                notifyItemRangeRemoved(categoryIndex + 1, addresses.size());
            }
        }


        /**
         * Any open category is collapsed first so that this category's index in categories equals
         * its adapter position. Its address rows are then inserted right after it. Example:
         * expanding email with 2 addresses on the category at position 0 inserts positions 1 and
         * 2.
         */
        public void expandCategory(Category category, String method) {
            if (currentExpandedCategory != null) {
                collapseSelectedCategory();
            }
            category.expanded = method;
            currentExpandedCategory = category;
            List<Address> addresses = category.expandedAddresses();
            int categoryIndex = categories.indexOf(category);
            rows.addAll(categoryIndex + 1, addresses);
            notifyItemChanged(categoryIndex);
            notifyItemRangeInserted(categoryIndex + 1, addresses.size());
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type;
        }

        /**
         * Clears rows and categories before rebuilding so a reload does not duplicate categories;
         * the removal and insertion notices keep RecyclerView in step with rows.
         */
        private void loadPreferences(List<JSONObject> prefs) {
            if (!rows.isEmpty()) {
                int len = rows.size();
                rows.clear();
                notifyItemRangeRemoved(0, len);
            }

            categories.clear();

            for (JSONObject obj : prefs) {
                Category category = new Category(obj);
                categories.add(category);
                rows.add(category);
            }

            notifyItemRangeInserted(0, rows.size());
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            Row row = rows.get(position);
            row.updateView(viewHolder);
        }

        /**
         * viewType picks the layout. For category rows, the name column gets weight 3 when
         * PLUtil.getScreenSize reports an x of 600 or more, and weight 4 otherwise.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(viewType == ADDRESS ? R.layout.new_list_row_checkable_right : R.layout.user_delivery_option_category_row, viewGroup, false);
            if (viewType != ADDRESS) {
                Point screenSize = PLUtil.getScreenSize();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.findViewById(R.id.categoryName).getLayoutParams();
                if (screenSize.x >= 600) {
                    layoutParams.weight = 3.0f;
                } else {
                    layoutParams.weight = 4.0f;
                }
                view.findViewById(R.id.categoryName).setLayoutParams(layoutParams);
            }
            ViewHolder vh = new ViewHolder(view);
            vh.configureTagsAndListeners();
            return vh;
        }

        /**
         * Tapping the method button already expanded on this category collapses it; any other tap
         * expands that method and replaces whatever was open.
         */
        public void toggleCategory(Category category, String method) {
            if (category == currentExpandedCategory && category.expanded.equals(method)) {
                collapseSelectedCategory();
            } else {
                expandCategory(category, method);
            }
        }
    }
}
