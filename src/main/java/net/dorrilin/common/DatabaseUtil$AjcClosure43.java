package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DatabaseUtil$AjcClosure43 extends AroundClosure {
	public DatabaseUtil$AjcClosure43(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// getInboxMessages takes no arguments, so the join point is the only item in state.
		return DatabaseUtil.getInboxMessages_aroundBody42((JoinPoint)state[0]);
	}
}
