/*
 * Carries beginTransaction's state into Hugo's around advice: state[0] is the Data helper,
 * state[1] the join point. run calls the body and returns null.
 */
package net.dorrilin.common;

import net.dorrilin.common.model.Data;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BeginTransactionClosure extends AroundClosure {
	public BeginTransactionClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		DatabaseUtil.beginTransactionBody((Data)state[0], (JoinPoint)state[1]);
		return null;
	}
}
