/*
 * Keeps a process-wide clock corrected by a server timestamp. syncTime stores the gap between the
 * server time and the monotonic boot clock, and now() adds it back, so changing the device wall
 * clock does not shift the result.
 */
package com.calsavik.base.util;

import android.os.SystemClock;

public class TimeSyncManager {
  private static TimeSyncManager instance;
  // 时间偏移量（ms）
  private long offset;
  private boolean synced = false;

  private TimeSyncManager() {}

  public static TimeSyncManager getInstance() {
    if (instance == null) {
      synchronized (TimeSyncManager.class) {
        if (instance == null) instance = new TimeSyncManager();
      }
    }
    return instance;
  }

  /**
   * 计算偏移量，需要传入服务器获得的时间（ms）
   *
   * @param serverTime 服务器获得的时间（ms）
   * @return serverTime
   */
  public synchronized long syncTime(long serverTime) {
    // 计算偏移量
    offset = serverTime - SystemClock.elapsedRealtime();
    // 是否同步
    synced = true;
    long now = TimeSyncManager.getInstance().now();
    TimeSyncManager.getInstance().isSynced();
    TimeUtils.formatDateTimeMillis(now);
    return serverTime;
  }

  /**
   * 获取同步过的时间
   *
   * @return now
   */
  public synchronized long now() {
    if (!synced) {
      // Before any sync, the device wall clock is returned unchanged.
      return System.currentTimeMillis();
    } else {
      // Syncing 1,000,000 when elapsedRealtime is 200 sets offset to 999,800. When elapsedRealtime
      // later reaches 700, this returns 1,000,500.
      return offset + SystemClock.elapsedRealtime();
    }
  }

  public synchronized boolean isSynced() {
    return synced;
  }

  public void reset() {}
}
