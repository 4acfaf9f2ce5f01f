/*
 * Serves as both the Volley listener and a Future. The response and error callbacks store the
 * outcome under the object lock and call notifyAll, while get waits on the same lock. Cancellation
 * goes through the request attached by setRequest in the parent class. get refuses to run on the
 * main thread.
 */
package net.dorrilin.common.util;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;

public class VolleyFuture<T> extends VolleyListener<T> implements Future<T> {
	
	/**
	 * A separate flag is kept because null can be a valid result.
	 */
	private boolean   resultReceived = false;
	private T         result;
	private VolleyError exception;
	
	
	public VolleyFuture() { }
	
	public VolleyFuture(PLActivity activity) { super(activity); }
	
	
	@Override public synchronized boolean cancel(boolean mayInterruptIfRunning) {
		boolean ret = false;
		
		// Cancelling returns false when no request is attached or the outcome is already known.
		if ( this.request != null && ! this.isDone() ) {
			this.request.cancel();
			ret = true;
			// Wakes a waiting get so that it can report the cancellation.
			this.notifyAll();
		}
		
		return ret;
	}
	
	private synchronized T doGet(Long timeoutMs) throws InterruptedException,ExecutionException,TimeoutException {
		// Volley delivers responses on the main thread, so a wait on that thread would block the
		// delivery it waits for.
		if ( Thread.currentThread() == Looper.getMainLooper().getThread() ) {
			PLLog.error("\n/-------------------------------\n" +
						    "What are you doing?! VolleyFuture.get doesn't work on the main thread!\n" +
						"\\-------------------------------");
			throw new AssertionError("VolleyFuture.get() doesn't work on the main thread.");
		}
		
		T ret;
		
		if ( this.exception != null )
			throw new ExecutionException(this.exception);
		
		if ( this.resultReceived )
			ret = this.result;
		else {
			if ( this.isCancelled() ) throw new ExecutionException(new CancellationException());
			// A null timeout waits with no limit; a timeout of 0 or less does not wait, so with no
			// result it ends in TimeoutException.
			if ( timeoutMs == null ) this.wait(0);
			else if ( timeoutMs > 0 ) this.wait(timeoutMs);
			
			if ( this.exception != null )
				throw new ExecutionException(this.exception);
			
			if ( ! this.resultReceived && this.isCancelled() )
				throw new ExecutionException(new CancellationException());
			
			if ( ! this.resultReceived )
				throw new TimeoutException();
			
			ret = this.result;
		}
		
		return ret;
	}
	
	
	@Override public T get(long timeout,@NonNull TimeUnit unit) throws InterruptedException,ExecutionException,TimeoutException {
		// For example, 2 seconds becomes a wait of 2000 ms.
		return this.doGet(TimeUnit.MILLISECONDS.convert(timeout,unit));
	}
	
	@Override public T get() throws InterruptedException,ExecutionException {
		try {
			return this.doGet(null);
		} catch ( TimeoutException e ) {
			// Rethrows a TimeoutException from the untimed wait as an AssertionError to fit the
			// signature of Future.get.
			throw new AssertionError(e);
		}
	}
	
	@Nullable public T getOrNull() {
		T ret = null;
		try                                               { ret = this.get(); }
		catch ( InterruptedException | ExecutionException ignore ) { }
		return ret;
	}
	
	@Override public boolean isCancelled() { return this.request != null && this.request.isCanceled(); }
	
	@Override public synchronized boolean isDone() {
		return this.resultReceived || this.exception != null || this.isCancelled();
	}
	
	
	@Override public synchronized void onErrorResponse(VolleyError error) {
		// super runs the cleanup before the error is stored and waiters are woken.
		super.onErrorResponse(error);
		this.exception = error;
		this.notifyAll();
	}
	
	@Override public synchronized void onResponse(T response) {
		super.onResponse(response);
		this.resultReceived = true;
		this.result = response;
		this.notifyAll();
	}
	
}
