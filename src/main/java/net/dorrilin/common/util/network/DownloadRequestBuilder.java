package net.dorrilin.common.util.network;

import java.io.File;
import java.net.URL;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiDownloadRequest;
import net.dorrilin.common.util.VolleyListener;

/**
 * A subclass that builds {@link ApiDownloadRequest}s.
 * 
 * @see ApiDownloadRequest
 * 
 */
public class DownloadRequestBuilder extends VolleyRequestBuilder<File, ApiDownloadRequest> {

	/** The local download path, if specified */
	protected String localPath;

	/**
	 * Used by the URL-based factory; the resource stays null, so the request is built from the
	 * explicit URL and method only.
	 */
	protected DownloadRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<File> listener) {
		super(method, url, listener);
	}

	/**
	 * Used by the resource-based factory; the URL is resolved later by buildUrl, and the HTTP
	 * method comes from the resource's settings.
	 */
	protected DownloadRequestBuilder(PLUtil.Resource resource, VolleyListener<File> listener) {
		super(resource, listener);
	}

	/**
	 * Specifies a local path to which to save this download
	 * 
	 * @param localPath The local path to save the file to
	 */
	public DownloadRequestBuilder toLocalPath(String localPath) {
		this.localPath = localPath;
		return this;
	}

	/** {@inheritDoc} */
	@Override
	protected ApiDownloadRequest initRequest() {
		// The URL is read here, so it must be set first; build calls buildUrl before this method
		// for that reason.
		ApiDownloadRequest request = new ApiDownloadRequest(method, resource, url.toString(), listener);

		// If we have a local path specified, set it on the request
		if (localPath != null) {
			request.setDownloadPath(localPath);
		}

		return request;
	}

	/**
	 * Public method to create {@code DownloadRequestBuilder} instances to build {@link ApiDownloadRequest}s
	 * 
	 * @param resource The {@link PLUtil.Resource} being requested
	 * @param listener The listener for the response
	 * @return The {@code DownloadRequestBuilder} instance
	 * @see #with(PLUtil.HttpMethod, URL, VolleyListener)
	 */
	public static DownloadRequestBuilder with(PLUtil.Resource resource, VolleyListener<File> listener) {
		return new DownloadRequestBuilder(resource, listener);
	}

	/**
	 * Public method to create {@code DownloadRequestBuilder} instances to build {@link ApiDownloadRequest}s
	 * 
	 * @param method The HTTP method
	 * @param url The URL being requested
	 * @param listener The listener for the response
	 * @return The {@code DownloadRequestBuilder} instance
	 * @see #with(PLUtil.Resource, VolleyListener)
	 */
	public static DownloadRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyListener<File> listener) {
		return new DownloadRequestBuilder(method, url, listener);
	}
}
