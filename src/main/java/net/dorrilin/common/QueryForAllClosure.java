/*
 * Lets around advice proceed into DatabaseUtil.queryForAllBody, using the class and join point
 * captured at construction.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class QueryForAllClosure extends AroundClosure {
	public QueryForAllClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The args passed to run go unused; state[0] is the class and state[1] is the join point.
		return DatabaseUtil.queryForAllBody((java.lang.Class)state[0], (JoinPoint)state[1]);
	}
}
