/*
 * Lets the page share an image through the system share sheet. image turns a data URL into typed
 * bytes and is also used by InvitationSaver; share runs it on the worker, writes the bytes to one
 * fixed cache file, gets a content URI from FileProvider, and on the main thread opens a chooser
 * for an ACTION_SEND with that stream. The busy flag, set on the main thread and cleared there
 * when the worker's result arrives, limits this to one share at a time.
 */
package com.soldatix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Shares the page's invitation image through the system share sheet. The image is decoded and
 * written to the cache on one worker thread; replies come on the main thread, and none after
 * close.
 */
final class InvitationSharer {
  record Image(String type, byte[] bytes) {
    String extension() {
      return "image/png".equals(type) ? ".png" : ".jpg";
    }
  }

  private final Activity activity;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private boolean busy;
  private boolean closed;

  InvitationSharer(Activity activity) {
    this.activity = activity;
  }

  /**
   * Accepts only a base64 data URL whose bytes are the PNG or JPEG image that it names.
   */
  static Image image(String data) {
    for (String type : new String[] {"image/png", "image/jpeg"}) {
      String prefix = "data:" + type + ";base64,";
      if (!data.startsWith(prefix)) continue;
      // A malformed base64 body makes the decoder throw IllegalArgumentException, which callers
      // treat as a failed request.
      byte[] bytes = Base64.getDecoder().decode(data.substring(prefix.length()));
      byte[] magic = type.equals("image/png")
        ? new byte[] {(byte) 0x89, 'P', 'N', 'G'}
        : new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff};
      // The body must be longer than the signature and start with it; a body labelled image/jpeg
      // that holds PNG bytes fails here and, since no other prefix matches, ends in the exception
      // below.
      if (bytes.length > magic.length && Arrays.equals(Arrays.copyOf(bytes, magic.length), magic)) {
        return new Image(type, bytes);
      }
    }
    throw new IllegalArgumentException("Not a PNG or JPEG image");
  }

  void share(String data, Consumer<String> reply) {
    if (closed) return;
    // One share at a time; another request meanwhile is answered "busy" at once.
    if (busy) {
      reply.accept("busy");
      return;
    }
    busy = true;
    worker.execute(() -> {
      Image image = null;
      Uri uri = null;
      try {
        image = image(data);
        File folder = new File(activity.getCacheDir(), "shared");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IllegalStateException("Storage unavailable");
        // The file name is fixed, so each share overwrites the previous file of the same
        // extension.
        File file = new File(folder, "invitation" + image.extension());
        try (FileOutputStream output = new FileOutputStream(file)) {
          output.write(image.bytes());
        }
        // The authority must match a FileProvider configuration covering this file, otherwise
        // getUriForFile throws and the reply is failed.
        uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", file);
      } catch (Exception ignored) {
      }
      String type = image == null ? null : image.type();
      Uri stream = uri;
      main.post(() -> {
        busy = false;
        if (closed) return;
        if (stream == null) {
          reply.accept("failed");
          return;
        }
        try {
          Intent send = new Intent(Intent.ACTION_SEND)
            .setType(type)
            .putExtra(Intent.EXTRA_STREAM, stream)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          activity.startActivity(Intent.createChooser(send, activity.getString(R.string.invitation_share)));
          // ok only means the chooser was started, not that the user picked a target.
          reply.accept("ok");
        } catch (Exception ignored) {
          reply.accept("failed");
        }
      });
    });
  }

  void close() {
    closed = true;
    worker.shutdownNow();
  }
}
