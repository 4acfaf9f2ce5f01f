/*
 * Binds a DatabaseBlock to a Data helper as a Callable, so executeBlockBody can run it; anything
 * the block throws comes out of call.
 */
package net.dorrilin.common;

import java.util.concurrent.Callable;

import net.dorrilin.common.model.Data;

final class BlockCallable implements Callable {
	final DatabaseUtil.DatabaseBlock block;
	final Data db;
	BlockCallable(DatabaseUtil.DatabaseBlock block, Data db) {
		this.block = block;
		this.db = db;
	}
	public Object call() throws Exception {
		return this.block.databaseTransaction(this.db);
	}
}
