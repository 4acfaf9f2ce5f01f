package net.dorrilin.common.util.network;

import com.android.volley.VolleyError;

import java.io.File;
import java.net.URL;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiRequest;
import com.google.common.base.Charsets;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyListener;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * The parent class for all {@code ApiRequestBuilder}s that can build {@link ApiRequest}s.
 * 
 * 
 * @param <T> The type the response will be parsed into
 * @param <R> The type of request this builder will create
 */
public abstract class VolleyRequestBuilder<T, R extends ApiRequest<T>> {

	/** The UTF-8 content type */
	@SuppressWarnings("deprecation")
	protected ContentType UTF8ContentType = ContentType.create("text/plain", Charsets.UTF_8);

	/** The content body, if any */
	protected ContentBody body;
	/** The {@link MultipartEntityBuilder} will modify to build the body, if any */
	protected MultipartEntityBuilder bodyBuilder;
	/** The HTTP credentials to provide, if any */
	protected ApiRequest.Credentials credentials;
	/** The HTTP method to use */
	protected PLUtil.HttpMethod method;
	/** The {@link Api.Parameters} to send with this request, if any */
	protected Api.Parameters parameters;
	/** The optional {@link ApiRequest.ProgressListener} for this request */
	protected ApiRequest.ProgressListener progressListener;
	/** The {@link PLUtil.Resource} being requested */
	protected PLUtil.Resource resource;
	/** Whether or not we should use a streamed binary upload */
	protected boolean streamUpload;
	/** Replacements to insert into the URL template */
	protected Object[] substitutions;
	/** The listener for the response */
	protected VolleyListener<T> listener;
	/** The URL being requested */
	protected URL url;

