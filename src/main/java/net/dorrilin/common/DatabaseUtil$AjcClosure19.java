package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DatabaseUtil$AjcClosure19 extends AroundClosure {
	public DatabaseUtil$AjcClosure19(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The two strings are passed in the order they were captured, and the join point comes
		// last.
		DatabaseUtil.deleteWhere_aroundBody18((java.lang.String)state[0], (java.lang.String)state[1], (JoinPoint)state[2]);
		return null;
	}
}
