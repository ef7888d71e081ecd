/*
 * Collects the device's maker, model, Android release, SDK level and memory figures into one JSON
 * object, on a best-effort basis.
 */
package com.soldatix.app;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

final class DeviceInfo {
  private DeviceInfo() {}

  /**
   * Never throws. If memory cannot be read, the device fields read so far are kept.
   */
  static JSONObject read(Context context) {
    JSONObject result = new JSONObject();
    try {
      result.put("manufacturer", Build.MANUFACTURER)
        .put("model", Build.MODEL)
        .put("release", Build.VERSION.RELEASE)
        .put("sdk", Build.VERSION.SDK_INT);
      // getMemoryInfo fills the given object in place; totalMem and availMem are byte counts.
      ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
      context.getSystemService(ActivityManager.class).getMemoryInfo(memory);
      result.put("memoryTotalBytes", memory.totalMem)
        .put("memoryAvailableBytes", memory.availMem)
        .put("lowMemory", memory.lowMemory);
    } catch (Exception ignored) {
    }
    return result;
  }
}
