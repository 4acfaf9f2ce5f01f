/*
 * Callable that runs a DatabaseBlock's databaseTransaction against the given Data and returns its
 * result, so the block can be handed to code that takes a Callable.
 */
package net.dorrilin.common;

import java.util.concurrent.Callable;

import net.dorrilin.common.model.Data;

final class TransactionBlockCallable implements Callable {
	final DatabaseUtil.DatabaseBlock block;
	final Data db;
	TransactionBlockCallable(DatabaseUtil.DatabaseBlock block, Data db) {
		this.block = block;
		this.db = db;
	}
	public Object call() throws Exception {
		return this.block.databaseTransaction(this.db);
	}
}
