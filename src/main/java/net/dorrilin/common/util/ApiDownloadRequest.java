/*
 * Saves the raw body of a Volley response to a file and delivers that File to the listener. With
 * no download path set, the target file is the one PLUtil.getCachedFile returns for the request
 * URL. Otherwise it is the path given through setDownloadPath. Write failures are logged and
 * returned as a ParseError, so they reach the listener's error path instead of its success path.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

public class ApiDownloadRequest extends ApiRequest<File> {
  private String downloadPath;

  public ApiDownloadRequest(PLUtil.HttpMethod method, String url, VolleyListener<File> listener) {
    super(method, url, listener);
  }

  public ApiDownloadRequest(VolleyListener<File> listener) {
    super(listener);
  }

  public ApiDownloadRequest(PLUtil.Resource resource, String url, VolleyListener<File> listener) {
    this(PLUtil.HttpMethod.GET, resource, url, listener);
  }

  public ApiDownloadRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<File> listener) {
    super(method, resource, url, listener);
  }

  public void setDownloadPath(String path) {
    this.downloadPath = path;
  }

  @Override
  protected Response<File> parseNetworkResponse(NetworkResponse response) {
    File file;
    // downloadPath stays null until setDownloadPath is called, so by default the target is derived
    // from the request URL alone.
    if (downloadPath == null) {
      String url = getUrl();
      file = PLUtil.getCachedFile(url);
    } else {
      file = new File(this.downloadPath);
    }

    FileOutputStream out = null;

    try {
      // FileOutputStream truncates an existing file, so whatever was at this path is replaced by
      // response.data in a single write.
      out = new FileOutputStream(file);
      out.write(response.data);
      // Cache headers are parsed from the response so Volley's caching applies to the File result
      // as it would to any other response.
      return Response.success(file, HttpHeaderParser.parseCacheHeaders(response));
    } catch (IOException e) {
      PLLog.error("Error saving downloaded file", e);
      return Response.error(new ParseError(e));
    } finally {
      // Close runs on both the success and failure paths; a failed close is ignored and does not
      // change the response already being returned.
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
      }
    }
  }
}
