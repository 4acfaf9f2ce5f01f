/*
 * Around closure for clearDatabase. state holds only the join point, and run calls
 * clearDatabaseBody, returning null for the void method.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ClearDatabaseClosure extends AroundClosure {
	public ClearDatabaseClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		DatabaseUtil.clearDatabaseBody((JoinPoint)state[0]);
		return null;
	}
}
