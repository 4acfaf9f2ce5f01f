/*
 * Lets AspectJ around advice proceed into DatabaseUtil.getCalendarsBody, unboxing the two stored
 * booleans with Conversions and passing the iterable and join point along.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GetCalendarsClosure extends AroundClosure {
	public GetCalendarsClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		return DatabaseUtil.getCalendarsBody(Conversions.booleanValue(state[0]), (Iterable)state[1], Conversions.booleanValue(state[2]), (JoinPoint)state[3]);
	}
}
