package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DatabaseUtil$AjcClosure55 extends AroundClosure {
	public DatabaseUtil$AjcClosure55(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Around-advice closure for queryForAll; the entity class is in state[0] and the join
		// point in state[1].
		return DatabaseUtil.queryForAll_aroundBody54((java.lang.Class)state[0], (JoinPoint)state[1]);
	}
}
