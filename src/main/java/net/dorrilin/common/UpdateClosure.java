/*
 * AspectJ around-closure for update: run calls DatabaseUtil.updateBody on the object and join
 * point in its state and boxes the boolean that comes back.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UpdateClosure extends AroundClosure {
	public UpdateClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		return Conversions.booleanObject(DatabaseUtil.updateBody(state[0], (JoinPoint)state[1]));
	}
}
