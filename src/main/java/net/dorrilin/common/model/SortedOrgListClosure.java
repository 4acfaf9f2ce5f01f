/*
 * Holds the query filter and join point that getSortedOrgList packs into state, in that order, so
 * Hugo's around-advice can run getSortedOrgListBody with them.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.stmt.PreparedQuery;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SortedOrgListClosure extends AroundClosure {
    public SortedOrgListClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        return Organization.getSortedOrgListBody((PreparedQuery) this.state[0], (JoinPoint) this.state[1]);
    }
}
