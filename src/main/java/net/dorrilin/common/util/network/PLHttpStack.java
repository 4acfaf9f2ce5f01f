package net.dorrilin.common.util.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import net.dorrilin.common.util.ApiRequest;

/**
 * The HTTP stack the app's Volley queue runs on: HurlStack (HttpURLConnection), which already sends
 * each request's headers, method and body. For an {@link ApiRequest} that asks for a streaming
 * upload, the body is streamed to the connection through {@link ApiRequest#writeTo}, so its upload
 * progress listener is told of each chunk written.
 */
public class PLHttpStack extends HurlStack {

	public PLHttpStack() {
		super();
	}

	@Override
	protected OutputStream createOutputStream(Request<?> request, HttpURLConnection connection, int length) throws IOException {
		// Non-API requests, and ApiRequests that do not ask to stream, keep HurlStack's own output
		// stream.
		if (!(request instanceof ApiRequest) || !((ApiRequest<?>) request).useStreamingUpload()) {
			return super.createOutputStream(request, connection, length);
		}

		// Sent as it is written rather than buffered whole by the connection
		connection.setFixedLengthStreamingMode(length);
		// writeTo must write exactly length bytes. HttpURLConnection rejects writes past the fixed
		// length, and a short body fails when the stream is closed.
		final OutputStream out = connection.getOutputStream();
		try {
			((ApiRequest<?>) request).writeTo(out);
		} catch (AuthFailureError e) {
			// AuthFailureError is not an IOException, so it is wrapped to fit this method's throws
			// clause.
			throw new IOException(e);
		}

		// HurlStack then writes the same body bytes to the stream returned here; the body has
		// already been sent, so they are dropped and only the close reaches the connection.
		return new FilterOutputStream(out) {
			@Override
			public void write(int b) {
			}

			@Override
			public void write(byte[] b, int off, int len) {
			}
		};
	}
}
