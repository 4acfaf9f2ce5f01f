/*
 * Base listener for both Volley outcomes. When it is built with a PLActivity, setRequest registers
 * the request with that activity and cleanup removes it again on response or error. Subclasses
 * that override the callbacks keep this behaviour by calling super.
 */
package net.dorrilin.common.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.dorrilin.common.PLActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class VolleyListener<T> implements Response.Listener<T>,Response.ErrorListener {
	
	/**
	 * Each noop is a separate instance with no context, so its cleanup does nothing.
	 */
	public static final VolleyListener<JSONArray>  jsonArrayNoop  = VolleyListener.noop();
	public static final VolleyListener<JSONObject> jsonObjectNoop = VolleyListener.noop();
	public static final VolleyListener<String>     stringNoop     = VolleyListener.noop();
	
	
	public Response.Listener<T> preResponseExtra;
	public Response.ErrorListener preErrorExtra;
	
	public final Context context;
	protected  Request<T> request;
	
	
	public VolleyListener() { this.context = null; }
	public VolleyListener(Context context) { this.context = context; }
	
	
	public void setPreResponseExtra(Response.Listener<T> listener) { this.preResponseExtra = listener; }
	public void setPreErrorExtra(Response.ErrorListener listener)  { this.preErrorExtra = listener; }
	
	
	public final void cleanup() {
		// Only a PLActivity context tracks requests; for any other context, or none, nothing
		// happens.
		if ( this.context != null && this.request != null && this.context instanceof PLActivity )
			((PLActivity) this.context).removeVolleyRequest(this.request);
	}
	
	@Override public void onErrorResponse(VolleyError error) { this.cleanup(); }
	
	@Override public void onResponse(T response) { this.cleanup(); }
	
	
	public final void setRequest(Request<T> request) {
		if ( this.context != null && this.context instanceof PLActivity )
			((PLActivity) this.context).addVolleyRequest(request);
		// Stored so that cleanup later removes this same request.
		this.request = request;
	}
	
	
	public static <T> VolleyListener<T> noop() { return new VolleyListener<>(); }
	
}
