package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DatabaseUtil$AjcClosure33 extends AroundClosure {
	public DatabaseUtil$AjcClosure33(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Around-advice closure for executeTransactionBlock; the block's result is returned
		// unchanged to the advice.
		return DatabaseUtil.executeTransactionBlock_aroundBody32((DatabaseUtil.DatabaseBlock)state[0], (JoinPoint)state[1]);
	}
}
