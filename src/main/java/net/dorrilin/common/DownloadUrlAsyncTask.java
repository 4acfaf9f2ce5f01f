package net.dorrilin.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadUrlAsyncTask extends AsyncTask<Void, Long, Boolean>
{
	private static final int BUFFER_SIZE = 56*1024; // 56 kB
	private static final float PROGRESS_MODIFIER = 1024.0f; //  We convert to kB
	private static final float PROGRESS_REPORT_THRESHOLD = 0.005f;  // Don't report progress unless there was 0.5% progress
	public final String url;
	protected boolean progressDialogIndeterminate;
	protected ProgressDialog progressDialog;
	protected boolean showProgressDialog;
	protected boolean progressDialogCancellable;
	protected Context displayContext;
	protected DownloadUrlAsyncTaskListener listener;
	protected boolean deleteFileIfFailed;
	protected long lastProgressReportBytes = 0;
	private long progressThresholdBytes = 0;  // How much progress must increase before it is reported.

	public DownloadUrlAsyncTask(final String url_, final Context displayContext_, final DownloadUrlAsyncTaskListener listener_,
								boolean showProgressDialog_, boolean progressDialogCancellable_)
	{
		super();
		url = url_;
		displayContext = displayContext_;
		listener = listener_;
		showProgressDialog = showProgressDialog_;
		progressDialogCancellable = progressDialogCancellable_;
		progressDialogIndeterminate = false;
		deleteFileIfFailed = true;
	}

	public final void setProgressDialogIndeterminate(boolean indeterminate)
	{
		progressDialogIndeterminate = indeterminate;

		if(progressDialog != null) {
			progressDialog.setIndeterminate(progressDialogIndeterminate);
		}
	}

	public final void setDeleteFileIfFailed(boolean deleteFileIfFailed)
	{
		this.deleteFileIfFailed = deleteFileIfFailed;
	}

	public final ProgressDialog getProgressDialog()
	{
		return progressDialog;
	}

	@Override
	protected void onPreExecute()
	{
		if(showProgressDialog) {
			progressDialog = new ProgressDialog(displayContext);
			progressDialog.setTitle(displayContext.getString(R.string.Downloading));
			progressDialog.setCancelable(progressDialogCancellable);
			progressDialog.setIndeterminate(progressDialogIndeterminate);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			if(progressDialogCancellable) {
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, displayContext.getString(R.string.cancel),
										 new DialogInterface.OnClickListener()
										 {
											 @Override
											 public void onClick(DialogInterface dialog, int which)
											 {
												 progressDialog.cancel();
											 }
										 });
			}
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				// Dialog interface cancel listener gives a different interface than what we need for the method so we wrap our logic in here.
				@Override
				public void onCancel(DialogInterface dialog_)
				{
					cancel(true);
				}
			});
			progressDialog.show();
		}
	}

	@Override
	protected void onProgressUpdate(final Long... values)
	{
		final Long sofar = values[0];
		final Long total = values[1];
		if(progressDialog != null) {
			progressDialog.setMax((int) (total/PROGRESS_MODIFIER));
			progressDialog.setProgress((int) (sofar/PROGRESS_MODIFIER));
		}

		if(listener != null) {
			listener.onDownloadUrlProgress(url, sofar, total);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		// Determine if we've downloaded the file before or if we will need to fetch it

		final File file = PLUtil.getCachedFile(url);

		if(!file.exists()) {
			FileOutputStream fileOutputStream = null;
			try {
				final URL u = new URL(url);

				// Execute this URL as a request so that the authorization header can be added, for
				// the district's own host only.
				final HttpGet getRequest = new HttpGet(u.toURI());
				if(PLUtil.getVirtualHost().equalsIgnoreCase(u.getAuthority())) {
					getRequest.setHeader("AUTH_TOKEN", PLUtil.getAuthToken());
				}

				// Download the response from the URL
				final HttpResponse response = (new DefaultHttpClient()).execute(getRequest);

				// Verify that the request response is 200
				int code = response.getStatusLine().getStatusCode();
				if(code != HttpURLConnection.HTTP_OK) {

					// Attachments can be removed by users so simply return false
					// if the attachment is not found
					if(code == HttpURLConnection.HTTP_NOT_FOUND) {
						return false;
					}

					throw new HttpException(String.format("HTTP Status Code %1$s received when trying to download url.",
														  response.getStatusLine().getStatusCode()));
				}

				// Convert the client response to the actual file
				final HttpEntity entity = response.getEntity();
				if(entity != null) {
					final long totalBytes = entity.getContentLength();
					long bytesSoFar = 0;
					BufferedInputStream inputStream = null;
					try {
						inputStream = new BufferedInputStream(entity.getContent(), BUFFER_SIZE);
						final File partFile = new File(file.getPath() + ".part");
						fileOutputStream = new FileOutputStream(partFile);
						final byte[] buffer = new byte[BUFFER_SIZE];
						int len = 0;
						while(len != -1) {
							bytesSoFar += len;
							checkProgress(bytesSoFar, totalBytes);

							// Check for cancellation here around each call
							// to write
							if(isCancelled()) {
								return false;
							}

							fileOutputStream.write(buffer, 0, len);
							len = inputStream.read(buffer, 0, BUFFER_SIZE);
						}

						fileOutputStream.close();
						return partFile.renameTo(file);
					} catch(Exception e) {
						PLLog.printStackTrace(e);
						return false;
					}
				}

				// A response without an entity counts as a success
				return true;
			} catch(final Exception e) {
				PLLog.printStackTrace(e);
			} finally {
				if(fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch(Exception e) {
						// do nothing
					}
				}
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onCancelled()
	{
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if(deleteFileIfFailed) {
			deleteFile();
		}

		if(listener != null) {
			listener.onDownloadUrlCancelled(url);
		}
	}

	@Override
	protected void onPostExecute(final Boolean success)
	{
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if(!success && deleteFileIfFailed) {
			deleteFile();
		}

		if(listener != null) {
			listener.onDownloadUrlComplete(url, success);
		}
	}

	private void deleteFile()
	{
		final File file = PLUtil.getCachedFile(url);
		if(file.exists()) {
			file.delete();
		}
	}

	private void checkProgress(Long sofar, Long total)
	{
		// If we didn't determine a threshold, then do that now
		if(progressThresholdBytes == 0) {
			progressThresholdBytes = (int) (total*PROGRESS_REPORT_THRESHOLD);
		}

		if(sofar > lastProgressReportBytes + progressThresholdBytes) {
			lastProgressReportBytes = sofar;
			publishProgress(sofar, total);
		}
	}
}
