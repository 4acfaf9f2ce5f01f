/*
 * Holds a class and a join point so that AspectJ around advice can later proceed into
 * DatabaseUtil.deleteAllBody.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DeleteAllClosure extends AroundClosure {
	public DeleteAllClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The int result is boxed because run must return an Object, and the args parameter is
		// ignored in favour of the stored state.
		return Conversions.intObject(DatabaseUtil.deleteAllBody((java.lang.Class)state[0], (JoinPoint)state[1]));
	}
}
