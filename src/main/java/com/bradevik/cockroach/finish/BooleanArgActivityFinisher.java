/*
 * Finishes an activity from a lifecycle Message by recovering its IBinder token and passing it to
 * the object returned by ActivityManagerNative.getDefault(). The call uses the finishActivity form
 * whose last parameter is a boolean. Launch reads a token field of the record in message.obj,
 * resume and destroy cast obj straight to IBinder, and stop accepts either shape. Each callback
 * catches and prints its own exceptions.
 */
package com.bradevik.cockroach.finish;

import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BooleanArgActivityFinisher implements MessageHandler {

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
      // When obj is not an IBinder, the cast throws ClassCastException. That exception is printed
      // and no finish call is made.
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
      // Reached only when obj is not a token itself, so the record's token field is read the same
      // way as in onLaunchActivity.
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
      finishActivity((IBinder) message.obj);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * getDeclaredMethod sees only the returned object's own class. finishActivity(IBinder, int,
   * Intent, boolean) is invoked with result code 0, a null Intent and false.
   */
  private void finishActivity(IBinder token) throws Exception {
    Class<?> activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
    Method getDefaultMethod = activityManagerNativeClass.getDeclaredMethod("getDefault");
    Object activityManagerNative = getDefaultMethod.invoke(null);
    Method finishActivityMethod =
        activityManagerNative.getClass().getDeclaredMethod("finishActivity", IBinder.class, int.class,
                                                           Intent.class, boolean.class);
    finishActivityMethod.invoke(activityManagerNative, token, 0, null, false);
  }
}
