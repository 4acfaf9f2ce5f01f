package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DatabaseUtil$AjcClosure39 extends AroundClosure {
	public DatabaseUtil$AjcClosure39(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The id is stored boxed and is unboxed to a long before getDeliveryAddress is called.
		return DatabaseUtil.getDeliveryAddress_aroundBody38(Conversions.longValue(state[0]), (JoinPoint)state[1]);
	}
}
