package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DatabaseUtil$AjcClosure7 extends AroundClosure {
	public DatabaseUtil$AjcClosure7(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Around-advice closure for create; it has no result, so it returns null.
		DatabaseUtil.create_aroundBody6(state[0], (JoinPoint)state[1]);
		return null;
	}
}
