/*
 * Shows the URL passed in the launching intent's "url" extra inside a WebViewFragment. If the
 * fragment manager restored one into the root container it is reused; otherwise a new one is
 * created with "address" and "refresh" arguments. A FileLauncher for the same URL then runs on a
 * pooled task. Its callback either starts the resolved external intent and finishes, or loads the
 * URL through the Google Docs viewer, or turns PDF mode off. Back presses and menu items go to the
 * fragment first, and a still-running launcher is cancelled on destroy.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CustomLink extends PLActivity
{
	protected WebViewFragment mWebViewFragment;
	private FileLauncher launcher;

	@Override
	public void onBackPressed()
	{
		// Only leave the activity if the WebView did not navigate back itself.
		if(!mWebViewFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Bundle b = new Bundle();
		final String url = getIntent().getStringExtra("url");
		b.putString("address", url);
		b.putBoolean("refresh", true);
		// A fragment found in R.id.root means the activity is being recreated and the fragment
		// manager restored it, so reusing it avoids attaching a second copy.
		final WebViewFragment restoredFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.root);
		mWebViewFragment = (restoredFragment != null) ? restoredFragment : (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), b);
		FrameLayout root = new FrameLayout(this);
		root.setId(R.id.root);
		setContentView(root);
		// Only a newly created fragment is added; a restored one is already attached to the
		// container.
		if(restoredFragment == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.root, mWebViewFragment).commit();
		}

		// Check that the network is available
		if(!PLUtil.isNetworkOn()) {
			showError(getString(R.string.network_required));
		}

		// Setup callback for resolving the URL
		final boolean launchExternalIntent = getIntent().getBooleanExtra("launchExternalIntent", true);
		launcher = new FileLauncher(url, this, new FileLauncher.FileLauncherCallback()
		{
			@Override
			public boolean launchFile(@NonNull String url, @Nullable File localFile, @NonNull final Intent launchIntent)
			{
				// When false, the launch intent is ignored and the document is shown through the
				// web viewer instead.
				if(launchExternalIntent) {
					startActivity(launchIntent);
					finish();
				}else {
					openInGoogleDocs();
				}

				return true;
			}

			@Override
			public boolean noPotentialActivities()
			{
				return openInGoogleDocs();
			}

			@Override
			public void noFileTypeHandlerFound()
			{
				// use regular WebView now
				openRegularUrl();
			}

			private boolean openInGoogleDocs()
			{
				mWebViewFragment.setPdf(true);
				mWebViewFragment.loadWebsite(getGoogleDocViewerUrl(url));
				return true;
			}

			private boolean openRegularUrl()
			{
				// No load is started here, so the fragment keeps the address it was created with.
				mWebViewFragment.setPdf(false);
				return true;
			}
		});
		// Resolution runs asynchronously, so these callbacks fire only after onCreate has
		// returned.
		PLUtil.executePooledAsyncTask(launcher);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		action_menu = menu;
		mWebViewFragment.onCreateOptionsMenu(menu, getMenuInflater());
		return true;
	}

	@Override
	protected void onDestroy()
	{
		// Only a task that is still running is cancelled; cancel(true) may also interrupt its
		// worker thread.
		if((launcher != null) &&
		   (launcher.getStatus() == AsyncTask.Status.RUNNING)) {
			launcher.cancel(true);
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()) {
			case android.R.id.home:
				// The Up button skips the fragment's own back handling and leaves the activity
				// directly, unlike the hardware back key.
				super.onBackPressed();
				return true;

			default:
				if (!mWebViewFragment.onOptionsItemSelected(item)) {
					return super.onOptionsItemSelected(item);
				}

				return true;
		}
	}

	public static String getGoogleDocViewerUrl(@NonNull String url)
	{
		String googleDocUrl =  "http://docs.google.com/viewer?embedded=true&url=";

		// URL needs to be encoded
		try {
			googleDocUrl += URLEncoder.encode(url, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 is reported as unsupported, the error is logged and the raw URL is appended
			// unencoded.
			PLLog.error("", e);
			googleDocUrl += url;
		}

		return googleDocUrl;
	}
}
