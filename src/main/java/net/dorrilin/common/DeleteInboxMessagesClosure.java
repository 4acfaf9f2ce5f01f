/*
 * Holds an Iterable and a join point so that AspectJ around advice can proceed into the Iterable
 * overload of DatabaseUtil.deleteInboxMessagesBody.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DeleteInboxMessagesClosure extends AroundClosure {
	public DeleteInboxMessagesClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Nothing from the body is passed back, so run returns null.
		DatabaseUtil.deleteInboxMessagesBody((Iterable)state[0], (JoinPoint)state[1]);
		return null;
	}
}
