/*
 * Holds an Integer array and a join point so that AspectJ around advice can proceed into
 * DatabaseUtil.deleteInboxMessagesBody.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DeleteInboxMessagesArrayClosure extends AroundClosure {
	public DeleteInboxMessagesArrayClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The Integer[] cast picks the array overload rather than the Iterable one, and run then
		// returns null to the advice.
		DatabaseUtil.deleteInboxMessagesBody((java.lang.Integer[])state[0], (JoinPoint)state[1]);
		return null;
	}
}
