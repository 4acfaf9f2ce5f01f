/*
 * Lets AspectJ around advice proceed into DatabaseUtil.executeSelectQueryBody with the query
 * string and join point from its state array, ignoring run's arguments.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ExecuteSelectQueryClosure extends AroundClosure {
	public ExecuteSelectQueryClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		return DatabaseUtil.executeSelectQueryBody((java.lang.String)state[0], (JoinPoint)state[1]);
	}
}
