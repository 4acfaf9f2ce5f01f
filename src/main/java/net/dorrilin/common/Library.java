/*
 * Shows the library screen from intent extras right away, then asks the server once for fresh data
 * after the account has loaded. The intent supplies the organization id, the library's app and web
 * address, and a first balance. When accountLoaded runs, a single Api.accountLibrary request may
 * replace that balance and fills BookAdapter with the books. The loading view stays up until the
 * request succeeds, and a failure shows an error instead.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.ListRecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An account's library at one organization: its balance, the books it has out with their due
 * dates, and a button that opens the library's app or web page.
 */
public class Library extends PLAccountActivity {

    /**
     * Organization whose library is shown, from the "orgID" extra; 0 when the extra is missing.
     */
    private int orgID;
    /**
     * Web address of the library, used only when no app is given.
     */
    private String url;
    /**
     * App passed to ExternalApp.launch; any non-null value makes openLibrary use it instead of
     * url.
     */
    private String app;
    /**
     * Balance text from the intent, replaced by a non-empty balance from the server.
     */
    private String balance;
    /**
     * Set on the first accountLoaded so later calls do not send the request again.
     */
    private boolean requested = false;

    private ListRecyclerView listView;
    private BookAdapter adapter;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Library";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library);
        setTitle(R.string.Library);

        // getIntExtra falls back to 0 and getStringExtra to null for missing extras, which is what
        // showBalance and the open-button check test against.
        orgID = getIntent().getIntExtra("orgID", 0);
        url = getIntent().getStringExtra("url");
        app = getIntent().getStringExtra("app");
        balance = getIntent().getStringExtra("balance");

        ((TextView) findViewById(android.R.id.empty)).setText(getString(R.string.number_of_books, "0"));
        viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        listView = (ListRecyclerView) findViewById(android.R.id.list);
        listView.setAddDividers(true);
        listView.setEmptyViewFlipper(viewFlipper);
        adapter = new BookAdapter();
        listView.setAdapter(adapter);

        View openButton = findViewById(R.id.library_open);
        // The button appears only when openLibrary has something to open: an app, or a url that
        // passes validateString.
        if (app != null || PLUtil.validateString(url)) {
            openButton.setVisibility(View.VISIBLE);
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLibrary();
                }
            });
        } else {
            openButton.setVisibility(View.GONE);
        }

        // The intent's balance shows at once; accountLoaded may replace it later, and
        // showLoading(true) stays until that request succeeds.
        showBalance();
        showLoading(true);
    }

    /**
     * An app wins over the web page, as on the account screen.
     */
    private void openLibrary() {
        if (app != null) {
            ExternalApp.launch(app, this);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    private void showBalance() {
        TextView balanceView = (TextView) findViewById(R.id.library_balance);
        if (PLUtil.validateString(balance)) {
            balanceView.setText(getString(R.string.library_balance, balance));
            balanceView.setVisibility(View.VISIBLE);
        } else {
            balanceView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void accountLoaded() {
        // Only one library request is made per activity instance, however often accountLoaded
        // runs.
        if (requested) {
            return;
        }
        requested = true;

        Api.accountLibrary(accountID, orgID, new VolleyListener<JSONObject>(this) {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                // optString gives "" for a missing key, so an empty or absent balance keeps the
                // value from the intent instead of hiding it.
                if (PLUtil.validateString(response.optString("balance"))) {
                    balance = response.optString("balance");
                    showBalance();
                }

                // Entries that are not JSON objects are skipped, so for [{...}, 5, {...}] two rows
                // are shown, and a missing "books" array yields an empty list.
                List<JSONObject> books = new ArrayList<>();
                JSONArray jBooks = response.optJSONArray("books");
                if (jBooks != null) {
                    for (int i = 0; i < jBooks.length(); i++) {
                        JSONObject book = jBooks.optJSONObject(i);
                        if (book != null) {
                            books.add(book);
                        }
                    }
                }
                adapter.setRows(books);
                showLoading(false);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // The rows and balance on screen stay as they were, and only the error is shown.
                showError(getString(R.string.unable_to_retrieve, getString(R.string.Library)));
            }
        });
    }

    private class BookAdapter extends PLRecyclerViewAdapter<JSONObject, BookViewHolder> {

        @Override
        public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BookViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.library_row, parent, false));
        }

        @Override
        public void onBindViewHolder(BookViewHolder holder, int position) {
            JSONObject book = getRow(position);
            holder.title.setText(book.optString("title"));

            // Detail is the author, the due line, or both joined by a newline; when both are empty
            // it is hidden below. For example, with no author but a due date, only the due line
            // shows.
            String detail = book.optString("author");
            String dueDate = book.optString("dueDate");
            if (PLUtil.validateString(dueDate)) {
                // The server's due date is parsed by DateUtil and shown like "Mar 4, 2021" inside
                // the library_due string.
                String due = getString(R.string.library_due, DateUtil.formatDateTime(DateUtil.parseDateTime(dueDate), "MMM d, yyyy"));
                detail = PLUtil.validateString(detail) ? detail + "\n" + due : due;
            }
            holder.detail.setText(detail);
            holder.detail.setVisibility(PLUtil.validateString(detail) ? View.VISIBLE : View.GONE);

            String imageUrl = book.optString("imageUrl");
            // An empty imageUrl is passed as null so the view shows its default library image
            // instead of loading.
            holder.image.setImageUrl(PLUtil.validateString(imageUrl) ? imageUrl : null, NetworkUtil.getSharedImageLoader());
        }
    }

    private static class BookViewHolder extends RecyclerView.ViewHolder {
        NetworkImageView image;
        TextView title;
        TextView detail;

        BookViewHolder(View v) {
            super(v);
            image = (NetworkImageView) v.findViewById(R.id.bookImage);
            // The same library icon stands in while loading, on failure and when there is no
            // image.
            image.setDefaultImageResId(R.drawable.account_library);
            image.setErrorImageResId(R.drawable.account_library);
            title = (TextView) v.findViewById(android.R.id.text1);
            detail = (TextView) v.findViewById(android.R.id.text2);
        }
    }
}
