/*
 * Runs a DatabaseBlock through DatabaseUtil.executeBlock on whatever thread executes this
 * runnable, then posts the result, null on failure, to the callback on the activity's UI thread;
 * with no callback the result is dropped.
 */
package net.dorrilin.common;

final class AsyncBlockRunnable implements Runnable {
	final DatabaseUtil.DatabaseBlock block;
	final DatabaseUtil.DatabaseCallback callback;
	final PLActivity activity;
	AsyncBlockRunnable(DatabaseUtil.DatabaseBlock block, DatabaseUtil.DatabaseCallback callback, PLActivity activity) {
		this.block = block;
		this.callback = callback;
		this.activity = activity;
	}
	public void run() {
		Object result = DatabaseUtil.executeBlock(this.block);
		if (this.callback != null) {
			this.activity.runOnUiThread(new java.lang.Runnable() {
				public void run() {
					callback.transactionComplete(result);
				}
			});
		}
	}
}
