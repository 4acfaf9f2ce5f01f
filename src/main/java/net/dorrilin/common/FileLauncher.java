package net.dorrilin.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Works out which file type handler can open a URL, first by the URL text and then by the
 * Content-Type of a HEAD request. When the callback or the handler asks for it the file is
 * downloaded to PLUtil.getCachedFile(url) first. The file is then launched in an outside app, or
 * the callback is told that no handler or no app was found.
 */
public class FileLauncher extends AsyncTask<Void, Void, FileLauncher.FileTypeHandler>
{
	private final String url;
	private final Activity context;
	private final FileLauncherCallback callback;
	private final FileTypeHandler[] handlers = new FileTypeHandler[] {
		new PdfFileTypeHandler(),
		new EpubFileTypeHandler()
	};

	/**
	 * Each caller overrides what it needs. noFileTypeHandlerFound is always the caller's.
	 */
	public static abstract class FileLauncherCallback
	{
		/**
		 * Returning false lets the launcher start launchIntent itself.
		 */
		public boolean launchFile(@NonNull String url, @Nullable File localFile, @NonNull Intent launchIntent)
		{
			return false;
		}

		/**
		 * Returning false hands the case to the file type handler's noPotentialActivities.
		 */
		public boolean noPotentialActivities()
		{
			return false;
		}

		public abstract void noFileTypeHandlerFound();

		/**
		 * Null leaves the choice to the file type handler.
		 */
		@Nullable
		public Boolean shouldDownloadFile()
		{
			return null;
		}
	}

	/**
	 * One kind of file (PDF, EPUB) that can be recognised and opened outside the app.
	 */
	public static abstract class FileTypeHandler
	{
		public abstract boolean canHandleContentType(@NonNull String contentType);

		public abstract boolean canHandleUrl(@NonNull String url);

		public abstract void exceptionLaunchingActivity(@NonNull Exception e, @NonNull Activity context);

		@NonNull
		public abstract Intent getLaunchIntent(@NonNull String url, @Nullable File savedFile);

		public abstract void noPotentialActivities(@NonNull Activity context, @NonNull String url, @Nullable File savedFile);

		@NonNull
		public abstract List<ResolveInfo> potentialLaunchActivities();

		public abstract boolean shouldDownloadFile();
	}

	public FileLauncher(String url, Activity context, FileLauncherCallback callback)
	{
		super();
		this.url = url;
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected FileTypeHandler doInBackground(Void... params)
	{
		if(!PLUtil.validateString(url)) {
			return null;
		}

		for(FileTypeHandler handler : handlers) {
			if(handler.canHandleUrl(url)) {
				return handler;
			}
		}

		// The URL does not tell, so ask the server for the content type.
		HttpHead request = null;
		try {
			request = new HttpHead(url);
		} catch(IllegalArgumentException e) {
			PLLog.printStackTrace(e);
		}

		if(request != null) {
			try {
				// The session's token goes only to the district's own host.
				if(PLUtil.getVirtualHost().equalsIgnoreCase(request.getURI().getAuthority())) {
					request.setHeader("AUTH_TOKEN", PLUtil.getAuthToken());
				}
				HttpResponse response = (new DefaultHttpClient()).execute(request);
				Header[] headers = response.getHeaders("Content-Type");
				if(headers.length > 0 && !isCancelled()) {
					// Parameters such as "; charset=..." are not part of the type.
					String contentType = headers[0].getValue().split(";")[0].trim();
					for(FileTypeHandler handler : handlers) {
						if(handler.canHandleContentType(contentType)) {
							return handler;
						}
					}
				}
			} catch(IOException e) {
				PLLog.printStackTrace(e);
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(final FileTypeHandler handler)
	{
		if(handler == null) {
			callback.noFileTypeHandlerFound();
			return;
		}

		// Nothing is downloaded when no app could open the file.
		if(handler.potentialLaunchActivities().isEmpty()) {
			if(!callback.noPotentialActivities()) {
				handler.noPotentialActivities(context, url, null);
			}
			return;
		}

		Boolean download = callback.shouldDownloadFile();
		if(download == null) {
			download = handler.shouldDownloadFile();
		}

		if(download) {
			DownloadUrlAsyncTask downloadTask = new DownloadUrlAsyncTask(url, context, null, true, true)
			{
				@Override
				protected void onPostExecute(Boolean success)
				{
					super.onPostExecute(success);

					// A failed download still launches, with the remote URL instead of a file.
					File file = PLUtil.getCachedFile(url);
					launch(handler, success && file.exists() ? file : null);
				}
			};
			PLUtil.executePooledAsyncTask(downloadTask);
		} else {
			launch(handler, null);
		}
	}

	private void launch(@NonNull FileTypeHandler handler, @Nullable File localFile)
	{
		Intent launchIntent = handler.getLaunchIntent(url, localFile);
		if(!callback.launchFile(url, localFile, launchIntent)) {
			try {
				context.startActivity(launchIntent);
			} catch(Exception e) {
				PLLog.printStackTrace(e);
				handler.exceptionLaunchingActivity(e, context);
			}
		}
	}
}
