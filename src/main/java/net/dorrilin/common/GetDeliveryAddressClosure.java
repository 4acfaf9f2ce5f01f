/*
 * Lets AspectJ around advice proceed into DatabaseUtil.getDeliveryAddressBody, unboxing the stored
 * long id with Conversions and passing the join point from its state array.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GetDeliveryAddressClosure extends AroundClosure {
	public GetDeliveryAddressClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		return DatabaseUtil.getDeliveryAddressBody(Conversions.longValue(state[0]), (JoinPoint)state[1]);
	}
}
