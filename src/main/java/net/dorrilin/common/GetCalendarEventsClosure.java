/*
 * Lets AspectJ around advice proceed into DatabaseUtil.getCalendarEventsBody with the iterable and
 * join point stored in its state array.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class GetCalendarEventsClosure extends AroundClosure {
	public GetCalendarEventsClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		return DatabaseUtil.getCalendarEventsBody((Iterable)state[0], (JoinPoint)state[1]);
	}
}
