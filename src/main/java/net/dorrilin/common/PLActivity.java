package net.dorrilin.common;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONObject;

/**
 * Base of the screens. It keeps the screen's background tasks and Volley requests and cancels them
 * when the screen is destroyed, shows loading and errors, downloads files and loads bitmaps and
 * directories for its subclasses, applies the {@code title} extra as the screen's title and sends
 * the screen's analytics view.
 */
public abstract class PLActivity extends FragmentActivity
        implements Organization.OrganizationsLoadedCallback, DownloadUrlAsyncTaskListener {

    /**
     * The options menu, set in {@link #onCreateOptionsMenu(Menu)}.
     */
    protected Menu action_menu;

    /**
     * Tasks started for this screen; each is cancelled in onDestroy.
     */
    private final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();

    /**
     * Requests in flight for this screen (added and removed by {@link VolleyListener}, also from
     * worker threads); each is cancelled in onDestroy.
     */
    private final Set<Request<?>> volleyRequests = Collections.synchronizedSet(new HashSet<Request<?>>());

    /**
     * The spinner shown over the content by {@link #showLoading(boolean)}; made on first use.
     */
    private ProgressBar loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Callers pass the title of the screen they open; it may be a String or a CharSequence.
        CharSequence title = getIntent().getCharSequenceExtra("title");
        if (title != null) {
            setTitle(title.toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sent here rather than in onCreate, since subclasses build the name from fields their
        // onCreate sets. An empty name sends nothing.
        String viewTitle = getAnalyticsViewTitle();
        if (PLUtil.validateString(viewTitle)) {
            PLUtil.analyticsSendView(viewTitle);
        }
    }

    @Override
    protected void onDestroy() {
        synchronized (tasks) {
            for (AsyncTask<?, ?, ?> task : tasks) {
                if (task != null) {
                    task.cancel(true);
                }
            }
            tasks.clear();
        }

        synchronized (volleyRequests) {
            for (Request<?> request : volleyRequests) {
                if (request != null) {
                    request.cancel();
                }
            }
            volleyRequests.clear();
        }

        super.onDestroy();
    }

    /**
     * The name of this screen in analytics. An empty name sends no view.
     */
    protected String getAnalyticsViewTitle() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        action_menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves this screen for the one below it (notifications build that stack).
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows or hides a spinner over the content of the screen.
     */
    public void showLoading(boolean showLoading) {
        if (showLoading) {
            if (loadingView == null) {
                loadingView = new ProgressBar(this);
                loadingView.setIndeterminate(true);
            }
            // setContentView drops the views added to the content, so it is added again then.
            if (loadingView.getParent() == null) {
                addContentView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            loadingView.setVisibility(View.VISIBLE);
        } else if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the text of the layout's empty view ({@code android.R.id.empty}), if it has one.
     */
    public void setEmptyText(@StringRes int emptyTextRes) {
        setEmptyText(getText(emptyTextRes));
    }

    /**
     * Sets the text of the layout's empty view ({@code android.R.id.empty}), if it has one.
     */
    public void setEmptyText(final CharSequence text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View emptyView = findViewById(android.R.id.empty);
                if (emptyView instanceof TextView) {
                    ((TextView) emptyView).setText(text);
                }
            }
        });
    }

    /**
     * Stops the loading indicator and shows the message in a dialog.
     */
    public void showError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading(false);
                PLUtil.getAlertDialogBuilder(PLActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * Keeps the task so that it is cancelled when this screen is destroyed.
     */
    public void addTask(AsyncTask<?, ?, ?> task) {
        synchronized (tasks) {
            // Finished tasks need no cancelling.
            Iterator<AsyncTask<?, ?, ?>> it = tasks.iterator();
            while (it.hasNext()) {
                AsyncTask<?, ?, ?> t = it.next();
                if (t == null || t.getStatus() == AsyncTask.Status.FINISHED) {
                    it.remove();
                }
            }
            tasks.add(task);
        }
    }

    public void addVolleyRequest(Request<?> request) {
        volleyRequests.add(request);
    }

    public void removeVolleyRequest(Request<?> request) {
        volleyRequests.remove(request);
    }

    /**
     * Downloads the url into {@link PLUtil#getCachedFile(String)} (unless it is there already),
     * then calls {@link #onDownloadUrlComplete(String, boolean)}.
     *
     * @param showProgress whether to show a cancellable progress dialog while downloading
     */
    public void downloadUrl(String url, boolean showProgress) {
        DownloadUrlAsyncTask task = new DownloadUrlAsyncTask(url, this, this, showProgress, true);
        addTask(task);
        PLUtil.executePooledAsyncTask(task);
    }

    @Override
    public void onDownloadUrlProgress(String url, long sofar, long total) {
    }

    @Override
    public void onDownloadUrlCancelled(String url) {
    }

    /**
     * Subclasses open the downloaded file; this tells the user when the download failed.
     */
    @Override
    public void onDownloadUrlComplete(String url, boolean success) {
        if (!success) {
            showError(getString(R.string.unable_to_retrieve, "file"));
        }
    }

    /**
     * Loads the url's image at the given size in the background, sharing a load already running
     * for the same url and size. The callback gets the url as its key.
     */
    public PLUtil.LoadBitmapTask loadBitmap(String url, int width, int height, PLUtil.BitmapLoadedCallback callback) {
        String key = PLBitmapCache.cacheKey(url, width, height);
        PLUtil.LoadBitmapTask task = PLUtil.loadBitmapTasks.get(key);
        if (task == null) {
            task = new PLUtil.LoadBitmapTask(url, width, height, callback, this);
            PLUtil.loadBitmapTasks.put(key, task);
            PLUtil.executePooledAsyncTask(task, new Void[0]);
        } else {
            task.addCallback(callback);
        }
        return task;
    }

    /**
     * Told that the bitmap cached under {@code cacheKey} ({@link PLBitmapCache#cacheKey}) is ready.
     */
    public void bitmapLoaded(String cacheKey) {
    }

    /**
     * Gets the directory, from the database while it is fresh and from the server otherwise (and
     * saves it), then calls {@link #directoryLoaded(Directory)}.
     */
    protected void loadDirectory(final int directoryID) {
        Directory directory = null;
        if (!PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, directoryID)) {
            directory = DatabaseUtil.queryForId(Directory.class, directoryID);
        }

        if (directory != null) {
            directoryLoaded(directory);
        } else {
            Api.DirectoryGet(directoryID, new VolleyListener<JSONObject>(this) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    showError(getString(R.string.unable_to_retrieve, "directory information"));
                }

                @Override
                public void onResponse(JSONObject jsonObject) {
                    super.onResponse(jsonObject);
                    Directory loaded = Directory.fromJSON(jsonObject);

                    // The update time is recorded only if saving worked, so a failed save is
                    // fetched again next time.
                    if (DatabaseUtil.createOrUpdate(loaded)) {
                        PLUtil.setUpdatedTime(PLUtil.Resource.DIRECTORY, directoryID);
                    }

                    directoryLoaded(loaded);
                }
            });
        }
    }

    /**
     * Runs once {@link #loadDirectory(int)} has the directory.
     */
    protected void directoryLoaded(Directory directory) {
    }

    @Override
    public void organizationsLoaded(@Nullable List<Organization> orgs) {
    }

    /**
     * Opens the picture shown in the tapped image view in the image viewer (the target of
     * {@code android:onClick="viewImage"}). The picture is saved to a cache file for the viewer.
     */
    public void viewImage(View v) {
        if (!(v instanceof ImageView) || !(((ImageView) v).getDrawable() instanceof BitmapDrawable)) {
            return;
        }

        Bitmap bitmap = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
        File file = PLUtil.getCachedFile("viewImage-" + getClass().getSimpleName() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            PLLog.printStackTrace(e);
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        PLUtil.viewImage(this, file);
    }
}
