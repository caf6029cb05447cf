/*
 * Holds the activity and join point saved before the permission check; when the aspect proceeds,
 * run passes them to the Android 13+ body and returns null.
 */
package com.velrotro.gpms365;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RequirePermissionAndroid13LaterClosure extends AroundClosure
{
  public RequirePermissionAndroid13LaterClosure(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    WCBaseActivity.requirePermissionAndroid13LaterBody((WCBaseActivity)state[0], (JoinPoint)state[1]);
    return null;
  }
}
