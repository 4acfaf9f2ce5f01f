/*
 * Holds two strings and a join point so that AspectJ around advice can proceed into
 * DatabaseUtil.deleteWhereBody.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DeleteWhereClosure extends AroundClosure {
	public DeleteWhereClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The constructor array must keep both strings first and the join point last, or these
		// casts fail.
		DatabaseUtil.deleteWhereBody((java.lang.String)state[0], (java.lang.String)state[1], (JoinPoint)state[2]);
		return null;
	}
}
