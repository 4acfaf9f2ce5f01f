/*
 * Volley request that decodes the response body to a String using the charset named in the
 * response headers, and UTF-8 when none is named. Every constructor hands its method, resource,
 * URL and listener to ApiRequest; the resource-only form fills in GET as the method.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

/**
 * Call the server api and get the response body as a String.
 * ApiStringRequest
 *
 */
public class ApiStringRequest extends ApiRequest<String> {

  public ApiStringRequest(PLUtil.HttpMethod method, String url, VolleyListener<String> listener) {
    super(method, url, listener);
  }

  public ApiStringRequest(VolleyListener<String> listener) {
    super(listener);
  }

  public ApiStringRequest(PLUtil.Resource resource, String url, VolleyListener<String> listener) {
    this(PLUtil.HttpMethod.GET, resource, url, listener);
  }

  public ApiStringRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<String> listener) {
    super(method, resource, url, listener);
  }

  @Override
  protected Response<String> parseNetworkResponse(NetworkResponse response) {
    try {
      // parseCharset reads the charset parameter of Content-Type, so "text/plain;
      // charset=ISO-8859-1" decodes as Latin-1, and a response with no charset decodes as utf-8.
      String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
      // parseCacheHeaders turns the response headers into the cache entry Volley keeps alongside
      // the text.
      return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      PLLog.error("Could not decode response", e);
      return Response.error(new ParseError(e));
    }
  }
}
