/*
 * AspectJ around-closure for the update overload that takes a Data: run passes the object, the
 * Data and the join point from its state to DatabaseUtil.updateBody and boxes the boolean it
 * returns.
 */
package net.dorrilin.common;

import net.dorrilin.common.model.Data;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UpdateWithDataClosure extends AroundClosure {
	public UpdateWithDataClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		return Conversions.booleanObject(DatabaseUtil.updateBody(state[0], (Data)state[1], (JoinPoint)state[2]));
	}
}
