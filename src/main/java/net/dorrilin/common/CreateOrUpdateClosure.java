/*
 * Around closure for createOrUpdate. run passes state[0], the object, and state[1], the join
 * point, to createOrUpdateBody and boxes its boolean, because a closure returns Object;
 * createOrUpdate unboxes it again.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class CreateOrUpdateClosure extends AroundClosure {
	public CreateOrUpdateClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		return Conversions.booleanObject(DatabaseUtil.createOrUpdateBody(state[0], (JoinPoint)state[1]));
	}
}
