/*
 * Lets around advice proceed into DatabaseUtil.queryForEqBody, using the arguments captured when
 * the closure was built.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class QueryForEqClosure extends AroundClosure {
	public QueryForEqClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The args passed to run go unused; state holds a class, a string, an uncast object and
		// the join point, in that order.
		return DatabaseUtil.queryForEqBody((java.lang.Class)state[0], (java.lang.String)state[1], state[2], (JoinPoint)state[3]);
	}
}
