/*
 * Drives a search screen where the user picks an organization (district or school) by typing a
 * name or by turning on a current-location search, then hands off to a login or home screen. Each
 * keystroke restarts a debounced FindSchools task. The location toggle requests fixes from the
 * enabled providers, sets a 10-second timeout and starts one LocationBasedSearch. Both tasks turn
 * JSON results into a ResultsAdapter through createAdapter. Choosing a district with children
 * swaps in a one-line child list and keeps the district list in districtAdapter for the back
 * button. Choosing a row with a virtual host runs goToNextActivity on a background thread, which
 * then posts the navigation decision back to the UI thread.
 */
package net.dorrilin.common;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user search for a district or school, by name or by current location,
 * and continues to login or the home screen once one is chosen.
 */
public abstract class ChooseDistrictBase extends PLRecyclerViewActivity implements TextWatcher, LocationListener,OnRecyclerViewItemSelectedListener{

    // Backdoor for easy desktop testing. The key is what users type
    // to trigger and the value is the virtual host that is used
    protected static HashMap<String,String> backdoorVHs = new HashMap<String,String>()
    {
        {
            // Keys are looked up with the lowercased search text in onTextChanged, so only
            // lowercase keys of at least two characters can ever match.
            put("hobbit", "host01.portal.example");
            put("hobbitcom", "host02.office.example");
            put("devfour", "host03.portal.example");
            put("test02", "host04.office.example");
            put("test03", "host05.portal.example");
            put("spl9", "host06.portal.example");
            put("pl9", "host07.portal.example");
            put("legacytest", "host08.portal.example");
            put("devthree", "host09.office.example");
            put("provoasp", "host10.portal.example");
            put("denverasp", "host11.portal.example");
            put("parleyasp", "host12.portal.example");
            put("universityasp", "host13.portal.example");
            put("ccsdccsd", "host14.district.example");
            put("selenium", "host15.portal.example");
            put("cedartest", "host16.portal.example");
            put("clarktest", "host17.portal.example");
            put("rcpstest", "host18.portal.example");
            put("alpinetest", "host19.portal.example");
            put("nebotest", "host20.portal.example");
            put("milotest","host21.portal.example");
            put("devone", "host22.portal.example");
            put("devtwo","host23.portal.example");
            put("stimpy", "host24.portal.example");
            put("hogwartstest", "host25.portal.example");
        }
    };

    protected EditText           searchField;
    protected ResultsAdapter currentAdapter;

    /**
     * Created only when the device has location support and location is enabled, so it can be
     * null; every use checks for that.
     */
    private MenuItem loadingMenuItem;

    /**
     * Single worker thread used only to schedule the location timeout; its task posts all UI work
     * back with runOnUiThread.
     */
    protected ScheduledExecutorService loader = Executors.newScheduledThreadPool(1);
    /**
     * Handle of the pending 10-second location timeout; it is cancelled when a fix arrives, when
     * the toggle is turned off, or on destroy.
     */
    protected ScheduledFuture       stopLocationListener;
    /**
     * While non-null, onLocationChanged starts no new search, so later fixes are ignored. It is
     * reset only when the toggle is turned off or the timeout fires.
     */
    protected LocationBasedSearch   locationSearchTask;
    /**
     * The text search in flight; each text change cancels and replaces it.
     */
    protected FindSchools           schoolSearchTask;
    /**
     * Registered only after the login screen is launched for an organization that requires login.
     */
    protected LoginSuccessfulReceiver loginReceiver = new LoginSuccessfulReceiver();

    /**
     * Set by onItemSelected just before a district's children are shown, and cleared by
     * onBackPressed. While set, createAdapter builds one-line rows and onItemSelected picks the
     * school wording for the not-subscribed message.
     */
    protected ResultsAdapter districtAdapter; //Copy of the district list, for value only when loading/showing school list

    /**
     * Debounce timer; a new one replaces the old one on every qualifying keystroke, so only the
     * last pause in typing starts a search.
     */
    protected Timer fastTypingTimer;

