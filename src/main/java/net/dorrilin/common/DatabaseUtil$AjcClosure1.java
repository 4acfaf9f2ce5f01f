package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DatabaseUtil$AjcClosure1 extends AroundClosure {
	public DatabaseUtil$AjcClosure1(Object[] args) {
		super(args);
	}
	/**
	 * Around-advice closure for init; state holds the target instance, then the join point. Always
	 * returns null.
	 */
	public Object run(Object[] args) {
		Object[] state = this.state;
		DatabaseUtil.init$_aroundBody0((DatabaseUtil)state[0], (JoinPoint)state[1]);
		return null;
	}
}
