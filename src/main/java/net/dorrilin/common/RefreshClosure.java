/*
 * AspectJ around-closure that runs DatabaseUtil.refreshBody on the object and join point in its
 * state, then returns null because refreshBody returns nothing.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RefreshClosure extends AroundClosure {
	public RefreshClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		DatabaseUtil.refreshBody(state[0], (JoinPoint)state[1]);
		return null;
	}
}
