/*
 * Decodes the response body as text and parses it into a JSONArray for the listener. The charset
 * comes from the response headers, falling back to UTF-8. When setWrapObject(true) has been
 * called, the body must be a single JSON object, which is returned as a one-element array, so the
 * listener receives a JSONArray either way. Decoding and parsing failures are logged and returned
 * as a ParseError.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call the server api and get a JSONArray response.
 * ApiJsonArrayRequest
 *
 */
public class ApiJsonArrayRequest extends ApiJsonRequest<JSONArray> {

  /**
   * False unless setWrapObject(true) is called, so by default the body must be a JSON array.
   */
  private boolean wrapObject;

  public ApiJsonArrayRequest(PLUtil.HttpMethod method, String url, VolleyListener<JSONArray> listener) {
    super(method, url, listener);
  }

  public ApiJsonArrayRequest(VolleyListener<JSONArray> listener) {
    super(listener);
  }

  public ApiJsonArrayRequest(PLUtil.Resource resource, String url, VolleyListener<JSONArray> listener) {
    this(PLUtil.HttpMethod.GET, resource, url, listener);
  }

  public ApiJsonArrayRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<JSONArray> listener) {
    super(method, resource, url, listener);
  }

  public void setWrapObject(boolean wrap) {
    this.wrapObject = wrap;
  }

  @Override
  protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
    // Declared outside the try with a value so the JSONException handler can log the decoded body;
    // the handler reached on a decoding failure does not use it.
    String json = "";

    try {
      json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
      JSONArray ret;
      // Example: with wrapObject on, a body of {"id":1} becomes [{"id":1}]. A body that is already
      // an array fails with JSONException here, because JSONObject accepts only an object.
      if (wrapObject) {
        JSONObject obj = new JSONObject(json);
        ret = new JSONArray().put(obj);
      } else {
        ret = new JSONArray(json);
      }
      return Response.success(ret, HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      PLLog.error("Could not decode response", e);
      return Response.error(new ParseError(e));
    } catch (JSONException e) {
      // The full decoded body goes into the log, which shows exactly what failed to parse.
      PLLog.error("Error parsing json response: " + json, e);
      return Response.error(new ParseError(e));
    }
  }
}
