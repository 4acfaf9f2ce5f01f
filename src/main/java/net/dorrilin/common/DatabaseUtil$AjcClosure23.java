package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DatabaseUtil$AjcClosure23 extends AroundClosure {
	public DatabaseUtil$AjcClosure23(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The state order matches the call: activity, block, callback, then the join point.
		DatabaseUtil.executeAsyncBlock_aroundBody22((PLActivity)state[0], (DatabaseUtil.DatabaseBlock)state[1], (DatabaseUtil.DatabaseCallback)state[2], (JoinPoint)state[3]);
		return null;
	}
}
