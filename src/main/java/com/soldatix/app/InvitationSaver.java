/*
 * Lets the page save an image through the system document picker. save decodes the data URL on the
 * worker, then on the main thread opens the create-document picker with request code REQUEST; the
 * picker's result must then be passed to result, which writes the bytes on the worker and answers
 * the stored reply. pending and image hold the one request in flight between those two calls, and
 * every main-thread step checks closed first.
 */
package com.soldatix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Saves the page's invitation image where the user chooses. Decoding and writing run on one worker
 * thread; replies come on the main thread, and none after close.
 */
final class InvitationSaver {
  static final int REQUEST = 43;

  private final Activity activity;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Non-null from save until the request ends; another save meanwhile gets "busy".
   */
  private Consumer<String> pending;
  /**
   * Set once the picker has been opened; result ignores callbacks that come before that.
   */
  private InvitationSharer.Image image;
  private boolean closed;

  InvitationSaver(Activity activity) {
    this.activity = activity;
  }

  void save(String data, Consumer<String> reply) {
    if (closed) return;
    if (pending != null) {
      reply.accept("busy");
      return;
    }
    pending = reply;
    worker.execute(() -> {
      InvitationSharer.Image decoded;
      try {
        decoded = InvitationSharer.image(data);
      } catch (Exception ignored) {
        decoded = null;
      }
      InvitationSharer.Image value = decoded;
      main.post(() -> {
        if (closed) return;
        if (value == null) {
          finish("failed");
          return;
        }
        image = value;
        try {
          activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(value.type())
            .putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.save_image) + value.extension()), REQUEST);
        } catch (Exception ignored) {
          finish("failed");
        }
      });
    });
  }

  /**
   * The result of the document picker that save started.
   */
  void result(int code, Intent data) {
    // Nothing is waiting, or no picker was opened for this request, so the result is dropped.
    if (pending == null || image == null) return;
    Uri uri = code == Activity.RESULT_OK && data != null ? data.getData() : null;
    if (uri == null) {
      finish("cancelled");
      return;
    }
    // The bytes are taken on the main thread, before finish or close can clear image.
    byte[] bytes = image.bytes();
    worker.execute(() -> {
      boolean saved;
      try (OutputStream output = activity.getContentResolver().openOutputStream(uri)) {
        output.write(bytes);
        saved = true;
      } catch (Exception ignored) {
        saved = false;
      }
      boolean done = saved;
      main.post(() -> {
        if (closed) return;
        Toast.makeText(activity, done ? R.string.image_saved : R.string.save_failed, Toast.LENGTH_LONG).show();
        finish(done ? "ok" : "failed");
      });
    });
  }

  private void finish(String status) {
    // State is cleared before the reply runs, so a reply that starts another save is not answered
    // busy.
    Consumer<String> reply = pending;
    pending = null;
    image = null;
    reply.accept(status);
  }

  void close() {
    closed = true;
    pending = null;
    image = null;
    worker.shutdownNow();
  }
}
