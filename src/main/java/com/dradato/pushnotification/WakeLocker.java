package com.dradato.pushnotification;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds at most one wake lock, shared by all callers.
 */
public abstract class WakeLocker {
  private static PowerManager.WakeLock wakeLock;

  /**
   * this method is used to acquire wakelock by Context
   * 
   * @param aContext
   */
  public static void acquire(Context aContext) {
    // Any lock still held is released before a new one is made, so repeated acquire calls never
    // stack.
    if (wakeLock != null) {
      wakeLock.release();
    }
    PowerManager pm = (PowerManager) aContext.getSystemService(Context.POWER_SERVICE);
    // A screen-on lock that wakes the device and keeps the screen on a short while after release;
    // it has no timeout, so release must follow.
    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
        | PowerManager.ON_AFTER_RELEASE, "untethered:wakelock");
    wakeLock.acquire();
  }

  /**
   * this method is used to release wakelock
   */
  public static void release() {
    if (wakeLock != null) {
      wakeLock.release();
    }
    // Cleared so that a second release call does nothing.
    wakeLock = null;
  }
}
