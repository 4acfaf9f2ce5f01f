package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DatabaseUtil$AjcClosure15 extends AroundClosure {
	public DatabaseUtil$AjcClosure15(Object[] args) {
		super(args);
	}
	/**
	 * Around-advice closure for deleteInboxMessages taking an Integer array; it has no result, so
	 * it returns null.
	 */
	public Object run(Object[] args) {
		Object[] state = this.state;
		DatabaseUtil.deleteInboxMessages_aroundBody14((java.lang.Integer[])state[0], (JoinPoint)state[1]);
		return null;
	}
}
