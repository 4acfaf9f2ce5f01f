package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DatabaseUtil$AjcClosure5 extends AroundClosure {
	public DatabaseUtil$AjcClosure5(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Around-advice closure for clearDatabase; the join point is its only state, and it
		// returns null.
		DatabaseUtil.clearDatabase_aroundBody4((JoinPoint)state[0]);
		return null;
	}
}
