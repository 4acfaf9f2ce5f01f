/*
 * Holds an activity, a block, a callback and a join point so that AspectJ around advice can
 * proceed into DatabaseUtil.executeAsyncTransactionBlockBody.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ExecuteAsyncTransactionBlockClosure extends AroundClosure {
	public ExecuteAsyncTransactionBlockClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The slot order matches ExecuteAsyncBlockClosure, and only the body method differs; run
		// returns null to the advice.
		DatabaseUtil.executeAsyncTransactionBlockBody((PLActivity)state[0], (DatabaseUtil.DatabaseBlock)state[1], (DatabaseUtil.DatabaseCallback)state[2], (JoinPoint)state[3]);
		return null;
	}
}
