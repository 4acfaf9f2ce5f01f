/*
 * Shows flyers fetched page by page for the organizations chosen in settings, as either a grid or
 * a list that both read the same flyersList. onCreate wires the views and calls loadFlyers.
 * loadFlyers either shows the empty message or starts a LoadFlyers task. The task fetches the
 * current page off the main thread, then either replaces or extends flyersList and flips to the
 * content view. Binding the last row in either adapter calls loadNextPage, which moves the page
 * forward. A flyer-changed broadcast resets the page to 0 and reloads. Tapping a flyer hands its
 * PDF URL to a FileLauncher, which falls back to an in-app link view.
 */
package com.melnofen.community.thompson;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.FileLauncher;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.SettingsManager.Setting;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.GridRecyclerView;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Flyers extends PLActivity
{
    private GridRecyclerView gridView;
    private ListRecyclerView listView;
    private FlyerListAdapter listAdapter;
    private FlyerGridAdapter gridAdapter;
    private ViewFlipper viewFlipper;
    /**
     * These three indices select the flipper's children by position, so they must match the child
     * order of the flipper in the flyers layout.
     */
    private static int CONTENT_INDEX = 0;
    private static int EMPTY_INDEX = 1;
    private static int LOADING_INDEX = 2;

    // Keep a reference to the current page of results in the list
    private int page;
    /**
     * Set from the server's "more" flag after each fetch; once true, reaching the last row no
     * longer requests another page.
     */
    private boolean finishedLoading;
    /**
     * True while a next-page request is in flight, so repeated binds of the last row do not start
     * duplicate requests; cleared at the end of onPostExecute whatever the outcome.
     */
    private boolean loadingMore;
    private LinearLayout loadingMoreView;

    /**
     * Shared by both adapters and both click listeners, so an adapter position is directly an
     * index into this list; it is only mutated on the main thread in onPostExecute.
     */
    private List<JSONObject> flyersList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flyers);

        loadingMoreView = (LinearLayout) findViewById(R.id.loading_bar);
        viewFlipper = (ViewFlipper) findViewById(R.id.flipper);

        listView = (ListRecyclerView) findViewById(android.R.id.list);
        listView.setHasFixedSize(true);

        listView.setOnItemSelectedListener(new OnRecyclerViewItemSelectedListener()
        {
            @Override
            public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemID)
            {
                // optString yields an empty string rather than throwing when a flyer has no
                // "pdfUrl", so the launcher may receive an empty URL.
                pdfClicked(flyersList.get(index).optString("pdfUrl"));
            }
        });

        listAdapter = new FlyerListAdapter();
        gridAdapter = new FlyerGridAdapter();
        listView.setAdapter(listAdapter);
        gridView = (GridRecyclerView)findViewById(R.id.grid);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemSelectedListener(new OnRecyclerViewItemSelectedListener()
        {
            @Override
            public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemID)
            {
                pdfClicked(flyersList.get(index).optString("pdfUrl"));
            }
        });

        // The first load starts before the receiver is registered, and the receiver is
        // unregistered in onDestroy.
        loadFlyers();

        PLUtil.registerReceiver(flyerChangedReceiver, "BROADCAST_FLYER_CHANGED");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // The Switch item only toggles the stored grid/list preference; onOptionsItemSelected does
        // the work.
        menu.add(0, R.id.ab_switch, 0, "Switch")
                .setIcon(R.drawable.ic_menu_agenda)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The settings item carries this intent rather than being handled in
        // onOptionsItemSelected, so selecting it falls to the default branch, and the intent opens
        // SourceSelection limited to the FLYERS source types.
        Intent i = new Intent(this, SourceSelection.class);
        i.putStringArrayListExtra("types", PLUtil.enumNames(SourceSelection.SourceType.FLYERS));
        i.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
        menu.add(0, R.id.ab_settings, 0, R.string.Settings)
            .setIcon(R.drawable.ic_menu_preferences)
            .setIntent(i)
            .setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    /** Prompt user to select schools in settings if no Orgs are selected, else AsyncTask to load flyers */
    private void loadFlyers()
    {
        // With no organizations selected, no request is made at all and the empty view asks the
        // user to pick schools.
        if (SettingsManager.getIntegerSet(Setting.FlyerOrgIDs).isEmpty())
        {
            showEmpty(getString(R.string.Please_select_schools_using_settings));
        }
        else
        {
            // The loading child is shown before the task starts; onPostExecute later replaces it
            // with either the content or the empty view.
            viewFlipper.setDisplayedChild(LOADING_INDEX);
            addTask(PLUtil.executeSerialAsyncTask(new LoadFlyers()));
        }
    }

    /** Show empty view */
    private void showEmpty(String s)
    {
        ((TextView)findViewById(android.R.id.empty)).setText(s);

        viewFlipper.setDisplayedChild(EMPTY_INDEX);
    }

    /** Clicked a pdf. Open it with a FileLauncher. If it could not be handled on the
     * client, open the pdf URL in CustomLink */
    private void pdfClicked(final String url)
    {
        // Both fallback callbacks open the raw URL in CustomLink, and noPotentialActivities also
        // returns true after doing so; shouldDownloadFile always answers true.
        FileLauncher launcher = new FileLauncher(url, this, new FileLauncher.FileLauncherCallback()
        {
            private void openUrl()
            {
                Intent i = new Intent(Flyers.this, CustomLink.class);
                i.putExtra("url", url);

                startActivity(i);
            }

            @Override
            public void noFileTypeHandlerFound()
            {
                openUrl();
            }

            @Override
            public boolean noPotentialActivities()
            {
                openUrl();
                return true;
            }

            @Override
            public @Nullable Boolean shouldDownloadFile()
            {
                return true;
            }
        });

        // The launcher itself is an async task and runs on the pooled executor, not the serial one
        // used for page loads.
        PLUtil.executePooledAsyncTask(launcher);
    }

    @Override
    protected void onDestroy()
    {
        PLUtil.unregisterReceiver(flyerChangedReceiver);
        super.onDestroy();
    }

    /** BroadcastReceiver to let us know that flyers have changed. */
    private BroadcastReceiver flyerChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // We want fresh data so go back to the first page of flyers
            page = 0;

            // Because page is now 0, onPostExecute clears flyersList before adding the fresh
            // results instead of appending to them.
            loadFlyers();
        }
    };

    /** Load the next page after user reaches end of current list */
    private void loadNextPage()
    {
        // The page is incremented before the task is created because doInBackground reads the
        // field when it runs; onPostExecute decrements it again if that page comes back empty.
        page++;
        loadingMore = true;

        addTask(PLUtil.executeSerialAsyncTask(new LoadFlyers()));

        // The footer spinner stays visible until onPostExecute hides it in either branch.
        loadingMoreView.setVisibility(View.VISIBLE);
    }

    /** On option item selected */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.ab_switch:
                // The preference defaults to true (grid). On a first tap the unset value reads as
                // true, false is stored, and the list is shown.
                SettingsManager.setBoolean(Setting.FlyerGridView, !SettingsManager.getBoolean(Setting.FlyerGridView, true));
                // Re-reads the value just stored, so visibility follows the persisted preference,
                // the same one onPostExecute applies after each load.
                if (SettingsManager.getBoolean(Setting.FlyerGridView, true))
                {
                    gridView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
                else
                {
                    gridView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /** Load the flyer thumbnail into the image view, or clear it if there is none */
    private void loadFlyerImage(final JSONObject flyerObj, final NetworkImageView imageView)
    {
        String imageUrl = flyerObj.optString("thumbnailUrl");
        if (PLUtil.validateString(imageUrl))
        {
            imageView.setImageUrl(imageUrl, NetworkUtil.getSharedImageLoader());
        }
        else
        {
            // Clearing with a null URL keeps a recycled row from showing the previous flyer's
            // thumbnail when this flyer has none.
            imageView.setImageUrl(null, null);
        }
    }

    /** AsyncTask to load next page of Flyers */
    private class LoadFlyers extends AsyncTask<Void, Void, List<JSONObject>>
    {
        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected List<JSONObject> doInBackground(Void... voids)
        {
            List<JSONObject> tmpFlyersList = new ArrayList<>();

            try
            {
                // Blocks this background thread on the Volley future until the response or a
                // failure arrives, using whatever page value is current when the task runs.
                JSONObject flyersObj = Api.FlyersGet(SettingsManager.getIntegerSet(Setting.FlyerOrgIDs), page, new VolleyFuture<JSONObject>()).get();

                try
                {
                    JSONArray flyersArray = flyersObj.getJSONArray("flyers");
                    for (int i = 0; i < flyersArray.length(); i++)
                    {
                        JSONObject flyerObj = flyersArray.getJSONObject(i);
                        tmpFlyersList.add(flyerObj);
                    }

                    // optBoolean defaults to false, so a response without "more" is treated as the
                    // last page.
                    finishedLoading = !flyersObj.optBoolean("more");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            catch (InterruptedException | ExecutionException e)
            {

            }

            // Returns whatever was collected. The list is empty when the request fails or the
            // "flyers" array cannot be read, and onPostExecute treats that the same as a page with
            // no flyers.
            return tmpFlyersList;
        }

        @Override
        protected void onPostExecute(List<JSONObject> list)
        {
            // An empty or failed later page leaves the flyers already shown, and is asked for
            // again when the last one is shown.
            if (list.isEmpty())
            {
                // An empty first page means there is nothing to show at all, so the empty view
                // replaces the content.
                if (page == 0)
                {
                    showEmpty(getString(R.string.No_placeholder_available, "flyers"));
                }
                else
                {
                    page--;
                    loadingMoreView.setVisibility(View.GONE);
                }
            }
            else
            {
                // Need to clear previous flyers results and start from scratch
                if (page == 0)
                {
                    flyersList.clear();
                }

                // Update flyerList and notify adapter of changes
                flyersList.addAll(list);

                // Both adapters are notified because they share flyersList, even though only one
                // is visible.
                listAdapter.notifyDataSetChanged();
                gridAdapter.notifyDataSetChanged();

                viewFlipper.setDisplayedChild(CONTENT_INDEX);
                loadingMoreView.setVisibility(View.GONE);

                // The grid/list choice is reapplied after every successful load, defaulting to
                // grid when the preference is unset.
                if (SettingsManager.getBoolean(Setting.FlyerGridView, true))
                {
                    listView.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                }
                else
                {
                    gridView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }

            loadingMore = false;
        }
    }

    /** Adapter for all flyers list, 1 flyer row for each flyer */
    private class FlyerListAdapter extends RecyclerView.Adapter<FlyerListAdapter.ViewHolder>
    {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = getLayoutInflater().inflate(R.layout.library_row, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            //load next page of flyers if possible
            if (!loadingMore && !finishedLoading && (position + 1) == getItemCount())
            {
                loadNextPage();
            }

            if (holder.loader != null)
            {
                holder.loader.cancel();
            }

            // Read after the possible loadNextPage call; that call only queues a task, so
            // flyersList is unchanged at this point.
            final JSONObject flyerObj = flyersList.get(position);
            loadFlyerImage(flyerObj, holder.imageView);

            holder.title.setText(flyerObj.optString("title"));
            holder.orgName.setText(flyerObj.optString("orgName"));
        }

        @Override
        public int getItemCount()
        {
            return flyersList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder
        {
            PLBitmapLoader loader;
            public NetworkImageView imageView;
            public TextView title;
            public TextView orgName;

            public ViewHolder(View v)
            {
                super(v);

                imageView = (NetworkImageView) v.findViewById(R.id.bookImage);
                // The same placeholder is shown both while the thumbnail loads and when it fails.
                imageView.setDefaultImageResId(R.drawable.peachjar_default);
                imageView.setErrorImageResId(R.drawable.peachjar_default);

                title = (TextView) v.findViewById(android.R.id.text1);

                orgName = (TextView) v.findViewById(android.R.id.text2);
                orgName.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Adapter for flyers grid, 1 grid view row per flyer */
    private class FlyerGridAdapter extends RecyclerView.Adapter<FlyerGridAdapter.ViewHolder>
    {
        /**
         * Returns the raw flyer JSON at that position, typed as Object.
         */
        public Object getItem(int position)
        {
            return flyersList.get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.flyer_grid_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            //load next page of flyers if possible
            if (!loadingMore && !finishedLoading && (position + 1) == getItemCount())
            {
                // Same last-row paging rule as the list adapter, so whichever view is visible
                // drives pagination.
                loadNextPage();
            }

            if (holder.loader != null)
            {
                holder.loader.cancel();
            }

            final JSONObject flyerObj = flyersList.get(position);
            loadFlyerImage(flyerObj, holder.imageView);

            holder.title.setText(flyerObj.optString("title"));
            holder.orgName.setText(flyerObj.optString("orgName"));
        }

        @Override
        public int getItemCount()
        {
            return flyersList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder
        {
            PLBitmapLoader loader;
            NetworkImageView imageView;
            TextView title;
            TextView orgName;

            public ViewHolder(View itemView)
            {
                super(itemView);

                // Grid cells use the platform icon/text1/text2 ids, while list rows use a
                // different image id from the library row layout.
                imageView = (NetworkImageView)itemView.findViewById(android.R.id.icon);
                title = (TextView) itemView.findViewById(android.R.id.text1);
                orgName = (TextView) itemView.findViewById(android.R.id.text2);
            }
        }
    }
}
