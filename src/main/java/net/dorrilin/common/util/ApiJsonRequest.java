package net.dorrilin.common.util;

import net.dorrilin.common.PLUtil;

/**
 * Parent of the API requests whose response is JSON (ApiJsonObjectRequest, ApiJsonArrayRequest);
 * each subclass parses the body into its own JSON type.
 *
 * @param <T> The JSON type the response is parsed into
 */
public abstract class ApiJsonRequest<T> extends ApiRequest<T> {

  /**
   * Each constructor only forwards to the matching ApiRequest constructor. Body parsing is left to
   * the subclass.
   */
  public ApiJsonRequest(PLUtil.HttpMethod method, String url, VolleyListener<T> listener) {
    super(method, url, listener);
  }

  public ApiJsonRequest(VolleyListener<T> listener) {
    super(listener);
  }

  public ApiJsonRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<T> listener) {
    super(method, resource, url, listener);
  }
}
