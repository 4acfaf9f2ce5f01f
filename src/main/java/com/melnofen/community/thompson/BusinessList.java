/*
 * Shows the businesses of one business type, filtered by a remembered category tag, with a search
 * box that matches names and tags. onCreate takes the business and tag JSON arrays from
 * SettingsManager and refetches each through Api when it is missing or stale, saving the response
 * and its update time. setBusinessListAdapter builds the filtered rows off the calling thread and
 * installs a fresh businessListAdapter on the UI thread. Typing a query runs a SearchTask that
 * fills the shared searchResultsAdapter, while clearing or collapsing the search puts
 * businessListAdapter back. The search and category menu items stay hidden until their data
 * exists; the network callbacks reveal them if the menu was already built.
 */
package com.melnofen.community.thompson;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessList extends PLRecyclerViewActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener
{
    private JSONArray businesses;
    private JSONArray tags;
    private SearchView searchView;
    private MenuItem categoriesMenuItem;
    private MenuItem searchMenuItem;
    private int businessTypeID;
    private String originalTitle;
    private BusinessListAdapter businessListAdapter;
    private BusinessListAdapter searchResultsAdapter;
    private SearchTask searchTask;

    @Override
    protected String getAnalyticsViewTitle()
    {
        return "Places - " + originalTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The title is captured before any tag suffix is appended, so setTitleWithTag always
        // rebuilds from this base instead of stacking suffixes.
        originalTitle = (String)getTitle();
        setEmptyText(R.string.No_businesses);

        // Every stored value here (businesses, tags, selected tag) is kept per businessTypeID; -1
        // is used when the extra is absent.
        businessTypeID = getIntent().getIntExtra("businessTypeID", -1);

        String overrideTag = getIntent().getStringExtra("overrideTag");
        // An "overrideTag" extra is saved as the selected tag for this type, replacing any earlier
        // choice. Otherwise the title reflects whatever tag was saved before.
        if(PLUtil.validateString(overrideTag))
            setSelectedTag(overrideTag);
        else
            setTitleWithTag();

        businesses = SettingsManager.getJsonArrayV(SettingsManager.Setting.BusinessesV, businessTypeID);

        // When cached data exists but is stale, it is not displayed while the request runs. The
        // list is built only once onResponse succeeds.
        if(businesses == null || PLUtil.isResourceStale(Resource.BUSINESSES, businessTypeID))
            Api.BusinessesGet(businessTypeID, new VolleyListener<JSONObject>(this)
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    super.onErrorResponse(error);
                    showError(getString(R.string.unable_to_retrieve, "businesses"));
                }

                @Override
                public void onResponse(JSONObject response)
                {
                    super.onResponse(response);
                    try
                    {
                        // The array is read from the "businesses" key of the response object; a
                        // missing key raises JSONException, which is routed to the same error
                        // message as a network failure.
                        businesses = response.getJSONArray("businesses");
                        SettingsManager.setJsonArrayV(SettingsManager.Setting.BusinessesV, businessTypeID, businesses);
                        PLUtil.setUpdatedTime(Resource.BUSINESSES, businessTypeID);

                        // The menu may not exist yet when the response arrives; in that case
                        // onCreateOptionsMenu hides or shows the item itself based on
                        // hasBusinesses.
                        if (searchMenuItem != null && hasBusinesses())
                            searchMenuItem.setVisible(true);
                        setBusinessListAdapter();
                    }
                    catch (JSONException e)
                    {
                        onErrorResponse(new VolleyError(e));
                    }
                }
            });
        else
        {
            setBusinessListAdapter();
        }

        tags = SettingsManager.getJsonArrayV(SettingsManager.Setting.BusinessesTagsV, businessTypeID);

        // Tag staleness is checked with the extra "tags" key, and the same key is used when the
        // update time is recorded below. Only onResponse is overridden for this request.
        if(tags == null || PLUtil.isResourceStale(Resource.BUSINESSES_TAGS, businessTypeID, "tags"))
            Api.BusinessesTagsGet(businessTypeID, new VolleyListener<JSONArray>(this)
            {
                @Override
                public void onResponse(JSONArray response)
                {
                    super.onResponse(response);

                    tags = response;
                    SettingsManager.setJsonArrayV(SettingsManager.Setting.BusinessesTagsV, businessTypeID, tags);
                    PLUtil.setUpdatedTime(Resource.BUSINESSES_TAGS, businessTypeID, "tags");

                    if (categoriesMenuItem != null && hasTags())
                        categoriesMenuItem.setVisible(true);
                }
            });

        // Created once with its own mutable list, because setRows replaces that list's contents in
        // place for every search.
        searchResultsAdapter = new BusinessListAdapter(new ArrayList<RecyclerViewRow<BusinessRowType>>());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // The SearchView is created with the action bar's themed context so it matches the action
        // bar styling.
        searchView = new SearchView(getActionBar().getThemedContext());
        searchView.setOnQueryTextListener(this);
        searchMenuItem = menu.add(0, R.id.menu_search, 0, R.string.search)
                .setOnActionExpandListener(this)
                .setActionView(searchView);
        searchMenuItem.setIcon(R.drawable.ic_menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        if (!hasBusinesses())
            searchMenuItem.setVisible(false);

        categoriesMenuItem = menu.add(0, R.id.menu_switch, 0, getString(R.string.Categories));
        categoriesMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        if (!hasTags())
            categoriesMenuItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Opening the category dialog does not consume the event; it still passes to the
        // superclass.
        if (item.getItemId() == R.id.menu_switch)
        {
            showTagSelectionDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String s)
    {
        // Submitting is swallowed because searching already happens on every text change.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s)
    {
        // A query of only spaces counts as empty and restores the unfiltered list.
        String query = s.trim();
        if (query.length() == 0)
        {
            setAdapter(businessListAdapter);
            showLoading(false);
        }
        else
        {
            showLoading(true);

            // Any still-running search is cancelled before a new one starts. The new task reads
            // the current SearchView text itself rather than s.
            if (PLUtil.asyncTaskIsRunning(searchTask))
                searchTask.cancel(true);

            // The empty text switches to "No results" for the search list and is not switched back
            // in this class.
            setEmptyText(R.string.No_results);
            searchTask = new SearchTask();
            PLUtil.executePooledAsyncTask(searchTask);
        }

        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem)
    {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem)
    {
        setAdapter(businessListAdapter);
        showLoading(false);
        return true;
    }

    private void showTagSelectionDialog()
    {
        try
        {
            // Index 0 is the "All" entry, so dialog index i+1 corresponds to tags[i].
            final List<String> tagNames = new ArrayList<>();
            tagNames.add(getString(R.string.All));
            for (int i = 0; i < tags.length(); i++)
                tagNames.add(tags.getJSONObject(i).getString("name"));

            PLUtil.getAlertDialogBuilder(this).setTitle(R.string.Category).setItems(tagNames.toArray(new String[tagNames.size()]), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String oldTag = getSelectedTag();
                    String newTag = tagNames.get(which);
                    // The list is rebuilt only when the choice differs from the stored tag. For
                    // example, picking "All" with no tag stored compares null with "All" and still
                    // rebuilds.
                    if (oldTag == null || !oldTag.equals(newTag))
                    {
                        setSelectedTag(newTag);
                        setBusinessListAdapter();
                    }
                }
            }).show();
        }
        catch (JSONException e)
        {
            // If any tag lacks a "name", the exception ends the method before the dialog is shown.
            PLLog.printStackTrace(e);
        }
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id)
    {
        // The parent may hold either the full list adapter or the search results adapter, so the
        // row is read from whichever is attached.
        BusinessListAdapter adapter = (BusinessListAdapter)parent.getAdapter();

        RecyclerViewRow<BusinessRowType> row = adapter.getRow(position);
        if(row.type == BusinessRowType.BUSINESS)
        {
            JSONObject jsonObject = (JSONObject)row.data;
            Organization org = new Organization(jsonObject);
            // The image URL is copied onto the Organization only when the "imageURL" field passes
            // PLUtil.validateString.
            if (PLUtil.validateString(jsonObject.optString("imageURL")))
                org.setImage(jsonObject.optString("imageURL"));

            Intent intent = new Intent(this, OrganizationInfo.class);
            intent.putExtra("isBusiness", true);
            intent.putExtra("org", org);
            intent.putExtra("title", getString(R.string.Business_Info));
            startActivity(intent);
        }
    }

    private String getSelectedTag()
    {
        // The stored value defaults to an empty string; anything PLUtil.validateString rejects is
        // returned as null, which callers read as "no tag".
        String tag = SettingsManager.getStringV(SettingsManager.Setting.BusinessTagV, businessTypeID, "");
        if(!PLUtil.validateString(tag))
            tag = null;
        return tag;
    }

    private void setSelectedTag(String tag)
    {
        // Choosing "All" is stored as an empty string, so it reads back as null from
        // getSelectedTag and removes both the filter and the title suffix.
        SettingsManager.setStringV(SettingsManager.Setting.BusinessTagV, businessTypeID, getString(R.string.All).equals(tag)?"":tag);
        setTitleWithTag();
    }

    private void setTitleWithTag()
    {
        String tag = getSelectedTag();
        setTitle(tag == null? originalTitle : originalTitle + " - " + getSelectedTag());
    }

    private boolean hasTags()
    {
        return tags != null;
    }

    private boolean hasBusinesses()
    {
        return businesses != null;
    }

    private void setBusinessListAdapter()
    {
        // The rows are built inside the Runnable passed to PLUtil.execute and handed back through
        // runOnUiThread. Only the UI-thread part touches the adapter and views.
        showLoading(true);

        PLUtil.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final List<RecyclerViewRow<BusinessRowType>> list = new ArrayList<>();

                try
                {
                    // filter by tag, if a tag exists
                    String tag = getSelectedTag();
                    for (int i = 0; i < businesses.length(); i++)
                    {
                        JSONObject jsonObject = businesses.getJSONObject(i);

                        // add it if there is no tag selected or it has the tag selected
                        if (tag != null)
                        {
                            // This local array shadows the tags field and holds only the current
                            // business's tags.
                            JSONArray tags = jsonObject.optJSONArray("tags");
                            if (tags != null)
                                for (int j = 0; j < tags.length(); j++)
                                {
                                    String t = tags.optString(j, "");
                                    // Tag matching is exact and case-sensitive. A business without
                                    // a "tags" array is left out whenever a tag is selected.
                                    if (t.equals(tag))
                                    {
                                        list.add(RecyclerViewRow.wrap(BusinessRowType.BUSINESS, jsonObject));
                                        break;
                                    }
                                }
                        }
                        else
                            list.add(RecyclerViewRow.wrap(BusinessRowType.BUSINESS, jsonObject));
                    }
                }
                catch (JSONException e)
                {
                    // A JSONException ends the loop early; rows collected before the bad entry are
                    // still shown.
                    PLLog.printStackTrace(e);
                }

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A new adapter is built on each rebuild, replacing the previous
                        // businessListAdapter that search-clearing and collapse fall back to.
                        businessListAdapter = new BusinessListAdapter(list);
                        setAdapter(businessListAdapter);
                        showLoading(false);
                    }
                });
            }
        });
    }

    /**
     * Runs a search over the loaded businesses. The Integer parameters are not used; the query is
     * read from searchView when the task runs.
     */
    private class SearchTask extends AsyncTask<Integer, Void, List<RecyclerViewRow<BusinessRowType>>>
    {

        @Override
        protected void onPreExecute()
        {
            showLoading(true);
        }

        @Override
        protected List<RecyclerViewRow<BusinessRowType>> doInBackground(Integer... params)
        {
            List<RecyclerViewRow<BusinessRowType>> list = null;
            try
            {
                list = new ArrayList<>();

                // Both sides are lower-cased, so matching ignores case. For example, query "caf"
                // matches a name "Cafe Roma" or a tag "Cafes".
                String searchString = searchView.getQuery().toString().toLowerCase();
                for (int i = 0; i < businesses.length(); i++)
                {
                    JSONObject jsonObject = businesses.getJSONObject(i);
                    // search for the query string as a substring of the business name or any of its tags
                    if (jsonObject.optString("name").toLowerCase().contains(searchString))
                        list.add(RecyclerViewRow.wrap(BusinessRowType.BUSINESS, jsonObject));
                    else
                    {
                        JSONArray tags = jsonObject.optJSONArray("tags");
                        if (tags != null)
                            for (int j = 0; j < tags.length(); j++)
                            {
                                String t = tags.optString(j, "");
                                if (t.toLowerCase().contains(searchString))
                                {
                                    list.add(RecyclerViewRow.wrap(BusinessRowType.BUSINESS, jsonObject));
                                    break;
                                }
                            }
                    }
                }
            }
            catch (JSONException e)
            {
                PLLog.printStackTrace(e);
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<RecyclerViewRow<BusinessRowType>> rows)
        {
            // rows is null only if list was never assigned.
            if (rows == null)
                showError(getString(R.string.unable_to_retrieve, "search results"));
            else
            {
                // A task cancelled by a newer query gets AsyncTask's onCancelled instead of this
                // method, so stale results do not replace newer ones here.
                searchResultsAdapter.setRows(rows);

                setAdapter(searchResultsAdapter);
            }

            showLoading(false);
        }
    }

    /**
     * The ordinal serves as the RecyclerView view type, and onCreateViewHolder maps it back
     * through values().
     */
    private enum BusinessRowType
    {
        HEADER,
        BUSINESS
    }

    private class BusinessListAdapter extends RecyclerView.Adapter<BusinessListAdapter.ViewHolder>
    {
        List<RecyclerViewRow<BusinessRowType>> rows;

        public BusinessListAdapter(List<RecyclerViewRow<BusinessRowType>> rows)
        {
            this.rows = rows;
        }

        /**
         * The adapter's own list is cleared and refilled rather than replaced, and a full data-set
         * change is then signalled.
         */
        public void setRows(List<RecyclerViewRow<BusinessRowType>> rows)
        {
            this.rows.clear();
            this.rows.addAll(rows);
            notifyDataSetChanged();
        }

        public RecyclerViewRow<BusinessRowType> getRow(int position)
        {
            return rows.get(position);
        }

        @Override
        public int getItemCount()
        {
            return rows.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // viewType is always an ordinal produced by getItemViewType, so indexing values()
            // recovers the row type.
            BusinessRowType rowType = BusinessRowType.values()[viewType];

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ViewHolder holder = null;
            switch (rowType)
            {
                case HEADER:
                    holder = new ViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), rowType);
                    break;

                case BUSINESS:
                    holder = new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false), rowType);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {

            RecyclerViewRow<BusinessRowType> row = rows.get(position);
            switch (row.type)
            {
                case HEADER:
                    holder.text1.setText((String)row.data);
                    break;

                case BUSINESS:

                    JSONObject jsonObject = (JSONObject)row.data;

                    holder.text1.setText(jsonObject.optString("name"));
                    String addressLine1 = jsonObject.optString("addressLine1");
                    // The second line is hidden when the address is empty or invalid, so a
                    // recycled row does not show a previous address.
                    if (PLUtil.validateString(addressLine1))
                    {
                        holder.text2.setText(addressLine1);
                        holder.text2.setVisibility(View.VISIBLE);
                    }
                    else
                        holder.text2.setVisibility(View.GONE);

                    String imageUrl = jsonObject.optString("imageURL");
                    if (PLUtil.validateString(imageUrl))
                        holder.imageView.setImageUrl(imageUrl, NetworkUtil.getSharedImageLoader());
                    else
                        holder.imageView.setImageUrl(null, null);

                    break;
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            return rows.get(position).type.ordinal();
        }

        class ViewHolder extends PLRecyclerViewHolder
        {
            /**
             * The row type fixes which views are looked up. HEADER rows use the inflated view
             * itself as text1, while BUSINESS rows find text1, text2 and the image inside it.
             */
            final BusinessRowType rowType;
            TextView text1;
            TextView text2;
            NetworkImageView imageView;

            public ViewHolder(View itemView, BusinessRowType rowType)
            {
                super(itemView);
                this.rowType = rowType;

                switch (rowType)
                {
                    case HEADER:
                        text1 = (TextView)itemView;
                        break;

                    case BUSINESS:
                        text1 = (TextView)itemView.findViewById(android.R.id.text1);
                        text2 = (TextView)itemView.findViewById(android.R.id.text2);
                        imageView = (NetworkImageView)itemView.findViewById(R.id.image);
                        // organization_default is shown both before a business image loads and
                        // when loading fails.
                        imageView.setDefaultImageResId(R.drawable.organization_default);
                        imageView.setErrorImageResId(R.drawable.organization_default);
                        break;
                }
            }
        }
    }
}
