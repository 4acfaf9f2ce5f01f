package net.dorrilin.common.util.network;

import java.net.URL;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiStringRequest;
import net.dorrilin.common.util.VolleyListener;

/**
 * A subclass that builds {@link ApiStringRequest}s.
 * 
 * @see ApiStringRequest
 * 
 */
public class StringRequestBuilder extends VolleyRequestBuilder<String, ApiStringRequest> {

	/**
	 * Used by the URL-based factory; the resource stays null, so the request is built from the
	 * explicit URL and method only.
	 */
	protected StringRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<String> listener) {
		super(method, url, listener);
	}

	/**
	 * Used by the resource-based factory; the URL is resolved later by buildUrl, and the HTTP
	 * method comes from the resource's settings.
	 */
	protected StringRequestBuilder(PLUtil.Resource resource, VolleyListener<String> listener) {
		super(resource, listener);
	}

	/** {@inheritDoc} */
	@Override
	protected ApiStringRequest initRequest() {
		// url must be set by now, either by the URL factory or after buildUrl has resolved it from
		// the resource. A null url throws NullPointerException here. For the URL form the resource
		// is passed as null.
		return new ApiStringRequest(method, resource, url.toString(), listener);
	}

	/**
	 * Public method to create {@code StringRequestBuilder} instances to build {@link ApiStringRequest}s
	 * 
	 * @param resource The {@link PLUtil.Resource} being requested
	 * @param listener The listener for the response
	 * @return The {@code StringRequestBuilder} instance
	 * @see #with(PLUtil.HttpMethod, URL, VolleyListener)
	 */
	public static StringRequestBuilder with(PLUtil.Resource resource, VolleyListener<String> listener) {
		// The HTTP method is not given here. It comes from the resource's settings.
		return new StringRequestBuilder(resource, listener);
	}

	/**
	 * Public method to create {@code StringRequestBuilder} instances to build {@link ApiStringRequest}s
	 * 
	 * @param method The HTTP method
	 * @param url The URL being requested
	 * @param listener The listener for the response
	 * @return The {@code StringRequestBuilder} instance
	 * @see #with(PLUtil.Resource, VolleyListener)
	 */
	public static StringRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyListener<String> listener) {
		// The resource stays null, so the request has only this method and URL to go by.
		return new StringRequestBuilder(method, url, listener);
	}
}
