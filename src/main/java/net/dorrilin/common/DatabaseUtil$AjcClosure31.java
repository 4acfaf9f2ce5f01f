package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DatabaseUtil$AjcClosure31 extends AroundClosure {
	public DatabaseUtil$AjcClosure31(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Around-advice closure for executeSelectQuery; the query string is in state[0] and the
		// result is returned unchanged.
		return DatabaseUtil.executeSelectQuery_aroundBody30((java.lang.String)state[0], (JoinPoint)state[1]);
	}
}
