/*
 * Base for the app's Volley requests: it supplies the headers, body and retry policy, and routes
 * results through a VolleyListener. The constructor that takes a Resource logs the call. When
 * Volley delivers a result, it sends the elapsed time since construction to analytics, tagged
 * success or error. The body comes from a ContentBody if set, else an HttpEntity, else the params
 * built by setParams. writeTo streams the same choice and counts bytes when an upload progress
 * listener is set. When the listener is a VolleyFuture, get and getOrNull block for the result.
 * Subclasses only parse the response.
 */
package net.dorrilin.common.util;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.content.ContentBody;

public abstract class ApiRequest<T> extends Request<T> {

  /**
   * Timeout in milliseconds used for the retry policy of API requests.
   */
  public static final int TIMEOUT_MS = 0;

  /**
   * Null for the constructors that take no Resource, which turns off the analytics timing in
   * deliverResponse and deliverError.
   */
  protected final PLUtil.Resource resource;

  public interface ProgressListener {
    void transferred(long num);
  }

  /**
   * Reports the running total of bytes written after every write, not the size of that write.
   * Example: writes of 100 and then 50 bytes report 100, then 150.
   */
  public static class CountingOutputStream extends FilterOutputStream {

    private final ProgressListener listener;
    private long transferred;

    public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
      super(out);
      this.listener = listener;
      this.transferred = 0;
    }

    /**
     * Writes the whole slice to the wrapped stream at once rather than through
     * FilterOutputStream's byte-at-a-time default, then adds len to the total.
     */
    public void write(@NonNull byte[] b, int off, int len) throws IOException {
      out.write(b, off, len);
      this.transferred += len;
      this.listener.transferred(this.transferred);
    }

