package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DatabaseUtil$AjcClosure35 extends AroundClosure {
	public DatabaseUtil$AjcClosure35(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Around-advice closure for getCalendarEvents; the Iterable argument is in state[0] and
		// the join point follows it.
		return DatabaseUtil.getCalendarEvents_aroundBody34((Iterable)state[0], (JoinPoint)state[1]);
	}
}
