package net.dorrilin.common.util.network;

import java.net.URL;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONObject;

/**
 * A subclass that builds {@link ApiJsonObjectRequest}s.
 * 
 * @see ApiJsonObjectRequest
 * 
 */
public class JsonObjectRequestBuilder extends VolleyRequestBuilder<JSONObject, ApiJsonObjectRequest> {

	/**
	 * Used by the URL-based factory; the resource stays null, so the request is built from the
	 * explicit URL and method only.
	 */
	protected JsonObjectRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<JSONObject> listener) {
		super(method, url, listener);
	}

	/**
	 * Used by the resource-based factory; the URL is resolved later by buildUrl, and the HTTP
	 * method comes from the resource's settings.
	 */
	protected JsonObjectRequestBuilder(PLUtil.Resource resource, VolleyListener<JSONObject> listener) {
		super(resource, listener);
	}

	/** {@inheritDoc} */
	@Override
	protected ApiJsonObjectRequest initRequest() {
		// url must be set by now, either by the URL factory or after buildUrl has resolved it from
		// the resource. A null url throws NullPointerException here. The resource is passed as
		// well, and it is null for the URL form.
		return new ApiJsonObjectRequest(method, resource, url.toString(), listener);
	}

	/**
	 * Public method to create {@code JsonObjectRequestBuilder} instances to build {@link ApiJsonObjectRequest}s
	 * 
	 * @param resource The {@link PLUtil.Resource} being requested
	 * @param listener The listener for the response
	 * @return The {@code JsonObjectRequestBuilder} instance
	 * @see #with(PLUtil.HttpMethod, URL, VolleyListener)
	 */
	public static JsonObjectRequestBuilder with(PLUtil.Resource resource, VolleyListener<JSONObject> listener) {
		return new JsonObjectRequestBuilder(resource, listener);
	}

	/**
	 * Public method to create {@code JsonObjectRequestBuilder} instances to build {@link ApiJsonObjectRequest}s
	 * 
	 * @param method The HTTP method
	 * @param url The URL being requested
	 * @param listener The listener for the response
	 * @return The {@code JsonObjectRequestBuilder} instance
	 * @see #with(PLUtil.Resource, VolleyListener)
	 */
	public static JsonObjectRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyListener<JSONObject> listener) {
		// The resource stays null, so the request has only this method and URL to go by.
		return new JsonObjectRequestBuilder(method, url, listener);
	}
}
