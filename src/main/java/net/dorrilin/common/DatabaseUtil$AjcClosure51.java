package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DatabaseUtil$AjcClosure51 extends AroundClosure {
	public DatabaseUtil$AjcClosure51(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// State holds the entity class, then the Iterable of integer IDs, then the join point.
		return DatabaseUtil.queryByIntegerIDs_aroundBody50((java.lang.Class)state[0], (Iterable)state[1], (JoinPoint)state[2]);
	}
}
