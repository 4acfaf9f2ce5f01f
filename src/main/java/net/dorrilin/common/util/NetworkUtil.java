/*
 * Holds a lazily created, process-wide instance with one Volley RequestQueue, built on a custom
 * HTTP stack, and an ImageLoader that shares that queue and caches bitmaps in an LRU cache. The
 * static fetchImage overloads fill in defaults and pass through to the full overload, which builds
 * an ImageRequest and queues it on the shared queue. The download overloads build the URL through
 * Api and queue the request through DownloadRequestBuilder; the blocking variant waits for the
 * result and turns any failure into null.
 */
package net.dorrilin.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.network.DownloadRequestBuilder;
import net.dorrilin.common.util.network.PLHttpStack;

public final class NetworkUtil {
	
	/**
	 * Created on the first getInstance call and kept afterwards.
	 */
	private static NetworkUtil instance;
	
	private Context context;
	private RequestQueue requestQueue;
	
	private ImageLoader imageLoader;
	
	
	private NetworkUtil(Context context) {
		
		this.context      = context;
		// The field is still null here, so getRequestQueue creates the queue.
		this.requestQueue = this.getRequestQueue();
		
		this.imageLoader = new ImageLoader(
			this.requestQueue,
			new ImageLoader.ImageCache() {
				// The cache is keyed by the strings ImageLoader passes in, so each key holds at
				// most one bitmap until the LRU cache evicts it.
				private final LruCache<String,Bitmap> cache = PLBitmapCache.buildCache();
				@Override public Bitmap getBitmap(String url)            { return this.cache.get(url); }
				@Override public void putBitmap(String url,Bitmap bitmap){        this.cache.put(url,bitmap); }
			}
		);
		
	}
	
	public <T> void addToRequestQueue(Request<T> req) { this.getRequestQueue().add(req); }
	
	public ImageLoader getImageLoader() { return this.imageLoader; }
	public static ImageLoader getSharedImageLoader() { return NetworkUtil.getInstance().getImageLoader(); }
	
	public RequestQueue getRequestQueue() {
		if ( this.requestQueue == null )
			this.requestQueue = Volley.newRequestQueue(this.context.getApplicationContext(),new PLHttpStack());
		return this.requestQueue;
	}
	
	//// ImageRequests
	
	public static ImageRequest fetchImage(String url,@NonNull VolleyListener<Bitmap> listener) {
		// In Volley, 0 for both maximum width and height means the bitmap is decoded at full size.
		return NetworkUtil.fetchImage(url,0,0,ImageView.ScaleType.CENTER_INSIDE,null,listener);
	}
	public static ImageRequest fetchImage(String url,RequestFuture<Bitmap> listener) {
		// The RequestFuture receives both the result and the error, so the caller can block on it.
		return NetworkUtil.fetchImage(url,0,0,ImageView.ScaleType.CENTER_INSIDE,null,listener,listener);
	}
	
	public static ImageRequest fetchImage(String url,int imageSize,@NonNull VolleyListener<Bitmap> listener) {
		// Bounds both sides by imageSize, for example 64 gives a box of at most 64 by 64.
		return NetworkUtil.fetchImage(url,imageSize,imageSize,ImageView.ScaleType.CENTER_INSIDE,null,listener);
	}
	
	public static ImageRequest fetchImage(String url,int maxWidth,int maxHeight,ImageView.ScaleType scaleType,@Nullable Bitmap.Config config,@NonNull VolleyListener<Bitmap> listener) {
		return NetworkUtil.fetchImage(url,maxWidth,maxHeight,scaleType,config,listener,listener);
	}
	
	public static ImageRequest fetchImage(String url,int maxWidth,int maxHeight,ImageView.ScaleType scaleType,@Nullable Bitmap.Config config,@NonNull Response.Listener<Bitmap> listener,Response.ErrorListener errorListener) {
		ImageRequest request = new ImageRequest(url,listener,maxWidth,maxHeight,scaleType,config,errorListener);
		NetworkUtil.getInstance().addToRequestQueue(request);
		return request;
	}
	
	//// Downloads
	
	public static File download(String url) {
		// Defaults to a single retry.
		return NetworkUtil.download(url,1);
	}
	
	public static File download(String url,Integer maxRetries) {
		File ret = null;
		try {
			VolleyFuture<File> future = new VolleyFuture<>();
			ApiDownloadRequest request = NetworkUtil.download(url,future);
			request.setMaxRetryCount(maxRetries);
			// An InterruptedException or ExecutionException from get is caught, and null is
			// returned instead of an exception.
			ret = request.get();
		} catch ( InterruptedException | ExecutionException e ) { ret = null; }
		return ret;
	}
	
	
	public static ApiDownloadRequest download(String url,VolleyListener<File> listener) {
		return NetworkUtil.download(url,null,listener);
	}
	
	public static ApiDownloadRequest download(String urlString,String localPath,VolleyListener<File> listener) {
		ApiDownloadRequest ret;
		try {
			URL url = Api.buildRequestURL(urlString,null,true);
			ret = DownloadRequestBuilder
				.with(PLUtil.HttpMethod.GET,url,listener)
				.toLocalPath(localPath)
				.buildAndAdd();
		} catch ( MalformedURLException e ) {
			// A malformed URL is not thrown to the caller; a short-circuited request carrying the
			// error wrapped in a VolleyError is returned in its place.
			ret = Api.shortCircuitDownloadRequest(listener,null,new VolleyError(e));
		}
		
		return ret;
	}
	
	
	//***** Singleton *****//
	
	public static synchronized NetworkUtil getInstance() {
		// Because the method is synchronized, simultaneous first calls create only one instance.
		if ( NetworkUtil.instance == null )
			NetworkUtil.instance = new NetworkUtil(PLApplication.getContext());
		return NetworkUtil.instance;
	}
	
}
