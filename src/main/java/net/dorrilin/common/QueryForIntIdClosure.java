/*
 * AspectJ around-closure for the int-id query. Its state holds the class, the boxed id and the
 * join point, and run unboxes the id and calls DatabaseUtil.queryForIdBody.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class QueryForIntIdClosure extends AroundClosure {
	public QueryForIntIdClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		return DatabaseUtil.queryForIdBody((java.lang.Class)state[0], Conversions.intValue(state[1]), (JoinPoint)state[2]);
	}
}
