package net.dorrilin.common;

import net.dorrilin.common.model.Data;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DatabaseUtil$AjcClosure3 extends AroundClosure {
	public DatabaseUtil$AjcClosure3(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Around-advice closure for beginTransaction on the given Data; it has no result, so it
		// returns null.
		DatabaseUtil.beginTransaction_aroundBody2((Data)state[0], (JoinPoint)state[1]);
		return null;
	}
}
