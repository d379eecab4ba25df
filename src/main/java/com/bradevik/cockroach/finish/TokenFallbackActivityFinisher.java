/*
 * Acts only on stop messages, because the launch, resume and destroy callbacks are empty.
 * onStopActivity recovers an IBinder token from message.obj with up to three strategies, and each
 * one ends in finishActivity. finishActivity takes the manager object from
 * ActivityManager.getService() and invokes its finishActivity(IBinder, int, Intent, int) with
 * result code 0, a null Intent and 0.
 */
package com.bradevik.cockroach.finish;

import android.app.ActivityManager;
import android.app.servertransaction.ClientTransaction;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TokenFallbackActivityFinisher implements MessageHandler {
  @Override
  public void onLaunchActivity(Message message) {

  }

  @Override
  public void onResumeActivity(Message message) {

  }

  /**
   * Tries three token sources in order: a ClientTransaction, a getActivityToken() method, then
   * an mActivityToken field. The first one that completes returns. Each failure is printed and the
   * next source is tried.
   */
  @Override
  public void onStopActivity(Message message) {
    try {
      // Each success returns at once, so a later strategy runs only when an earlier one threw.
      // Because the finish call sits inside each strategy, a failing finish after a token was
      // found also moves on, and the next strategy may call finish again.
      finishByRecord(message);
      return;
    } catch (Throwable e) {
      e.printStackTrace();
    }

    try {
      finishByActivityTokenMethod(message);
      return;
    } catch (Throwable e) {
      e.printStackTrace();
    }

    try {
      // The last strategy has nothing after it, so its failure is printed and the method ends.
      finishByActivityTokenField(message);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onDestroyActivity(Message message) {

  }

  private void finishByRecord(Message message) throws Throwable {
    // Throws ClassCastException when obj is not a ClientTransaction, which moves on to the
    // method lookup.
    final ClientTransaction clientTransaction = (ClientTransaction) message.obj;
    IBinder activityToken = clientTransaction.getActivityToken();
    finishActivity(activityToken);
  }

  private void finishByActivityTokenMethod(Message message) throws Throwable {
    Object activityRecord = message.obj;
    // Only obj's own class is searched, and setAccessible is not called. A non-public
    // getActivityToken therefore makes invoke throw IllegalAccessException, which sends control to
    // the field strategy.
    Method mActivityMethod = activityRecord.getClass().getDeclaredMethod("getActivityToken");
    IBinder iBinder = (IBinder) mActivityMethod.invoke(activityRecord);
    finishActivity(iBinder);
  }

  private void finishByActivityTokenField(Message message) throws Throwable {
    Object activityRecord = message.obj;
    // setAccessible comes before the read, so Java access checks do not block a non-public
    // mActivityToken.
    Field field = activityRecord.getClass().getDeclaredField("mActivityToken");
    field.setAccessible(true);
    IBinder iBinder = (IBinder) field.get(activityRecord);
    finishActivity(iBinder);
  }

  /**
   * A lookup or invoke failure propagates to onStopActivity, where it triggers the next strategy.
   */
  private void finishActivity(IBinder token) throws Exception {
    Method getDefaultMethod = ActivityManager.class.getDeclaredMethod("getService");
    Object serviceManager = getDefaultMethod.invoke(null);
    Method finishActivityMethod =
      serviceManager.getClass().getDeclaredMethod("finishActivity", IBinder.class, int.class,
        Intent.class, int.class);
    finishActivityMethod.setAccessible(true);
    finishActivityMethod.invoke(serviceManager, token, 0, null, 0);
  }
}
