/*
 * Gathers device storage, this app's storage use, and network and device details into one JSON
 * report. The report is built on a single worker thread and handed back on the main thread. Only
 * one read runs at a time, and a second request made meanwhile answers busy. After close, no new
 * read starts and no pending reply is delivered.
 */
package com.soldatix.app;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.storage.StorageManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

final class StorageInfo implements AutoCloseable {
  private final Context context;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * True from the start of a read until its result is handed back on the main thread.
   */
  private boolean busy;
  private boolean closed;

  StorageInfo(Context context) {
    this.context = context.getApplicationContext();
  }

  void request(Consumer<JSONObject> reply) {
    if (closed) return;
    if (busy) {
      reply.accept(status("busy"));
      return;
    }
    busy = true;
    worker.execute(() -> {
      JSONObject result = read(context);
      // Busy is cleared inside the callback posted to the main looper, and the closed check drops
      // a result that arrives after close.
      main.post(() -> {
        busy = false;
        if (!closed) reply.accept(result);
      });
    });
  }

  static JSONObject status(String status) {
    JSONObject result = new JSONObject();
    try {
      result.put("status", status);
    } catch (Exception ignored) {
    }
    return result;
  }

  static JSONObject read(Context context) {
    // Status starts as ok and is replaced at the end with ok or partial.
    JSONObject result = status("ok");
    StorageStatsManager stats = context.getSystemService(StorageStatsManager.class);
    boolean storage;
    try {
      long total;
      long free;
      try {
        total = stats.getTotalBytes(StorageManager.UUID_DEFAULT);
        free = stats.getFreeBytes(StorageManager.UUID_DEFAULT);
        // A non-positive total or a negative free count makes the stats path fail, which moves to
        // the data-volume fallback.
        if (total <= 0 || free < 0) throw new IllegalStateException();
        // Available space is capped at the total; for example, free 120 with total 100 reports
        // 100.
        result.put("deviceTotalBytes", total)
          .put("deviceAvailableBytes", Math.min(total, free))
          .put("deviceScope", "device");
      } catch (Exception unavailable) {
        // Fall back to the data volume when storage stats are unavailable.
        StatFs fallback = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        total = fallback.getTotalBytes();
        if (total <= 0) throw new IllegalStateException();
        result.put("deviceTotalBytes", total)
          .put("deviceAvailableBytes",
            Math.min(total, fallback.getAvailableBytes()))
          .put("deviceScope", "data-volume");
      }
      // Becomes false only when both the stats path and the fallback fail; the report then has no
      // device fields and reads partial.
      storage = true;
    } catch (Exception unavailable) {
      storage = false;
    }

    boolean appStats = true;
    try {
      // Fails and sets appStats false if the stats manager is missing or putApp rejects a counter.
      StorageStats app = stats.queryStatsForUid(
        context.getSystemService(StorageManager.class).getUuidForPath(context.getDataDir()),
        android.os.Process.myUid());
      putApp(result, app.getAppBytes(), app.getDataBytes(), app.getCacheBytes());
    } catch (Exception unavailable) {
      appStats = false;
    }

    try {
      // Network and device details are added even when the storage parts failed.
      result.put("status", storage && appStats ? "ok" : "partial")
        .put("sampledAt", System.currentTimeMillis())
        .put("network", NetworkInfo.read(context))
        .put("device", DeviceInfo.read(context));
    } catch (Exception ignored) {
    }
    return result;
  }

  /**
   * Reported data excludes cache: app 100, data 50 and cache 20 give dataBytes 30, cacheBytes 20
   * and appTotalBytes 150. A negative counter, cache larger than data, or an app plus data sum
   * that overflows long throws.
   */
  static void putApp(JSONObject result, long app, long data, long cache) throws Exception {
    if (app < 0 || data < 0 || cache < 0 || cache > data) {
      throw new IllegalArgumentException("Invalid storage counters");
    }
    long total = Math.addExact(app, data);
    result.put("appBytes", app)
      .put("dataBytes", data - cache)
      .put("cacheBytes", cache)
      .put("appTotalBytes", total);
  }

  @Override
  public void close() {
    closed = true;
    // Interrupts a running read and removes results that were posted but have not yet run.
    worker.shutdownNow();
    main.removeCallbacksAndMessages(null);
  }
}
