/*
 * Decides off the UI thread whether a URL points to a PDF or EPUB document: first from ".pdf" or
 * ".epub" in the URL text, otherwise from a HEAD request's first Content-Type header. On a match,
 * when launchExternalIntent is set, the activity's downloadUrl is run on the UI thread.
 * onPostExecute then loads the URL in the web viewer or clears the fragment's PDF flag. launchPdf,
 * called separately, looks for an installed app for the type and opens the cached file, falling
 * back to a warning for EPUB or the web viewer for PDF. loadedInWebView keeps the viewer from
 * loading more than once.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class CheckIfPdfAsyncTask extends
		AsyncTask<Void, Long, Boolean> {
	private String url;
	private WebViewFragment webViewFragment;
	/**
	 * Set in doInBackground, so launchPdf and onPostExecute choose the right type only after the
	 * task has run.
	 */
	private boolean isEPub;
	private PLActivity activity;
	private boolean launchExternalIntent;
	private boolean loadedInWebView;

	public CheckIfPdfAsyncTask(String url, WebViewFragment webViewFragment,
			PLActivity activity) {
		// Defaults to launching an external app.
		this(url, webViewFragment, activity, true);
	}

	public CheckIfPdfAsyncTask(String url, WebViewFragment webViewFragment,
			PLActivity activity, boolean launchExternalIntent) {
		this.url = url;
		this.webViewFragment = webViewFragment;
		this.activity = activity;
		this.launchExternalIntent = launchExternalIntent;
		this.loadedInWebView = false;
	}

	@Override
	protected void onPreExecute() {
		if (webViewFragment != null) {
			webViewFragment.startLoadingSpinner();
		}
	}

	private void download() {
		if (launchExternalIntent) {
			// doInBackground runs on a worker thread, so the download is posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.downloadUrl(url, true);
				}
			});
		}
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		if (url == null || url.length() == 0) {
			return false;
		} else {
			// Substring match anywhere in the URL, query string included.
			isEPub = url.contains(".epub");
			if (url.contains(".pdf") || isEPub) {
				download();
				return true;
			} else {
				// Ask the server for the content type when the URL doesn't reveal it
				DefaultHttpClient client = new DefaultHttpClient();
				HttpHead request = null;
				try {
					// HttpHead throws IllegalArgumentException for a malformed URL; request then
					// stays null and the task returns false.
					request = new HttpHead(url);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				if (request != null) {
					HttpResponse response;
					try {
						response = client.execute(request);
						Header[] headers = response.getHeaders("Content-Type");
						// Only the first header is used and compared exactly, so a value with
						// parameters matches neither type.
						if (headers.length > 0) {
							Header header = headers[0];
							if (header.getValue().equals("application/pdf")) {
								download();
								return true;
							} else if (header.getValue().equals(
									"application/epub+zip")) {
								isEPub = true;
								download();
								return true;
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	private void showEPubWarning() {
		PLUtil.getAlertDialogBuilder(activity)
				.setCancelable(false)
				.setMessage(
						"No applications found that can open EPUB documents. Please download Google Play Books or another similar application.")
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								activity.finish();
							}
						}).show();
	}

	public void launchPdf() {
		// Without external launching the viewer is loaded here, and the app lookup below still
		// runs and updates setPdf.
		if (!launchExternalIntent) {
			openPdfUrlInGoogleDocs();
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String contentType = "application/pdf";
		if (isEPub) {
			contentType = "application/epub+zip";
		}
		intent.setType(contentType);
		final PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				0);
		if (list.size() > 0) {
			File file = PLUtil.getCachedFile(url);
			// A missing cache file becomes null, so setPdf receives false.
			if (!file.exists()) {
				file = null;
			}
			webViewFragment.setPdf(file != null);
			if (launchExternalIntent) {
				try {
					intent.setDataAndType(Uri.fromFile(file), contentType);
					activity.startActivity(intent);
					activity.finish();
				} catch (Exception e) {
					// Any launch failure falls back the same way as when no app is installed.
					PLLog.printStackTrace(e);
					if (isEPub) {
						showEPubWarning();
					} else {
						openPdfUrlInGoogleDocs();
					}
				}
			}
		} else {
			if (isEPub) {
				showEPubWarning();
			} else {
				openPdfUrlInGoogleDocs();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean isPdf) {
		// PDFs that are not launched externally open in the web viewer; EPUBs never do here.
		if (isPdf && !launchExternalIntent && !isEPub) {
			openPdfUrlInGoogleDocs();
		}
		if (!isPdf) {
			webViewFragment.setPdf(false);
		}
	}

	private void openPdfUrlInGoogleDocs() {
		if (webViewFragment != null && !loadedInWebView) {
			loadedInWebView = true;
			webViewFragment.loadWebsite(CustomLink.getGoogleDocViewerUrl(url));
		}
	}
}
