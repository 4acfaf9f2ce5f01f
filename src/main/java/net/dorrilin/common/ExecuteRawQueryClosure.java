/*
 * Lets AspectJ around advice proceed into DatabaseUtil.executeRawQueryBody with the query string
 * and join point taken from its state array.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ExecuteRawQueryClosure extends AroundClosure {
	public ExecuteRawQueryClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		return DatabaseUtil.executeRawQueryBody((java.lang.String)state[0], (JoinPoint)state[1]);
	}
}
