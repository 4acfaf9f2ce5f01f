/*
 * Around closure for DatabaseUtil.create. state[0] is the object to insert and state[1] the join
 * point; run calls createBody and returns null.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class CreateClosure extends AroundClosure {
	public CreateClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		DatabaseUtil.createBody(state[0], (JoinPoint)state[1]);
		return null;
	}
}
