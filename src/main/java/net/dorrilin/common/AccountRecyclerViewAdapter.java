/*
 * Lists accounts in a RecyclerView under organization header rows, and a selected account row
 * opens AccountInfo. Each row holds either a header string or a ContentValues of account fields
 * (id, name, title, orgName, thumbnail). onCreateViewHolder maps the view-type int back to a
 * RowType by ordinal. Filtering comes from the FilterableRecyclerViewAdapter base, and
 * useServerFiltering swaps in ServerAccountFilter, which queries the search API and rebuilds the
 * rows from its JSON. showOrg controls whether the organization name appears on each row, and
 * category is sent with every search.
 */
package net.dorrilin.common;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("Convert2Diamond")
public class AccountRecyclerViewAdapter
        extends FilterableRecyclerViewAdapter<AccountRecyclerViewAdapter.Row, AccountRecyclerViewAdapter.ViewHolder>
        implements OnRecyclerViewItemSelectedListener {

    /**
     * When true, each account's second line includes the organization name.
     */
    public boolean showOrg = true;
    /**
     * Passed with every query made by ServerAccountFilter.
     */
    public final String category;

    public AccountRecyclerViewAdapter(String category) {
        super();
        this.category = category;
    }

    public AccountRecyclerViewAdapter(@NonNull List<Row> rawData, String category) {
        super(rawData);
        this.category = category;
    }

    @Override
    public long getItemId(int position) {
        Row row = getRow(position);

        // Header rows report -1 and account rows report their "id" value.
        return (row.type == RowType.HEADER)
                ? -1
                : ((ContentValues) row.data).getAsInteger("id");
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Row row = getRow(position);

        switch (row.type) {

            case ACCOUNT:
                ContentValues cv = (ContentValues) row.data;

                {
                    holder.text1.setText(cv.getAsString("name"));
                    // The second line is "title (orgName)" when a title exists and showOrg is
                    // true, the title alone when showOrg is false, and orgName alone when there is
                    // no title. For example, title "A-17" with org "North" gives "A-17 (North)".
                    String secondLine = "";

                    if (PLUtil.validateString(cv.getAsString("title"))) {
                        secondLine = cv.getAsString("title");
                        secondLine += (showOrg ? " (" + cv.getAsString("orgName") + ")" : "");
                    } else if (showOrg) {
                        secondLine = cv.getAsString("orgName");
                    }

                    // An empty second line hides text2, leaving a one-line row.
                    if (secondLine.length() > 0) {
                        holder.text2.setText(secondLine);
                        holder.text2.setVisibility(View.VISIBLE);
                    } else {
                        holder.text2.setVisibility(View.GONE);
                    }
                }

                {
                    final String imgURL = cv.getAsString("thumbnail");

                    if (PLUtil.validateString(imgURL)) {
                        //noinspection ConstantConditions
                        holder.imageView.setImageUrl(imgURL, NetworkUtil.getSharedImageLoader());
                    } else {
                        // Clearing the URL makes the reused view fall back to its default image
                        // instead of keeping the previous row's picture.
                        holder.imageView.setImageUrl(null, null);
                    }
                }

                break;

            case HEADER:
                holder.text1.setText((String) row.data);
                break;
        }
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewTypeInt) {
        // The view-type int is treated as a RowType ordinal.
        final RowType viewType = PLUtil.enumFromOrdinal(viewTypeInt, RowType.class);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Both RowType values are handled below, so a holder is always created for them.
        ViewHolder holder = null;

        switch (viewType) {

            case ACCOUNT:
                holder = new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false), viewType);
                break;

            case HEADER:
                holder = new ViewHolder(inflater.inflate(R.layout.new_list_header, parent, false), viewType);
                break;
        }

        return holder;
    }


    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder itemViewHolder, int position, long id) {

        Row row = getRow(position);

        // Tapping a header does nothing, and an account row opens AccountInfo with its id.
        switch (row.type) {
            case ACCOUNT:
                Intent i = new Intent(parent.getContext(), AccountInfo.class);
                i.putExtra("accountID", ((ContentValues) row.data).getAsInteger("id"));
                parent.getContext().startActivity(i);
                break;

            case HEADER:
                break;
        }
    }


    /**
     * Switches to the server filter. The filter is set on the main thread.
     */
    public void useServerFiltering() {
        PLUtil.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                setFilter(new ServerAccountFilter());
            }
        });
    }


    /**
     * Handles searching for account(s) via api
     */
    public class ServerAccountFilter extends DefaultFilter {

        @SuppressLint("DefaultLocale")
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // Updates the base filter's state before querying. Filter runs performFiltering on a
            // worker thread, so the blocking API call does not hold up the UI.
            currentlyFiltering = true;
            filterString = constraint;
            filtered = true;

            String query = filterString.toString().trim().toLowerCase();
            List<Row> filteredRawData = new ArrayList<Row>();

            // A query of one character or fewer returns an empty list without calling the server.
            // For example, "a" gives no rows while "ab" searches.
            if (query.length() > 1) {
                JSONObject jsonResults = Api.AccountsSearch(query, category, new VolleyFuture<JSONObject>()).getOrNull();

                if (jsonResults != null) {
                    // "organizationNames" lists the organization keys in order, and each name is
                    // also a key whose array holds that organization's accounts.
                    JSONArray names = jsonResults.optJSONArray("organizationNames");

                    for (int i = 0; i < names.length(); i++) {
                        final String orgName = names.optString(i);
                        JSONArray resultsAsJSONArray = jsonResults.optJSONArray(orgName);

                        // Organizations without accounts get no header, so every header is
                        // followed by at least one account row.
                        if (resultsAsJSONArray != null && resultsAsJSONArray.length() > 0) {
                            filteredRawData.add(Row.headerRow(orgName));

                            for (int j = 0; j < resultsAsJSONArray.length(); j++) {
                                JSONObject jsonObj = resultsAsJSONArray.optJSONObject(j);

                                ContentValues accountCV = new ContentValues();
                                accountCV.put("id", jsonObj.optInt("accountID"));
                                accountCV.put("name", jsonObj.optString("name"));
                                accountCV.put("orgName", jsonObj.optString("orgName"));

                                // externalID is stored as the "title" shown on the second line.
                                // When it is absent, no title is set and the row falls back to the
                                // organization name.
                                if (jsonObj.has("externalID")) {
                                    accountCV.put("title", jsonObj.optString("externalID"));
                                }

                                // optString gives an empty string when the thumbnail is missing.
                                accountCV.put("thumbnail", jsonObj.optString("thumbnail"));
                                filteredRawData.add(Row.accountRow(accountCV));
                            }
                        }
                    }
                }
            }

            // The list is also empty when the search result is null.
            return PLFilter.listResults(filteredRawData);
        }
    }


    /**
     * data is a header CharSequence or an account ContentValues, depending on which factory method
     * built the row.
     */
    public static class Row extends RecyclerViewRow<RowType> {

        protected Row(RowType rowType, Object data) {
            super(rowType, data);
        }

        public static Row accountRow(ContentValues data) {
            return new Row(RowType.ACCOUNT, data);
        }

        public static Row headerRow(CharSequence data) {
            return new Row(RowType.HEADER, data);
        }

    }

    public enum RowType {
        HEADER,
        ACCOUNT
    }

    /**
     * Looks up only the views for its row type. A header view is itself the TextView, so text2 and
     * imageView stay null for headers.
     */
    public class ViewHolder extends PLHeaderItemRecyclerViewHolder<Row> {

        final RowType rowType;
        TextView text1;
        TextView text2;
        NetworkImageView imageView;

        public ViewHolder(View view, RowType rowType) {
            super(view);
            this.rowType = rowType;

            switch (rowType) {
                case ACCOUNT:
                    text1 = view.findViewById(android.R.id.text1);
                    text2 = view.findViewById(android.R.id.text2);
                    imageView = view.findViewById(R.id.image);

                    //noinspection ConstantConditions
                    imageView.setDefaultImageResId(R.drawable.account_default);
                    // The same placeholder is shown while the image loads and when loading fails.
                    imageView.setErrorImageResId(R.drawable.account_default);
                    break;

                case HEADER:
                    text1 = (TextView) view;
                    break;
            }
        }

        @Override
        protected boolean rowIsHeader(@NonNull Row row) {
            return row.type == RowType.HEADER;
        }

        @NonNull
        @Override
        protected PLRecyclerViewAdapter<Row, ?> getAdapter() {
            return AccountRecyclerViewAdapter.this;
        }
    }
}
