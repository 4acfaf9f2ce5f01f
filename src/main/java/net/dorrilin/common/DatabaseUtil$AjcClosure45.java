package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DatabaseUtil$AjcClosure45 extends AroundClosure {
	public DatabaseUtil$AjcClosure45(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Around-advice closure for getMediaSources; the Iterable is in state[0] and the join
		// point in state[1].
		return DatabaseUtil.getMediaSources_aroundBody44((Iterable)state[0], (JoinPoint)state[1]);
	}
}
