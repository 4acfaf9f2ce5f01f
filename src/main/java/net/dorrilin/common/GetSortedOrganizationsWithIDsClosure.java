/*
 * Lets AspectJ around advice proceed into DatabaseUtil.getSortedOrganizationsWithIDsBody with the
 * iterable and join point held in its state array.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class GetSortedOrganizationsWithIDsClosure extends AroundClosure {
	public GetSortedOrganizationsWithIDsClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		return DatabaseUtil.getSortedOrganizationsWithIDsBody((Iterable)state[0], (JoinPoint)state[1]);
	}
}
