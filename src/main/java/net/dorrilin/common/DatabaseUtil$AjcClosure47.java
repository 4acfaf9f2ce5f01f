package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DatabaseUtil$AjcClosure47 extends AroundClosure {
	public DatabaseUtil$AjcClosure47(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The long count is boxed because run must return an Object; the join point is the only
		// state.
		return Conversions.longObject(DatabaseUtil.getOrgCount_aroundBody46((JoinPoint)state[0]));
	}
}
