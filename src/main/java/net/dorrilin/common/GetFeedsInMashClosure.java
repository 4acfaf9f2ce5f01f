/*
 * Lets AspectJ around advice proceed into DatabaseUtil.getFeedsInMashBody, unboxing the stored int
 * with Conversions and passing the iterable and join point from state.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GetFeedsInMashClosure extends AroundClosure {
	public GetFeedsInMashClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		return DatabaseUtil.getFeedsInMashBody(Conversions.intValue(state[0]), (Iterable)state[1], (JoinPoint)state[2]);
	}
}