    public void write(int b) throws IOException {
      out.write(b);
      this.transferred++;
      this.listener.transferred(this.transferred);
    }
  }

  public static class Credentials {
    public final String username;
    public final String password;

    public Credentials(String username, String password) {
      this.username = username;
      this.password = password;
    }
  }

  protected VolleyListener<T> listener;
  protected ContentBody contentBody;
  protected HttpEntity entityBody;
  protected Map<String, String> params;
  protected boolean streamUpload = false;
  protected ProgressListener uploadProgressListener;
  protected Credentials credentials;
  /**
   * Compared with finished when a result is delivered to get the duration sent to analytics.
   */
  protected final long created;
  protected long finished;

  public ApiRequest(PLUtil.HttpMethod method, String url, VolleyListener<T> listener) {
    super(method.volleyMethod(), url, listener);
    this.listener = listener;
    this.resource = null;
    this.created = System.currentTimeMillis();

    // DefaultRetryPolicy takes the timeout, the retry count and the backoff multiplier, so this
    // allows one retry; setMaxRetryCount replaces the policy.
    DefaultRetryPolicy policy = new DefaultRetryPolicy(TIMEOUT_MS, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    setRetryPolicy(policy);
  }

  public ApiRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<T> listener) {
    super(method.volleyMethod(), url, listener);
    this.listener = listener;
    this.resource = resource;

    PLLog.debug("API", ">>> " + method + " " + url);

    this.created = System.currentTimeMillis();

    DefaultRetryPolicy policy = new DefaultRetryPolicy(TIMEOUT_MS, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    setRetryPolicy(policy);
  }

  /**
   * Passes GET, an empty URL and no error listener to Volley. created is 0 and resource is null,
   * so no timing is ever reported.
   */
  public ApiRequest(VolleyListener<T> listener) {
    super(Method.GET, "", null);
    this.created = 0;
    this.resource = null;
    this.listener = listener;

    DefaultRetryPolicy policy = new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    setRetryPolicy(policy);
  }

  /**
   * Order matters: timing first, then the listener's preErrorExtra hook, then logging, then a
   * BROADCAST_LOG_OUT broadcast on AuthFailureError. The listener's onErrorResponse runs last.
   */
  @Override
  public void deliverError(VolleyError error) {
    finished = System.currentTimeMillis();

    if (resource != null) {
      PLUtil.analyticsSendTiming("api", finished - created, resource.name(), "error");
    }

    if (listener.preErrorExtra != null) {
      listener.preErrorExtra.onErrorResponse(error);
    }

    PLLog.error("Volley error", error);
    // networkResponse is null when no response was received, so there is no body to log.
    if (error.networkResponse != null) {
      try {
        String data = new String(error.networkResponse.data,
            HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
        PLLog.error("Error Response:\n" + data);
      } catch (UnsupportedEncodingException e) {
      }
    }

    if (error instanceof AuthFailureError) {
      // Broadcast a log out on authentication failure.
      PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
    }

    listener.onErrorResponse(error);
  }

  /**
   * The preResponseExtra hook, if set, sees the parsed result before the listener's onResponse.
   */
  @Override
  protected void deliverResponse(T response) {
    finished = System.currentTimeMillis();

    if (resource != null) {
      PLUtil.analyticsSendTiming("api", finished - created, resource.name(), "success");
    }

    if (listener.preResponseExtra != null) {
      listener.preResponseExtra.onResponse(response);
    }

    listener.onResponse(response);
  }

  /**
   * Works only when the listener is a VolleyFuture and throws AssertionError otherwise; get, get
   * with a timeout, and getOrNull all go through here.
   */
  public VolleyFuture<T> getFuture() {
    if (!(listener instanceof VolleyFuture)) {
      throw new AssertionError("This method requires a VolleyFuture.");
    }
    return (VolleyFuture<T>) listener;
  }

  public T get() throws InterruptedException, ExecutionException {
    return getFuture().get();
  }

  public T get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    return getFuture().get(timeout, unit);
  }

  /**
   * contentBody takes precedence over entityBody, which takes precedence over params. An
   * IOException while serializing falls back to Volley's default body built from getParams.
   */
  @Override
  public byte[] getBody() throws AuthFailureError {
    if (contentBody != null) {
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        contentBody.writeTo(out);
        return out.toByteArray();
      } catch (IOException e) {
        return super.getBody();
      }
    } else if (entityBody != null) {
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entityBody.writeTo(out);
        return out.toByteArray();
      } catch (IOException e) {
        return super.getBody();
      }
    }

    return super.getBody();
  }

  /**
   * Follows the same precedence as getBody so the declared type matches the bytes sent.
   */
  @Override
  public String getBodyContentType() {
    if (contentBody != null) {
      return contentBody.getMimeType();
    } else if (entityBody != null) {
      return entityBody.getContentType().getValue();
    }

    return super.getBodyContentType();
  }

  /**
   * Setting credentials switches from the AUTH_TOKEN header to HTTP Basic auth over
   * "username:password" in Base64 without line wraps. The version, build, Android release and
   * language headers go out either way.
   */
  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    Map<String, String> headers = new HashMap<>();
    if (credentials == null) {
      headers.put("AUTH_TOKEN", PLUtil.getAuthToken());
    } else {
      headers.put("Authorization", "Basic " + Base64.encodeToString((credentials.username + ":" +
              credentials.password).getBytes(), Base64.NO_WRAP));
    }
    headers.put("APP_VERSION", PLApplication.getContext().getPackageName() + "-" + PLUtil.getBuildNumber());
    headers.put("APP_BUILD", String.valueOf(PLUtil.getBuildNumber()));
    headers.put("APP_VERSION_STRING", PLUtil.getVersionName());
    headers.put("ANDROID_VERSION", Build.VERSION.RELEASE);
    headers.put("PL_TRANSLATION_LANGUAGE", PLUtil.getLanguageID());

    return headers;
  }

  @Nullable
  public T getOrNull() {
    return getFuture().getOrNull();
  }

  /**
   * Null until setParams is called, in which case Volley's default body carries no form fields.
   */
  @Override
  protected Map<String, String> getParams() throws AuthFailureError {
    return params;
  }

  @Override
  protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

  /**
   * Builds a fresh map each call; if a name repeats, the last value wins.
   */
  public void setParams(Api.Parameters parameters) {
    params = new HashMap<>();
    for (NameValuePair nameValuePair : parameters) {
      params.put(nameValuePair.getName(), nameValuePair.getValue());
    }
  }

  public void setContentBody(ContentBody body) {
    this.contentBody = body;
  }

  public void setCredentials(Credentials credentials) {
    this.credentials = credentials;
  }

  public void setEntityBody(HttpEntity body) {
    this.entityBody = body;
  }

  /**
   * Keeps TIMEOUT_MS and the default backoff, changing only the retry count.
   */
  public void setMaxRetryCount(int requestRetry) {
    DefaultRetryPolicy policy = new DefaultRetryPolicy(TIMEOUT_MS, requestRetry, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    setRetryPolicy(policy);
  }

  public void setStreamUpload(boolean streamUpload) {
    this.streamUpload = streamUpload;
  }

  public void setUploadProgressListener(ProgressListener uploadProgressListener) {
    this.uploadProgressListener = uploadProgressListener;
  }

  public boolean useStreamingUpload() {
    return streamUpload;
  }

  /**
   * Uses the same body precedence as getBody but writes straight to out. The stream is wrapped for
   * progress counting only when an upload progress listener is set.
   */
  public void writeTo(OutputStream out) throws IOException, AuthFailureError {
    OutputStream actualOut = uploadProgressListener == null ? out : new CountingOutputStream(out, uploadProgressListener);
    if (contentBody != null) {
      contentBody.writeTo(actualOut);
    } else if (entityBody != null) {
      entityBody.writeTo(actualOut);
    } else {
      actualOut.write(getBody());
    }
  }
}