    /**
     * Runs when user has logged in on the login screen
     */
    protected class LoginSuccessfulReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Closes this screen once a successful login is broadcast, then unregisters so the
            // receiver acts only once.
            finish();
            PLUtil.unregisterReceiver(this);
        }
    }

    /**
     * Do a list view adapter for text fields on a row
     */
    protected class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ViewHolder>{
        /**
         * Each row map holds string values under "name", "citystate", "virtualHost" and "children"
         * (JSON text), or "moreRow"; onItemSelected reads these keys directly.
         */
        List<Map<String,String>> rows;
        /**
         * Picks both the row layout and whether a second text line exists.
         */
        boolean oneLine;

        public ResultsAdapter(List<Map<String,String>> rows,boolean oneLine){
            this.rows = new ArrayList<>();
            this.rows=rows;
            this.oneLine=oneLine;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if(oneLine){
                return new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline,parent,false));
            }
            else{
                return new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline,parent,false));
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // "citystate" is bound only in two-line mode because text2 is null in one-line rows.
            Map<String,String> row = rows.get(position);
            holder.text1.setText(row.get("name"));
            if(!oneLine){
                holder.text2.setText(row.get("citystate"));
            }
        }

        class ViewHolder extends PLRecyclerViewHolder{
            TextView text1;
            TextView text2;

            public ViewHolder(View itemView) {
                super(itemView);
                // In the one-line layout the inflated root is itself the TextView, so no lookup is
                // done and text2 stays null.
                if(oneLine){
                    text1=(TextView)itemView;
                }
                else{
                    text1=(TextView)itemView.findViewById(android.R.id.text1);
                    text2 = (TextView)itemView.findViewById(android.R.id.text2);
                }

            }

        }
    }

    protected void showEmpty()
    {
        // Flipper children by index: 0 starting image, 1 results, 2 empty, 3 loading; only the
        // empty state shows emptyTextView.
        viewFlipper.setDisplayedChild(2);
        emptyTextView.setVisibility(View.VISIBLE);
    }

    protected void showLoading()
    {
        viewFlipper.setDisplayedChild(3);
        emptyTextView.setVisibility(View.GONE);
    }

    protected void showResults()
    {
        viewFlipper.setDisplayedChild(1);
        emptyTextView.setVisibility(View.GONE);
    }

    protected void showStartingImage()
    {
        viewFlipper.setDisplayedChild(0);
        emptyTextView.setVisibility(View.GONE);
    }

    /**
     * This looks like a drop-in-replacement for the ListView's use of adapter.
     * @param adapter adapter to set
     */
    public void setListAdapter(ResultsAdapter adapter) {
        // currentAdapter records the adapter handed to the base class, while getListAdapter reads
        // it back from the base class.
        currentAdapter = adapter;
        setAdapter(adapter);
    }

    /**
     * Returns the adapter used on this screen
     * @return the adapted used for the recyclerview
     */
    public ResultsAdapter getListAdapter(){
        // The cast holds as long as only ResultsAdapter instances are passed to setAdapter.
        return (ResultsAdapter)getAdapter();
    }

    /**
     * Maps each JSON organization to a row map. A null array gives a null adapter, which both
     * search tasks treat as a failed request.
     */
    protected ResultsAdapter createAdapter(JSONArray schools){
        List<Map<String, String>> schoolRows = new ArrayList<>();
        ResultsAdapter adapter=null;
        if (schools != null) {
            for (int i = 0; i < schools.length(); i++)
            {
                JSONObject school = schools.optJSONObject(i);
                HashMap<String, String> schoolRow = new HashMap<String, String>();
                // A "moreRow" entry becomes a placeholder row with localized text; onItemSelected
                // ignores taps on it.
                if (school.has("moreRow"))
                {
                    schoolRow.put("name", getString(R.string.more_matches));
                    schoolRow.put("moreRow", "true");
                } else {
                    schoolRow.put("name", school.optString("name"));
                    // Joins the parts with ", " only when both are present: city "Springfield",
                    // state "IL" gives "Springfield, IL"; an empty city with state "IL" gives
                    // "IL"; both empty gives "".
                    String cityState = "";
                    String city = school.optString("city");
                    String state = school.optString("state");
                    if (city != null && city.length() != 0) {
                        cityState += city;
                        if (state != null && state.length() != 0)
                            cityState += ", ";
                    }
                    if (state != null && state.length() != 0)
                        cityState += state;
                    schoolRow.put("citystate", cityState);

                    schoolRow.put("virtualHost", school.optString("virtualHost"));
                    if (school.has("children"))
                    {
                        // Kept as JSON text so the row stays a String map; onItemSelected parses
                        // it back when the row is tapped.
                        schoolRow.put("children", school.optJSONArray("children").toString());
                    }
                }

                schoolRows.add(schoolRow);
            }

            // Here districtAdapter is non-null because onItemSelected stores the district list
            // before building the child list.
            if (districtAdapter != null)
            {
                //There's an extra row in this case for "all other schools" so this has to be done manually
                Map<String,String> allOthers = new HashMap<>();
                // This row has only a name, with no virtualHost or children key.
                allOthers.put("name",getString(R.string.all_other_schools_in_district));
                schoolRows.add(allOthers);
                adapter = new ResultsAdapter(schoolRows,true);
            }
            else
            {
                adapter = new ResultsAdapter(schoolRows,false);
            }
        }
        return adapter;
    }

    @Override
    public void onBackPressed()
    {
        // A child school list is showing when the district list is saved but not current; back
        // then restores the districts instead of leaving the screen.
        if (districtAdapter != null && !districtAdapter.equals(getListAdapter()))
        {
            setListAdapter(districtAdapter);
            showResults();
            // Clearing it makes the next back press leave the screen and makes later lists
            // two-line again.
            districtAdapter = null;
            searchField.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class takes the layout to inflate along with the saved state.
        super.onCreate(savedInstanceState,R.layout.choose_district_v2);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setLogo(R.drawable.logo_parentlink);
            actionBar.setDisplayUseLogoEnabled(true);
        }

        searchField = (EditText) findViewById(R.id.search_field);

        findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);

        // Only warns; the screen still opens, and onTextChanged ignores all input while the
        // network is off.
        if (!PLUtil.isNetworkOn())
        {
            PLUtil.getAlertDialogBuilder(this)
                    .setMessage(getString(R.string.network_required))
                    .setNegativeButton(android.R.string.ok, null)
                    .create()
                    .show();
        }

        // Every edit now reaches onTextChanged, which drives the debounced search.
        searchField.addTextChangedListener(this);

        showStartingImage();

    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @TargetApi (Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        PackageManager packageManager = getPackageManager();

        boolean hasLocationFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION);
        boolean locationEnabled = PLUtil.isLocationEnabled(this, null);

        // Without both conditions neither menu item exists, so a location search can never start
        // and loadingMenuItem stays null.
        if (hasLocationFeature && locationEnabled)
        {
            loadingMenuItem = menu.add(Menu.NONE, R.id.menu_refresh, 0, R.string.loading)
                            .setIcon(R.drawable.ic_menu_refresh);
            // Shows a spinner as the action view; it stays hidden until a row or a typed key
            // starts goToNextActivity.
            loadingMenuItem.setActionView(R.layout.abs_refresh);
            loadingMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            loadingMenuItem.setVisible(false);
            // Checkable location toggle with no title; onOptionsItemSelected swaps its icon to
            // match the checked state.
            menu.add(Menu.NONE, R.id.menu_local, 0, "")
                    .setIcon(R.drawable.ic_menu_local_turn_on)
                    .setCheckable(true)
                    .setChecked(false)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);

        // Stops updates and cancels the timeout and the location task so none of them reaches this
        // activity after it is destroyed. A cancelled AsyncTask does not run onPostExecute.
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        lm.removeUpdates(this);
        if (stopLocationListener != null)
            stopLocationListener.cancel(false);
        if (locationSearchTask != null)
            locationSearchTask.cancel(false);
        super.onDestroy();
    }

    @Override
    protected String getAnalyticsViewTitle()
    {
        return "Login - Find District";
    }

    /**
     * Returns null when the settings could not be read; goToNextActivity shows an error and closes
     * the screen in that case.
     */
    protected abstract Boolean organizationRequiresLogin();
    protected abstract void goToLogin();
    protected abstract void goToHomescreen();

    /**
     * Runs on a background thread, because it waits on the info request's future. It sets the
     * host, fetches and stores the anonymous organization info, decides the display name, then
     * posts the navigation decision to the UI thread.
     */
    protected void goToNextActivity(String virtualHost, final String name)
    {
        InputMethodManager inputMethodManager = (InputMethodManager)  this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), 0);

        // Set before the info request and before organizationRequiresLogin, both of which follow.
        PLUtil.setVirtualHost(virtualHost);

        JSONObject schoolInfo = Api.OrganizationAnonymousInfoGet(new VolleyFuture<JSONObject>()).getOrNull();
        Data.processOrgAnonInfo(schoolInfo);
        String infoOrgName = "";
        if (schoolInfo != null){
            infoOrgName = schoolInfo.optString("orgName");
        }
        // Falls back to the tapped row's name when the info is missing or has an empty "orgName".
        String orgName = infoOrgName.length() == 0 ? name : infoOrgName;

        // One all-caps name is rewritten in mixed case; any other name is stored unchanged.
        PLUtil.setOrgName("MAPLE VALLEY UNIFIED".equals(orgName)
                ? "Maple Valley Unified" : orgName);

        // Computed on this background thread; only the result is passed into the UI runnable,
        // which is why it is final.
        final Boolean loginRequired = organizationRequiresLogin();
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (loginRequired == null){
                    PLUtil.getAlertDialogBuilder(ChooseDistrictBase.this)
                            .setTitle(R.string.error)
                            .setMessage(getString(R.string.unable_to_retrieve, "organization settings"))
                            .setNeutralButton (android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which)
                                {
                                    finish();
                                }
                            }).show();
                }
                else if (loginRequired){
                    goToLogin();
                    // The receiver is registered after the login screen opens and closes this
                    // screen once login succeeds; this screen stays open until then.
                    PLUtil.registerReceiver(loginReceiver, Constants.BROADCAST_LOG_IN);
                }
                else{
                    goToHomescreen();
                    finish();
                }
                // Hides the spinner for all three outcomes.
                if (loadingMenuItem != null)
                    loadingMenuItem.setVisible(false);
            }
        });
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, final int position, long id){
        ResultsAdapter adapter = (ResultsAdapter)parent.getAdapter();
        final Map<String,String> organization = adapter.rows.get(position);

        // Placeholder "more matches" rows do nothing when tapped.
        if(!organization.containsKey("moreRow")) {
            if (organization.containsKey("children")) {
                JSONArray schools = PLUtil.parseJsonArray(organization.get("children"));
                // Saves the current district list so onBackPressed can restore it, and hides the
                // search field while the children are shown.
                districtAdapter = getListAdapter();
                setListAdapter(createAdapter(schools));
                showResults();
                searchField.setVisibility(View.GONE);
            } else if (PLUtil.validateString(organization.get("virtualHost"))) {
                if (loadingMenuItem != null)
                    loadingMenuItem.setVisible(true);
                // Runs off the UI thread because goToNextActivity waits on a network future.
                PLUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        goToNextActivity(organization.get("virtualHost"), organization.get("name"));
                    }
                });
            } else {
                // A row with neither children nor a host cannot be joined; the message depends on
                // whether a school list or a district list is showing.
                boolean school = districtAdapter != null;
                PLUtil.getAlertDialogBuilder(this)
                        .setMessage(school
                                ? R.string.not_subscribed_error_school
                                : R.string.not_subscribed_error_district)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
        }
    }

    /**************************************************************************
     **************************************************************************
     ** AsyncTasks
     **************************************************************************
     *************************************************************************/

    protected class LocationBasedSearch extends AsyncTask<Location, Void, ResultsAdapter>
    {
        @Override
        protected ResultsAdapter doInBackground(Location... params)
        {
            // Only the first Location passed to execute is used.
            JSONArray schools = Api.SearchForSchools(params[0], new VolleyFuture()).getOrNull();
            ResultsAdapter adapter = null;

            // When cancelled, this returns null without building rows, and onPostExecute does not
            // run.
            if (!isCancelled())
            {
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                // Stops further fixes once a search has completed, so only this result is shown.
                lm.removeUpdates(ChooseDistrictBase.this);

                adapter = schools == null ? null : createAdapter(schools);
            }
            return adapter;
        }

        @Override
        protected void onPostExecute(ResultsAdapter adapter)
        {
            // A null adapter clears the list before the error is shown.
            setListAdapter(adapter);
            if (adapter != null)
            {
                if (adapter.getItemCount() == 0)
                {
                    setEmptyText(R.string.No_results);
                    showEmpty();
                } else {
                    showResults();
                }
            } else {
                PLUtil.getAlertDialogBuilder(ChooseDistrictBase.this)
                        .setTitle("Error")
                        .setMessage(R.string.location_error)
                        .setNeutralButton(android.R.string.ok, null)
                        .show();
                // action_menu is provided by the base class; the location item exists here because
                // this task starts only from that item.
                action_menu.findItem(R.id.menu_local).setChecked(false).setIcon(R.drawable.ic_menu_local_turn_on);
            }
        }
    }

    protected class FindSchools extends AsyncTask<String, Void, ResultsAdapter>
    {

        @Override
        protected ResultsAdapter doInBackground(String... params)
        {
            ResultsAdapter adapter = null;
            JSONArray schools = new JSONArray();

            // Input such as "vh:demo" skips the server search and builds one row whose name and
            // host are the typed host.
            if (params[0].startsWith("vh:"))
            {
                String vh = params[0].replace("vh:", "");
                // "vh:" with nothing after it returns null; onPostExecute then shows the starting
                // image without an error.
                if (vh.length() == 0)
                    return adapter;
                // A bare name gets the default domain appended, so "vh:demo" becomes
                // "demo.portal.example"; a name with a dot is used as typed.
                if (!vh.contains("."))
                    vh += ".portal.example";

                Map<String, String> fakeOrganization =  new HashMap<String, String>();
                fakeOrganization.put("city", "");
                fakeOrganization.put("state", "");
                fakeOrganization.put("virtualHost", vh);
                fakeOrganization.put("name", vh);
                schools.put(new JSONObject(fakeOrganization));
            } else {
                schools = Api.SearchForSchools(params[0], new VolleyFuture()).getOrNull();
            }

            // A cancelled search returns null. An API failure (null array) also gives null,
            // through createAdapter.
            if (!isCancelled())
                adapter = createAdapter(schools);
            return adapter;
        }


        @Override
        protected void onPostExecute(ResultsAdapter adapter)
        {
            setListAdapter(adapter);
            if (adapter != null)
            {
                // The field is read again because the user may have edited it since the search
                // began; fewer than 2 characters shows the hint instead of any results.
                if (adapter.getItemCount() == 0 || searchField.getText().toString().length() < 2)
                {
                    if (searchField.getText().toString().length() >= 2)
                        setEmptyText(R.string.No_results);
                    else
                        setEmptyText(R.string.Enter_at_least_2_characters);

                    showEmpty();
                } else {
                    showResults();
                }
            } else {
                showStartingImage();
                // A null result for "vh:" input only means an empty host, so no dialog is shown.
                if (!searchField.getText().toString().toLowerCase().startsWith("vh:"))
                {
                    PLUtil.getAlertDialogBuilder(ChooseDistrictBase.this)
                            .setTitle(R.string.error)
                            .setMessage(getString(R.string.unable_to_retrieve, "schools"))
                            .setNeutralButton(android.R.string.ok, null)
                            .show();
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // stopLocationListener is set in onOptionsItemSelected right after updates are requested
        // there on the main thread, and fixes are delivered through the main thread's looper, so
        // it is already set when this runs.
        stopLocationListener.cancel(false);
        // Only the first fix of a toggle starts a search.
        if (locationSearchTask == null)
        {
            locationSearchTask =  new LocationBasedSearch();
            locationSearchTask.execute(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras){
        //Not used
    }

    @Override
    public void onProviderEnabled(String provider){
        //Not used
    }

    @Override
    public void onProviderDisabled(String provider){
        //Not used
    }




    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.menu_local)
        {
            PLUtil.analyticsTrackEvent(this, "Current location");
            // Flipping first means the branch below acts on the new state: checked starts a
            // search, unchecked stops it.
            item.setChecked(!item.isChecked());
            final LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (item.isChecked())
            {
                item.setIcon(R.drawable.ic_menu_local_turn_off);
                showLoading();
                List<String> locationServices = lm.getProviders(true);
                for (String service : locationServices)
                {
                    // Zero minimum time and distance, on every enabled provider, so the first fix
                    // from any provider arrives as soon as possible.
                    lm.requestLocationUpdates(service, 0, 0, this);
                }

                // If no fix has cancelled it within 10 seconds, the search is abandoned and the
                // toggle is reset.
                stopLocationListener = loader.schedule(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The scheduler runs off the UI thread
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(ChooseDistrictBase.this, "Unable to find location.", Toast.LENGTH_SHORT).show();
                                item.setChecked(false);
                                item.setIcon(R.drawable.ic_menu_local_turn_on);
                                lm.removeUpdates(ChooseDistrictBase.this);
                                // Clearing it lets a later toggle start a new search.
                                locationSearchTask = null;
                            }
                        });
                    }
                }, 10, TimeUnit.SECONDS);
            } else {
                item.setIcon(R.drawable.ic_menu_local_turn_on);
                lm.removeUpdates(this);
                showStartingImage();
                if (stopLocationListener != null)
                    stopLocationListener.cancel(false);
                if (locationSearchTask != null)
                    locationSearchTask.cancel(false);
                // Cancels any running location search and clears it so the next toggle can search
                // again.
                locationSearchTask = null;
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //Not used
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Milliseconds to wait after the last keystroke before searching.
        int waitTimer = 500;
        if (!PLUtil.isNetworkOn())
            return;
        // Lowercased here, so backdoor keys and the "vh:" prefix match case-insensitively.
        final String searchStr = searchField.getText().toString().toLowerCase();

        if (schoolSearchTask != null)
        {
            // Each change abandons any in-flight search and pending timer, so results always match
            // the latest text.
            schoolSearchTask.cancel(true);
            schoolSearchTask = null;
        }

        if (fastTypingTimer != null)
        {
            fastTypingTimer.cancel();
        }

        // Under 2 characters no search runs and the starting image returns.
        if (searchStr.length() >= 2)
        {
            // Only an exact key match skips the search and jumps straight to that host.
            final String vh = backdoorVHs.get(searchStr);
            if (vh != null)
            {
                if (loadingMenuItem != null)
                    loadingMenuItem.setVisible(true);
                PLUtil.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        goToNextActivity(vh, vh);
                    }
                });
            } else {
                // "vh:" input searches at once and skips the loading view, since no request is
                // made.
                if (searchStr.startsWith("vh:"))
                    waitTimer = 0;
                else
                    showLoading();
                fastTypingTimer = new Timer();
                fastTypingTimer.schedule(new TimerTask()
                {

                    @Override
                    public void run()
                    {
                        // TimerTask runs on the Timer's own thread, and AsyncTask.execute must be
                        // called on the UI thread, so the start is posted there.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                fastTypingTimer = null;
                                schoolSearchTask = new FindSchools();
                                schoolSearchTask.execute(searchStr);
                            }
                        });
                    }
                }, waitTimer);
            }
        } else {
            showStartingImage();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        //Not used
    }

}
