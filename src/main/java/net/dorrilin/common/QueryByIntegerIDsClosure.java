/*
 * Lets around advice proceed into DatabaseUtil.queryByIntegerIDsBody, using the arguments captured
 * when the closure was built.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class QueryByIntegerIDsClosure extends AroundClosure {
	public QueryByIntegerIDsClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The args passed to run go unused, so state must hold the class, the IDs and the join
		// point in that order.
		return DatabaseUtil.queryByIntegerIDsBody((java.lang.Class)state[0], (Iterable)state[1], (JoinPoint)state[2]);
	}
}
