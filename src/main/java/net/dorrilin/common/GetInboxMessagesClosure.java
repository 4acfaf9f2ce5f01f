/*
 * Lets AspectJ around advice proceed into DatabaseUtil.getInboxMessagesBody, whose only stored
 * argument is the join point in its state array.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class GetInboxMessagesClosure extends AroundClosure {
	public GetInboxMessagesClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		return DatabaseUtil.getInboxMessagesBody((JoinPoint)state[0]);
	}
}
