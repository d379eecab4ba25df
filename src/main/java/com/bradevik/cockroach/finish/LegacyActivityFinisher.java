/*
 * Finishes an activity from a lifecycle Message through the three-argument finishActivity(IBinder,
 * int, Intent) on the object that ActivityManagerNative.getDefault() returns. The token comes from
 * a token field of the record on launch, and it is message.obj itself on resume and destroy. On
 * stop it is either, depending on obj's runtime type. Every callback wraps its work in try/catch
 * and prints what it catches, so a missing field or method leaves the caller's thread running.
 */
package com.bradevik.cockroach.finish;

import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class LegacyActivityFinisher implements MessageHandler {

  @Override
  public void onLaunchActivity(Message message) {
    try {
      // Here message.obj is the activity record; its private "token" field holds the token.
      Object activityRecord = message.obj;
      Field field = activityRecord.getClass().getDeclaredField("token");
      field.setAccessible(true);
      finishActivity((IBinder) field.get(activityRecord));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onResumeActivity(Message message) {
    try {
      // Resume messages here carry the token directly in obj. Any other type fails the cast and
      // ends up in the catch.
      finishActivity((IBinder) message.obj);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onStopActivity(Message message) {
    try {
      Object activityRecord = message.obj;
      if (activityRecord instanceof IBinder) {
        // On older platforms the stop message holds the token itself.
        finishActivity((IBinder) activityRecord);
        return;
      }
      // Otherwise stop messages hold the token in a private "token" field of the record.
      Field field = activityRecord.getClass().getDeclaredField("token");
      field.setAccessible(true);
      finishActivity((IBinder) field.get(activityRecord));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onDestroyActivity(Message message) {
    try {
      // Uses the same direct cast as onResumeActivity. A ClassCastException is printed and the
      // finish call is skipped.
      finishActivity((IBinder) message.obj);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Calls getDefault() reflectively with a null receiver, then calls finishActivity with result
   * code 0 and no result Intent. A lookup failure propagates to the caller's catch.
   */
  private void finishActivity(IBinder token) throws Exception {
    Class<?> activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
    Method getDefaultMethod = activityManagerNativeClass.getDeclaredMethod("getDefault");
    Object activityManagerNative = getDefaultMethod.invoke(null);
    Method finishActivityMethod =
        activityManagerNative.getClass().getDeclaredMethod("finishActivity", IBinder.class, int.class,
                                                           Intent.class);
    finishActivityMethod.invoke(activityManagerNative, token, 0, null);
  }
}
