/*
 * Finishes the activity that a lifecycle Message refers to. It pulls an IBinder token out of
 * message.obj through reflection and passes it to the activity manager's finishActivity. Launch
 * reads a token field from the record, while the other three callbacks read another field of obj
 * before the same private helper makes the call. Failures in the lookups, the casts or the remote
 * call are caught and printed, not rethrown.
 */
package com.bradevik.cockroach.finish;

import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Variant whose finishActivity takes a trailing int. Resume, stop and destroy read the token
 * from an "arg1" field of message.obj rather than casting obj directly.
 */
public class ArgNativeActivityFinisher implements MessageHandler {

  @Override
  public void onLaunchActivity(Message message) {
    try {
      Object activityClientRecord = message.obj;
      // getDeclaredField searches only the record's own class, not its superclasses. setAccessible
      // lifts access checks, so a non-public field can still be read.
      Field tokenField = activityClientRecord.getClass().getDeclaredField("token");
      tokenField.setAccessible(true);
      finishActivity((IBinder) tokenField.get(activityClientRecord));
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
   * Resume and destroy share this helper. It catches Throwable, which is wider than the Exception
   * caught in onLaunchActivity and onStopActivity, so Errors are printed too.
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

  /**
   * Invokes the static ActivityManagerNative.getDefault() with a null receiver. It then looks up
   * finishActivity(IBinder, int, Intent, int) on the result's own class and calls it with result
   * code 0, no result Intent and 0. Any failure propagates to the calling callback's catch.
   */
  private void finishActivity(IBinder token) throws Exception {
    Class<?> activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
    Method getDefaultMethod = activityManagerNativeClass.getDeclaredMethod("getDefault");
    Object activityManagerNative = getDefaultMethod.invoke(null);
    Method finishActivityMethod =
        activityManagerNative.getClass().getDeclaredMethod("finishActivity", IBinder.class, int.class,
                                                           Intent.class, int.class);
    finishActivityMethod.invoke(activityManagerNative, token, 0, null, 0);
  }
}
