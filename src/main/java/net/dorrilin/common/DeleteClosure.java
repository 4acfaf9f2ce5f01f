/*
 * Holds an object and a join point so that AspectJ around advice can later proceed into
 * DatabaseUtil.deleteBody.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DeleteClosure extends AroundClosure {
	public DeleteClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The first slot is passed without a cast, and the boolean result is boxed for the Object
		// return of run.
		return Conversions.booleanObject(DatabaseUtil.deleteBody(state[0], (JoinPoint)state[1]));
	}
}
