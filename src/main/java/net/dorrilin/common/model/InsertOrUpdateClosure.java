/*
 * Carries a Cal and its join point through Hugo's around advice; run ignores its arguments and
 * calls Cal.insertOrUpdateBody with the stored state, then returns null.
 */
package net.dorrilin.common.model;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class InsertOrUpdateClosure extends AroundClosure {
    public InsertOrUpdateClosure(Object[] state){super(state);}
    @Override
    public Object run(Object[] args){
        Object[] state = this.state;
        Object obj_arg_0 = state[0];
        Object obj_arg_1 = state[1];
        Cal cal = (Cal) obj_arg_0;
        Cal.insertOrUpdateBody(cal, (JoinPoint) obj_arg_1);
        return null;
    }
}
