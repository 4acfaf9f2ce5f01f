package net.dorrilin.common;

/**
 * Told of the progress and the end of a {@link DownloadUrlAsyncTask}.
 */
public interface DownloadUrlAsyncTaskListener
{
	void onDownloadUrlProgress(String url, long sofar, long total);

	/**
	 * Cancellation is reported apart from completion, whose callback carries only a success flag.
	 */
	void onDownloadUrlCancelled(String url);

	void onDownloadUrlComplete(String url, boolean success);
}
