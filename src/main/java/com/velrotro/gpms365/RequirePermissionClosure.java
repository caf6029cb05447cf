/*
 * Holds the activity and join point saved before the permission check; when the aspect proceeds,
 * run passes them to the pre-Android 13 body.
 */
package com.velrotro.gpms365;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RequirePermissionClosure extends AroundClosure
{
  public RequirePermissionClosure(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    WCBaseActivity.requirePermissionBody((WCBaseActivity)state[0], (JoinPoint)state[1]);
    return null;
  }
}
