package net.dorrilin.common.util.network;

import java.net.URL;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;

/**
 * A subclass that builds {@link ApiJsonArrayRequest}s.
 * 
 * @see ApiJsonArrayRequest
 * 
 */
public class JsonArrayRequestBuilder extends VolleyRequestBuilder<JSONArray, ApiJsonArrayRequest> {

	/** Whether a single-object response is wrapped in a one-element array */
	protected boolean wrapObject;

	/**
	 * Used by the URL-based factory; the resource stays null, so the request is built from the
	 * explicit URL and method only.
	 */
	protected JsonArrayRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<JSONArray> listener) {
		super(method, url, listener);
	}

	/**
	 * Used by the resource-based factory; the URL is resolved later by buildUrl, and the HTTP
	 * method comes from the resource's settings.
	 */
	protected JsonArrayRequestBuilder(PLUtil.Resource resource, VolleyListener<JSONArray> listener) {
		super(resource, listener);
	}

	/**
	 * Sets whether the response is a single JSON object to be wrapped in a one-element array
	 * 
	 * @param wrapObject Whether to wrap the response object
	 * @return This instance
	 */
	public JsonArrayRequestBuilder wrapObject(boolean wrapObject) {
		// This defaults to false, so the response must already be an array unless it is set. It is
		// read only when initRequest builds the request, so it has to be set before that.
		this.wrapObject = wrapObject;
		return this;
	}

	/** {@inheritDoc} */
	@Override
	protected ApiJsonArrayRequest initRequest() {
		// url must be set by now, either by the URL factory or after buildUrl has resolved it from
		// the resource. A null url throws NullPointerException here.
		ApiJsonArrayRequest request = new ApiJsonArrayRequest(method, resource, url.toString(), listener);
		// The flag is copied onto each new request. Later calls to wrapObject do not reach a
		// request that is already built.
		request.setWrapObject(wrapObject);
		return request;
	}

	/**
	 * Public method to create {@code JsonArrayRequestBuilder} instances to build {@link ApiJsonArrayRequest}s
	 * 
	 * @param resource The {@link PLUtil.Resource} being requested
	 * @param listener The listener for the response
	 * @return The {@code JsonArrayRequestBuilder} instance
	 * @see #with(PLUtil.HttpMethod, URL, VolleyListener)
	 */
	public static JsonArrayRequestBuilder with(PLUtil.Resource resource, VolleyListener<JSONArray> listener) {
		return new JsonArrayRequestBuilder(resource, listener);
	}

	/**
	 * Public method to create {@code JsonArrayRequestBuilder} instances to build {@link ApiJsonArrayRequest}s
	 * 
	 * @param method The HTTP method
	 * @param url The URL being requested
	 * @param listener The listener for the response
	 * @return The {@code JsonArrayRequestBuilder} instance
	 * @see #with(PLUtil.Resource, VolleyListener)
	 */
	public static JsonArrayRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyListener<JSONArray> listener) {
		return new JsonArrayRequestBuilder(method, url, listener);
	}
}
