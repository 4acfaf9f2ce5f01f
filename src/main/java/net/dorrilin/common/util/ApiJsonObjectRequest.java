/*
 * Decodes the response body as text, using the charset from the response headers with UTF-8 as the
 * fallback, and parses it into a single JSONObject for the listener. A body that is not a JSON
 * object, such as an array, fails parsing. Decoding and parsing failures are both logged and
 * returned to Volley as a ParseError.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call the server api and get a JSONObject response.
 * ApiJsonObjectRequest
 *
 */
public class ApiJsonObjectRequest extends ApiJsonRequest<JSONObject> {

  public ApiJsonObjectRequest(PLUtil.HttpMethod method, String url, VolleyListener<JSONObject> listener) {
    super(method, url, listener);
  }

  public ApiJsonObjectRequest(VolleyListener<JSONObject> listener) {
    super(listener);
  }

  public ApiJsonObjectRequest(PLUtil.Resource resource, String url, VolleyListener<JSONObject> listener) {
    this(PLUtil.HttpMethod.GET, resource, url, listener);
  }

  public ApiJsonObjectRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<JSONObject> listener) {
    super(method, resource, url, listener);
  }

  @Override
  protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
    // Declared outside the try with a value so the JSONException handler can log the decoded body.
    String json = "";
    try {
      json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
      // Cache headers are parsed from the response so Volley can cache the result.
      return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      PLLog.error("Could not decode response", e);
      return Response.error(new ParseError(e));
    } catch (JSONException e) {
      PLLog.error("Error parsing json response: " + json, e);
      return Response.error(new ParseError(e));
    }
  }
}
