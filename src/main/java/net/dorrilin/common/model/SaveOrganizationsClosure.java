/*
 * Holds the JSON array and join point that saveOrganizations packs into state, in that order, so
 * Hugo's around-advice can run saveOrganizationsBody with them.
 */
package net.dorrilin.common.model;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.json.JSONArray;

public class SaveOrganizationsClosure extends AroundClosure {
    public SaveOrganizationsClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        return Organization.saveOrganizationsBody((JSONArray) this.state[0], (JoinPoint) this.state[1]);
    }
}
