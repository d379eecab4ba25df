/*
 * Finishes an activity named in a lifecycle Message through the manager object returned by the
 * static ActivityManager.getService(). Launch reads a token field of the record in message.obj,
 * while resume, stop and destroy read an arg1 field of obj. Every path ends in the private
 * finishActivity, which calls finishActivity(IBinder, int, Intent, int) reflectively. Failures are
 * printed, not rethrown.
 */
package com.bradevik.cockroach.finish;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ServiceActivityFinisher implements MessageHandler {

  @Override
  public void onLaunchActivity(Message message) {
    try {
      Object activityRecord = message.obj;
      Field tokenField = activityRecord.getClass().getDeclaredField("token");
      tokenField.setAccessible(true);
      finishActivity((IBinder) tokenField.get(activityRecord));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onResumeActivity(Message message) {
    finishByArg1(message);
  }

  @Override
  public void onStopActivity(Message message) {
    try {
      Object activityRecord = message.obj;
      Field field = activityRecord.getClass().getDeclaredField("arg1");
      field.setAccessible(true);
      finishActivity((IBinder) field.get(activityRecord));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onDestroyActivity(Message message) {
    finishByArg1(message);
  }

  /**
   * Resume and destroy share this helper. It catches Throwable, so Errors are printed here too.
   */
  private void finishByArg1(Message message) {
    try {
      Object activityRecord = message.obj;
      Field arg1Field = activityRecord.getClass().getDeclaredField("arg1");
      arg1Field.setAccessible(true);
      IBinder token = (IBinder) arg1Field.get(activityRecord);
      finishActivity(token);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  private void finishActivity(IBinder token) throws Exception {
    // getService is looked up by name on ActivityManager and invoked with a null receiver, because
    // it is static.
    Method getDefaultMethod = ActivityManager.class.getDeclaredMethod("getService");
    Object serviceManager = getDefaultMethod.invoke(null);
    Method finishActivityMethod =
        serviceManager.getClass().getDeclaredMethod("finishActivity", IBinder.class, int.class,
                                                    Intent.class, int.class);
    // setAccessible lets invoke proceed even when the declared method is not public. The call
    // passes result code 0, a null Intent and 0.
    finishActivityMethod.setAccessible(true);
    finishActivityMethod.invoke(serviceManager, token, 0, null, 0);
  }
}
