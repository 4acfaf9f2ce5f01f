/*
 * Runs a DatabaseBlock through DatabaseUtil.executeTransactionBlock, so it runs in one
 * transaction, then posts the result, null when the block or transaction failed, to the callback
 * on the activity's UI thread. Nothing is posted when callback is null.
 */
package net.dorrilin.common;

final class AsyncTransactionBlockRunnable implements Runnable {
	final DatabaseUtil.DatabaseBlock block;
	final DatabaseUtil.DatabaseCallback callback;
	final PLActivity activity;
	AsyncTransactionBlockRunnable(DatabaseUtil.DatabaseBlock block, DatabaseUtil.DatabaseCallback callback, PLActivity activity) {
		this.block = block;
		this.callback = callback;
		this.activity = activity;
	}
	public void run() {
		Object result = DatabaseUtil.executeTransactionBlock(this.block);
		if (this.callback != null) {
			this.activity.runOnUiThread(new java.lang.Runnable() {
				public void run() {
					callback.transactionComplete(result);
				}
			});
		}
	}
}