	/**
	 * Parameters start as an empty collection, not null, so addParam and hasParams work without a
	 * null check.
	 */
	protected VolleyRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<T> listener) {
		this.parameters = new Api.Parameters();
		this.method = method;
		this.url = url;
		this.listener = listener;
	}

	protected VolleyRequestBuilder(PLUtil.Resource resource, VolleyListener<T> listener) {
		this.resource = resource;
		this.parameters = new Api.Parameters();
		// The method is read from the resource settings and cast, so a resource whose setting is
		// not an HttpMethod fails here with a ClassCastException.
		this.method = (PLUtil.HttpMethod) PLUtil.getResourceInfo(resource, PLUtil.ResourceSetting.HTTP_METHOD);
		this.listener = listener;
	}

	/**
	 * Method to add a binary-encoded body part to the request being built
	 * 
	 * @param name The name of the body part
	 * @param body The body
	 * @return This instance
	 */
	public VolleyRequestBuilder<T, R> addBinaryPart(String name, byte[] body) {
		initMultipart();
		bodyBuilder.addBinaryBody(name, body);
		return this;
	}

	/**
	 * Method to add a binary-encoded body part to the request being built
	 * 
	 * @param name The name of the body part
	 * @param body The body
	 * @param filename The filename to be sent with the body
	 * @return This instance
	 */
	public VolleyRequestBuilder<T, R> addBinaryPart(String name, byte[] body, String filename) {
		initMultipart();
		bodyBuilder.addBinaryBody(name, body, ContentType.APPLICATION_OCTET_STREAM, filename);
		return this;
	}

	/**
	 * Method to add a binary-encoded body part to the request being built
	 * 
	 * @param name The name of the body part
	 * @param body The body
	 * @param contentType The content type to send for the body part
	 * @param filename The filename to be sent with the body
	 * @return This instance
	 */
	public VolleyRequestBuilder<T, R> addBinaryPart(String name, byte[] body, ContentType contentType, String filename) {
		initMultipart();
		bodyBuilder.addBinaryBody(name, body, contentType, filename);
		return this;
	}

	/**
	 * Method to add a file body part to the request being built.
	 * 
	 * @param name The name of the body part
	 * @param file The file to be sent
	 * @return This instance
	 */
	public VolleyRequestBuilder<T, R> addFilePart(String name, File file) {
		initMultipart();
		bodyBuilder.addBinaryBody(name, file);
		return this;
	}

	/**
	 * Method to add a file body part to the request being built
	 * 
	 * @param name The name of the body part
	 * @param file The file to be sent
	 * @param filename The filename to be sent with the body
	 * @return This instance
	 */
	public VolleyRequestBuilder<T, R> addFilePart(String name, File file, String filename) {
		initMultipart();
		bodyBuilder.addBinaryBody(name, file, ContentType.APPLICATION_OCTET_STREAM, filename);
		return this;
	}

	/**
	 * Method to add a parameter to be sent as part of the request being built
	 * 
	 * @param name The name of the parameter
	 * @param value The value of the parameter
	 * @return This instance
	 * @see #withParams(Api.Parameters)
	 */
	public VolleyRequestBuilder<T, R> addParam(String name, Object value) {
		parameters.add(name, value);
		return this;
	}

	/**
	 * Utility method to add parameters to the body of the {@link ApiRequest} being built
	 * 
	 * @param request The request to which parameters should be added
	 * @see #withParams(Api.Parameters)
	 */
	protected void addParametersToBody(ApiRequest<T> request) {
		// Parameters are only set when validateCollection accepts them, so an empty collection
		// adds nothing to the body.
		if (PLUtil.validateCollection(parameters)) {
			request.setParams(parameters);
		}
	}

	/**
	 * Method to add a text body part to the request being built
	 * 
	 * @param name The name of the body part
	 * @param body The body
	 * @return This instance
	 */
	public VolleyRequestBuilder<T, R> addTextPart(String name, String body) {
		initMultipart();
		bodyBuilder.addTextBody(name, body, UTF8ContentType);
		return this;
	}

	/**
	 * Method used to build the {@link ApiRequest} from the settings attached to this instance.
	 * 
	 * @return The built {@code ApiRequest}
	 */
	public R build() {
		// On a URL failure the error goes to the listener and null is returned, so callers must
		// handle a null request.
		try {
			// Get the url that we'll be loading
			buildUrl();

			// Create the request
			R request = initRequest();

			// If we have credentials, set them on the request
			if (credentials != null) {
				// The order of the body branches sets the precedence: a JSON body wins over
				// multipart parts, and parameters go into the body only when neither exists.
				request.setCredentials(credentials);
			}

			// If we have a content body as a JSONObject
			if (body != null) {
				// Set it on the request
				request.setContentBody(body);
			} else if (bodyBuilder != null) {// If we have a multipart body
				// Build and set on the request
				request.setEntityBody(bodyBuilder.build());
			} else {// No body - add any parameters as request parameters
				// If we're using POST or PUT, add any parameters to the body
				if (method == PLUtil.HttpMethod.POST || method == PLUtil.HttpMethod.PUT) {
					// For other methods such as GET, parameters reach the request only through the
					// URL built from the resource.
					addParametersToBody(request);
				}
			}

			// Set stream upload status
			request.setStreamUpload(streamUpload);
			// Set upload progress listener
			request.setUploadProgressListener(progressListener);

			// Return the request
			return request;
		} catch (VolleyError e) {
			// The listener receives the error here, and then build falls through to return null.
			listener.onErrorResponse(e);
		}

		return null;
	}

	/** Builds and adds to the request queue */
	public R buildAndAdd() {
		R request = build();

		// If build returned null, the listener already has the error and nothing is queued.
		if (request == null) return null;

		listener.setRequest(request);

		NetworkUtil.getInstance().addToRequestQueue(request);

		return request;
	}

	/**
	 * Method used to load the correct request URL based on the settings attached to this instance
	 */
	protected void buildUrl() throws VolleyError {
		// An explicit URL skips resource resolution, so parameters and substitutions are left out
		// of it.
		if (url == null) {
			url = Api.urlForResource(resource, parameters, substitutions);
		}

		// This is reached when there was no explicit URL and the resource could not be turned into
		// one, for example when resource is null.
		if (url == null) {
			throw new VolleyError("Could not create request URL");
		}
	}

	/**
	 * This throws NullPointerException if withParams was given null.
	 */
	public boolean hasParams() {
		return !parameters.isEmpty();
	}

	/** Utility method to init the {@link MultipartEntityBuilder} instance we use for binary and multipart uploads */
	protected void initMultipart() {
		// The builder is created once and shared by every add*Part call, so parts add up in the
		// order they were added. A fixed boundary string is used for every request.
		if (bodyBuilder == null) {
			bodyBuilder = MultipartEntityBuilder.create().setStrictMode().setBoundary("---------------------------14737809831466499882746641449")
			    .setCharset(Charsets.UTF_8);
		}
	}

	/**
	 * Sets the HTTP credentials to be sent as part of the request being built.
	 * 
	 * @param username The HTTP basic auth username
	 * @param password The HTTP basic auth password
	 * @return This instance
	 */
	public VolleyRequestBuilder<T, R> setCredentials(String username, String password) {
		credentials = new ApiRequest.Credentials(username, password);
		return this;
	}

	/**
	 * Sets the request URL to be built<br />
	 * <br />
	 * 
	 * <strong>NOTE:</strong> Setting an explicit URL will cause any {@link Api.Parameters} attached to this builder not
	 * to be added to the URL!
	 * 
	 * @param url The URL this request should be made to
	 * @return This instance
	 * @see #withParams(Api.Parameters)
	 */
	public VolleyRequestBuilder<T, R> setURL(URL url) {
		this.url = url;
		return this;
	}

	/**
	 * Set whether or not this request should use a streaming upload
	 * 
	 * @param streamUpload Whether or not to use a streaming upload
	 * @return This instance
	 */
	public VolleyRequestBuilder<T, R> useStreamingUpload(boolean streamUpload) {
		this.streamUpload = streamUpload;
		return this;
	}

	/**
	 * Sets the body to be sent as part of the request being built.
	 * 
	 * @param body The {@link MultipartEntityBuilder} containing the request body
	 * @return This instance
	 */
	public VolleyRequestBuilder<T, R> withBody(MultipartEntityBuilder body) {
		// This replaces any parts already added; later add*Part calls append to this builder
		// because initMultipart sees it is not null.
		bodyBuilder = body;
		return this;
	}

	/**
	 * Sets the body to be sent as part of the request being built
	 * 
	 * @param body The body to be sent
	 * @return This instance
	 */
	public VolleyRequestBuilder<T, R> withJsonObjectBody(JSONObject body) {
		// A null JSONObject throws NullPointerException here. A non-null body takes precedence
		// over any multipart parts in build.
		this.body = new StringBody(body.toString(), ContentType.APPLICATION_JSON);

		return this;
	}

	/**
	 * Method to set the HTTP method to be used for this request
	 * 
	 * @param method The {@link PLUtil.HttpMethod} being used
	 * @return This instance
	 */
	public VolleyRequestBuilder<T, R> withMethod(PLUtil.HttpMethod method) {
		this.method = method;
		return this;
	}

	/**
	 * Sets the parameters to be used as part of the request being built.
	 * 
	 * @param params The parameters to send with this request
	 * @return This instance
	 * @see #addParam(String, Object)
	 */
	public VolleyRequestBuilder<T, R> withParams(Api.Parameters params) {
		// This replaces the whole collection, so parameters added earlier with addParam are
		// dropped.
		parameters = params;
		return this;
	}

	/**
	 * Sets the substitutions to be used for building the {@link PLUtil.Resource}'s URL
	 * 
	 * @param substitutions The values to insert into the URL template
	 * @return This instance
	 */
	public VolleyRequestBuilder<T, R> withSubstitutions(Object... substitutions) {
		this.substitutions = substitutions;
		return this;
	}

	/**
	 * Sets the {@link ApiRequest.ProgressListener} for this request
	 * 
	 * @param progressListener The progress listener to use
	 * @return This instance
	 */
	public VolleyRequestBuilder<T, R> withUploadProgressListener(ApiRequest.ProgressListener progressListener) {
		this.progressListener = progressListener;
		return this;
	}

	/** Abstract method for subclasses to override in creating their {@link ApiRequest} subclass */
	abstract protected R initRequest();

}
