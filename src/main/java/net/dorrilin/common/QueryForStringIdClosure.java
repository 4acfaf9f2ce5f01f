/*
 * AspectJ around-closure for the String-id query. Run passes the class, id and join point kept in
 * its state to DatabaseUtil.queryForIdBody.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class QueryForStringIdClosure extends AroundClosure {
	public QueryForStringIdClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		return DatabaseUtil.queryForIdBody((java.lang.Class)state[0], (java.lang.String)state[1], (JoinPoint)state[2]);
	}
}
