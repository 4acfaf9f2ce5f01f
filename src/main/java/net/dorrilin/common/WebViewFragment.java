/*
 * Hosts a WebView that shows either a remote address or inline HTML, and keeps a refresh menu
 * item's spinner in step with page loading. onCreate reads the address, content and flags from the
 * fragment arguments, onCreateView builds and configures the WebView, and then the stored address
 * or content is loaded. On each link the page follows, PLWebViewClient starts a CheckPdfTask,
 * which sends an HTTP HEAD request off the main thread and, if the response is a PDF, reloads the
 * WebView with an embedded viewer URL. mLoading and mRefreshMenuItem are shared by the page
 * callbacks and the menu methods, so a spinner shows whichever of the two exists first.
 */
package net.dorrilin.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebViewFragment extends Fragment {

    /**
     * Created in onCreateView, so the methods that use it without a null check must run after the
     * view exists.
     */
    private WebView mBrowser;
    private MenuItem mRefreshMenuItem;
    /**
     * At most one of these is set by the load methods: loading one clears the other, and
     * onCreateView uses it to decide what to reload.
     */
    private String mAddress, mContent;
    /**
     * Set by onPageStarted and startLoadingSpinner and cleared by onPageFinished, so a menu item
     * attached later can still show the right spinner state.
     */
    private boolean mLoading = false;
    private boolean mShowRefresh;
    private boolean isPdf;

    /**
     * Lower-case file extensions, dot included, whose URLs skip the PDF HEAD request.
     */
    private static ArrayList<String> safeExtensions = new ArrayList<String>() {{
        add(".jpg");
        add(".png");
        add(".bmp");
        add(".gif");
        add(".html");
        add(".css");
        add(".txt");
        add(".js");
        add(".zip");
        add(".tar");
        add(".tgz");
        add(".gz");
    }};

    /**
     * Schemes for which a HEAD request is attempted; a null scheme is not rejected.
     */
    private static ArrayList<String> validSchemes = new ArrayList<String>() {{
        add("http");
        add("https");
    }};

    public WebViewFragment() {}

    public boolean isLoading() {
        return mLoading;
    }

    public boolean isPdf() {
        return isPdf;
    }
    public void setPdf(boolean isPdf) {
        this.isPdf = isPdf;
    }

    /**
     * The null base URL and "text/html"/utf-8 mean the content is shown as a standalone HTML page.
     * Before the view exists the content is only stored, and onCreateView loads it later.
     */
    public void loadData(String mContent) {
        this.mContent = mContent;
        this.mAddress = null;
        if (mBrowser != null) {
            mBrowser.loadDataWithBaseURL(null, mContent, "text/html", "utf-8", null);
        }
    }

    public void loadWebsite(String address) {
        this.mContent = null;
        this.mAddress = address;
        // Any address containing either substring is handed to an external viewer, and the hosting
        // activity is closed instead of loading it here.
        if (address.contains("youtube.com") || address.contains("youtu.be")) {
            PLLog.debug("Loading YouTube video: " + address);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
            startActivity(intent);
            getActivity().finish();
        } else {
            PLLog.debug("Loading Url: " + address);
            mBrowser.loadUrl(address);
        }
    }

    /**
     * Returns true only when it actually navigated back, so the caller can fall back to its own
     * back handling on false.
     */
    public boolean onBackPressed() {
        boolean changed = false;
        // Only go back when the previous history entry differs from the current one
        if (mBrowser.getOriginalUrl() != null && mBrowser.canGoBack()) {
            WebBackForwardList history = mBrowser.copyBackForwardList();
            String currentUrl = history.getCurrentItem().getUrl();
            // canGoBack guarantees an entry before the current index. This compares that entry's
            // URL, so a duplicate entry with the same URL makes the method return false instead of
            // staying on the same page.
            String previousUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
            if (!currentUrl.equals(previousUrl)) {
                mBrowser.goBack();
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave mShowRefresh false, whereas a bundle without "refresh" gives
        // true.
        Bundle args = getArguments();
        if (args != null) {
            this.mAddress = args.getString("address");
            this.mContent = args.getString("content");
            this.mShowRefresh = args.getBoolean("refresh", true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.webview, menu);
        mRefreshMenuItem = menu.findItem(R.id.menu_refresh);

        // Covers a load that began before the menu was created.
        if (this.mLoading) {
            mRefreshMenuItem.setActionView(R.layout.abs_refresh);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mBrowser = new WebView(getActivity());

        // showAsMobile=true turns off overview mode, the wide viewport and zoom controls, so the
        // page lays out at device width.
        boolean showAsMobile = false;
        if (getArguments() != null) {
           showAsMobile = getArguments().getBoolean("showAsMobile", false);
        }

        WebSettings settings = mBrowser.getSettings();
        settings.setLoadWithOverviewMode(!showAsMobile);
        settings.setUseWideViewPort(!showAsMobile);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(!showAsMobile);
        settings.setDefaultTextEncodingName("utf-8");
        // Mixed-content mode exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        mBrowser.setScrollbarFadingEnabled(true);
        mBrowser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        mBrowser.setWebViewClient(new PLWebViewClient());

        // An address takes precedence when both arguments are present.
        if (this.mAddress != null) {
            this.loadWebsite(this.mAddress);
        } else if (this.mContent != null) {
            this.loadData(this.mContent);
        }

        return mBrowser;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == R.id.menu_refresh) {
            mBrowser.reload();
        } else if (item.getItemId() == R.id.menu_open) {
            // With only inline content there is nothing to open externally, but the item is still
            // reported as handled.
            if (this.mAddress != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(this.mAddress));
                startActivity(intent);
            }
        } else {
            handled = false;
        }

        return handled;
    }

    public void refresh() {
        mBrowser.reload();
    }

    /**
     * Syncs a menu item supplied from outside with the current loading state, clearing any spinner
     * when idle.
     */
    public void setRefreshMenuItem(MenuItem refresh) {
        this.mRefreshMenuItem = refresh;
        if (this.mRefreshMenuItem != null) {
            if (this.mLoading) {
                this.mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            } else {
                this.mRefreshMenuItem.setActionView(null);
            }
        }
    }

    public void startLoadingSpinner() {
        mLoading = true;
        if (this.mRefreshMenuItem != null) {
            this.mRefreshMenuItem.setActionView(R.layout.abs_refresh);
        }
    }

    private class PLWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL itself, while the PDF check runs in
            // parallel and may replace the page when it finishes.
            boolean overrideUrl = false;
            new CheckPdfTask(url).execute();
            return overrideUrl;
        }

        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
            PLLog.debug(">>> Auth Request: " + host + " - " + realm);
            // Credentials saved for this host and realm are reused only if the handler allows it;
            // otherwise the user is asked.
            String[] storedCreds = view.getHttpAuthUsernamePassword(host, realm);
            if (storedCreds != null && handler.useHttpAuthUsernamePassword()) {
                PLLog.debug("Using stored credentials for username: " + storedCreds[0]);
                handler.proceed(storedCreds[0], storedCreds[1]);
            } else {
                PLLog.debug("Asking user for login credentials.");
                showLoginAlert(view, handler, host, realm);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Always stops the spinner, even though the load may still be replaced later by the
            // PDF check.
            mLoading = false;
            if (mRefreshMenuItem != null) {
                mRefreshMenuItem.setActionView(null);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mLoading = true;
            if (mRefreshMenuItem != null) {
                mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            }
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Refuse pages with certificate errors.
            handler.cancel();
        }

        /**
         * The dialog's callbacks must end with exactly one of proceed or cancel so the pending
         * request is answered.
         */
        private void showLoginAlert(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.login_dialog, null);

            TextView messageView = (TextView) dialogView.findViewById(R.id.login_message);
            messageView.setText(getString(R.string.website_requires_login, host));
            builder.setView(dialogView);

            builder.setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String username = ((EditText) dialogView.findViewById(R.id.login_username)).getText().toString();
                    String password = ((EditText) dialogView.findViewById(R.id.login_password)).getText().toString();
                    // Saves the entered pair so the next request for this host and realm can use
                    // it automatically.
                    view.setHttpAuthUsernamePassword(host, realm, username, password);
                    handler.proceed(username, password);

                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    handler.cancel();
                }
            });
            builder.setTitle(R.string.log_in);
            builder.create().show();
        }
    }

    private class CheckPdfTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * A new client per task, so each link check owns its own connection state.
         */
        private HttpClient client = new DefaultHttpClient();
        private String url;

        public CheckPdfTask(String url) {
            this.url = url;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean shouldCheck = true;
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            // For example, "mailto:x" gets shouldCheck=false here, but the extension test below
            // still runs.
            if (scheme != null && !validSchemes.contains(scheme)) {
                // URL is not an http or https address, such as mailto: or ssh:
                // Don't unnecessarily run a check on unacceptable hosts
                shouldCheck = false;
            }

            String filename = uri.getLastPathSegment();
            if (filename != null && filename.contains(".")) {
                filename = filename.toLowerCase();
                String extension = filename.substring(filename.lastIndexOf("."));
                PLLog.debug("Checking extension: " + extension);
                if (safeExtensions.contains(extension)) {
                    PLLog.debug("URL Extension '" + extension + "' is safe. Skipping PDF check.");
                    shouldCheck = false;
                }
            }

            if (shouldCheck) {
                PLLog.debug("Checking for PDF at URL: " + url);
                try {
                    // HEAD fetches only headers. Only the first Content-Type header is checked,
                    // and it must equal "application/pdf" exactly, so a value with parameters
                    // counts as not PDF. IO errors fall through to false.
                    HttpResponse response = client.execute(new HttpHead(url));
                    Header[] headers = response.getHeaders("Content-Type");
                    if (headers.length > 0 && headers[0].getValue().equals("application/pdf")) {
                        return true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isPdf) {
            if (isPdf) {
                Uri googleDocsUri = Uri.parse("https://docs.google.com/gview?embedded=true");
                // The original URL becomes a query-encoded "url" parameter of the viewer address.
                // onPostExecute runs on the main thread, so touching mBrowser here is allowed.
                String pdfUrl = googleDocsUri.buildUpon().appendQueryParameter("url", url).build().toString();
                mBrowser.loadUrl(pdfUrl);
            }
        }
    }
}
