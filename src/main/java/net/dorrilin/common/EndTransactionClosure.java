/*
 * Holds a Data object, a boxed boolean and a join point so that AspectJ around advice can proceed
 * into DatabaseUtil.endTransactionBody.
 */
package net.dorrilin.common;

import net.dorrilin.common.model.Data;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class EndTransactionClosure extends AroundClosure {
	public EndTransactionClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The boxed flag in the second slot is unboxed here, so the constructor array must keep
		// the order Data, flag, join point.
		DatabaseUtil.endTransactionBody((Data)state[0], Conversions.booleanValue(state[1]), (JoinPoint)state[2]);
		return null;
	}
}
