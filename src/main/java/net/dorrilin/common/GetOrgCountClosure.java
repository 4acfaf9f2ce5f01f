/*
 * Lets AspectJ around advice proceed into DatabaseUtil.getOrgCountBody; the primitive long count
 * is boxed with Conversions because run must return an Object.
 */
package net.dorrilin.common;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GetOrgCountClosure extends AroundClosure {
	public GetOrgCountClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		return Conversions.longObject(DatabaseUtil.getOrgCountBody((JoinPoint)state[0]));
	}
}
