/*
 * Lets AspectJ around advice proceed into DatabaseUtil.executeTransactionBlockBody, handing over
 * the block and join point stored in its state array, not run's arguments.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ExecuteTransactionBlockClosure extends AroundClosure {
	public ExecuteTransactionBlockClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		return DatabaseUtil.executeTransactionBlockBody((DatabaseUtil.DatabaseBlock)state[0], (JoinPoint)state[1]);
	}
}
