/*
 * Declares one callback for each activity lifecycle message (launch, resume, stop, destroy), and
 * each receives the raw Message.
 */
package com.bradevik.cockroach.finish;

import android.os.Message;

public interface MessageHandler {
  void onLaunchActivity(Message message);
  void onResumeActivity(Message message);
  void onStopActivity(Message message);
  void onDestroyActivity(Message message);
}
