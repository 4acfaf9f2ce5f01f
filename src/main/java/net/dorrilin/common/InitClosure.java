/*
 * Lets AspectJ around advice proceed into DatabaseUtil.initBody for the stored instance and join
 * point, returning null because no result is passed on.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class InitClosure extends AroundClosure {
	public InitClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		DatabaseUtil.initBody((DatabaseUtil)state[0], (JoinPoint)state[1]);
		return null;
	}
}
