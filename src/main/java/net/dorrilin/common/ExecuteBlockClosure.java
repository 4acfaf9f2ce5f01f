/*
 * Lets AspectJ around advice proceed into DatabaseUtil.executeBlockBody, passing the block and
 * join point kept in its state array.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ExecuteBlockClosure extends AroundClosure {
	public ExecuteBlockClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		return DatabaseUtil.executeBlockBody((DatabaseUtil.DatabaseBlock)state[0], (JoinPoint)state[1]);
	}
}
