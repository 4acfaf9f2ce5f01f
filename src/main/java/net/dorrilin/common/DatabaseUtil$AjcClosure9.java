package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DatabaseUtil$AjcClosure9 extends AroundClosure {
	public DatabaseUtil$AjcClosure9(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Boxes the boolean result of createOrUpdate so run can return an Object.
		return Conversions.booleanObject(DatabaseUtil.createOrUpdate_aroundBody8(state[0], (JoinPoint)state[1]));
	}
}
