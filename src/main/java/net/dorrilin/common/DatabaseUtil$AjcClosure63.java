package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DatabaseUtil$AjcClosure63 extends AroundClosure {
	public DatabaseUtil$AjcClosure63(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Around-advice closure for refresh; it has no result, so it returns null.
		DatabaseUtil.refresh_aroundBody62(state[0], (JoinPoint)state[1]);
		return null;
	}
}
