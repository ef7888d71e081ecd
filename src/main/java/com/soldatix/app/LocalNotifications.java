/*
 * Bridges JSON requests from a caller to Android notifications for one account owner at a time.
 * Every request goes through request, which checks the owner set by a notifications-session
 * message, then the foreground flag, then dispatches a permission prompt, the settings screen or
 * posting. Every path answers through the reply consumer with a status object. Posting groups new
 * events by kind into one notification per kind, and ids already posted are kept per owner in
 * shared preferences so repeats are dropped. A permission prompt parks its reply in
 * permissionReply until permissionResult is called.
 */
package com.soldatix.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalNotifications {
  static final String CHANNEL = "account_updates";
  /**
   * Request code passed to requestPermissions for the notification prompt.
   */
  static final int PERMISSION = 43;

  /**
   * Only these kinds are accepted, and each one is used as a notification tag, so this class shows
   * at most one notification per kind.
   */
  private static final Set<String> KINDS = new HashSet<>(Arrays.asList(
    "deposit", "withdrawal", "reward", "income", "transfer", "returned"));

  private final Activity activity;
  private final NotificationManager manager;
  private final SharedPreferences preferences;
  /**
   * Reply waiting on the system permission dialog; non-null means a prompt is in flight.
   */
  private Consumer<JSONObject> permissionReply;
  /**
   * Empty means no session, and every request except notifications-session then answers stale.
   */
  private String owner = "";
  private boolean foreground;

  LocalNotifications(Activity activity) {
    this.activity = activity;
    manager = activity.getSystemService(NotificationManager.class);
    preferences = activity.getSharedPreferences("local_notifications", Context.MODE_PRIVATE);

    // Creating a channel whose id already exists keeps the user's importance choice, so running
    // this on every construction does not undo a channel the user has silenced.
    NotificationChannel channel = new NotificationChannel(CHANNEL,
      "Soldatix · Account updates",
      NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Confirmed account activity while Soldatix is open");
    channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
    manager.createNotificationChannel(channel);
  }

  void foreground(boolean active) {
    foreground = active;
  }

  /**
   * Unlike close, this also removes every notification already posted.
   */
  void reset() {
    owner = "";
    manager.cancelAll();
  }

  /**
   * True only when the runtime permission is granted or not needed before Android 13, app
   * notifications are on, and the channel is not set to no importance.
   */
  private boolean allowed() {
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
      || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == android.content.pm.PackageManager.PERMISSION_GRANTED)
      && manager.areNotificationsEnabled()
      && manager.getNotificationChannel(CHANNEL).getImportance()
        != NotificationManager.IMPORTANCE_NONE;
  }

  /**
   * Builds the reply shape shared by all requests, e.g.
   * {"status":"posted","allowed":true,"foreground":true}.
   */
  private JSONObject status(String status) {
    JSONObject result = new JSONObject();
    try {
      result.put("status", status).put("allowed", allowed()).put("foreground", foreground);
    } catch (Exception ignored) {
    }
    return result;
  }

  void request(JSONObject message, Consumer<JSONObject> reply) {
    try {
      String type = message.optString("type");
      String messageOwner = message.optString("owner");
      if (type.equals("notifications-session")) {
        // The owner must be empty or 1 to 80 letters, digits or hyphens; "a-1" passes, while "a_b"
        // throws and answers error.
        if (!messageOwner.isEmpty() && !messageOwner.matches("[a-zA-Z0-9-]{1,80}")) throw new IllegalArgumentException();
        // Switching owners removes the previous owner's notifications, while the same owner again
        // keeps them.
        if (!owner.equals(messageOwner)) {
          manager.cancelAll();
          owner = messageOwner;
        }
        reply.accept(status("ready"));
        return;
      }
      // Every other type must carry the current non-empty owner, so a message from an old session
      // answers stale and does nothing.
      if (owner.isEmpty() || !owner.equals(messageOwner)) {
        reply.accept(status("stale"));
        return;
      }
      if (type.equals("notifications-status")) {
        reply.accept(status("ready"));
        return;
      }
      // Status can be read in the background, but prompts, settings and posting need the activity
      // in the foreground.
      if (!foreground) {
        reply.accept(status("background"));
        return;
      }
      if (type.equals("notifications-permission")) {
        // The dialog is shown at most once per install because asked is stored before requesting.
        // Later calls, and cases where no prompt is needed, answer ready straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !allowed()
          && !preferences.getBoolean("asked", false)) {
          // A second prompt while one is pending answers busy rather than overwriting the parked
          // reply.
          if (permissionReply != null) {
            reply.accept(status("busy"));
            return;
          }
          preferences.edit().putBoolean("asked", true).apply();
          permissionReply = reply;
          activity.requestPermissions(
            new String[] { Manifest.permission.POST_NOTIFICATIONS }, PERMISSION);
          return;
        }
        reply.accept(status("ready"));
      } else if (type.equals("notifications-settings")) {
        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
        reply.accept(status("ready"));
      } else if (type.equals("notifications-post")) {
        if (!allowed()) {
          reply.accept(status("disabled"));
          return;
        }
        publish(message.getJSONArray("events"));
        reply.accept(status("posted"));
      } else {
        throw new IllegalArgumentException();
      }
    } catch (Exception error) {
      // Any failure, including a bad owner, an unknown type or invalid events, answers error along
      // with the current permission and foreground state.
      reply.accept(status("error"));
    }
  }

  /**
   * Hands the parked reply a fresh status, clearing the field first so that reply is sent at most
   * once.
   */
  void permissionResult() {
    Consumer<JSONObject> reply = permissionReply;
    permissionReply = null;
    if (reply != null) reply.accept(status("ready"));
  }

  private void publish(JSONArray events) throws Exception {
    // All events are validated before anything is posted, so one bad event, or a batch of more
    // than 400, rejects the whole batch.
    if (events.length() > 400) throw new IllegalArgumentException();
    // Seen ids are stored per owner, so one owner's history does not suppress another owner's
    // events.
    String seenKey = "seen." + owner;
    TreeSet<Long> seen = new TreeSet<>();
    for (String value : preferences.getStringSet(seenKey, Collections.emptySet())) {
      try {
        seen.add(Long.parseLong(value));
      } catch (NumberFormatException ignored) {
      }
    }

    Map<String, ArrayList<JSONObject>> byKind = new LinkedHashMap<>();
    TreeSet<Long> current = new TreeSet<>();
    for (int index = 0; index < events.length(); index++) {
      JSONObject event = events.getJSONObject(index);
      long id = event.getLong("id");
      String kind = event.getString("kind");
      if (id <= 0 || !KINDS.contains(kind)
        || !validText(event.optString("title"), 80)
        || !validText(event.optString("text"), 240)) throw new IllegalArgumentException();
      // Each id counts once: it is skipped if posted earlier, and only its first copy in this
      // batch is kept.
      if (!seen.contains(id) && current.add(id)) {
        byKind.computeIfAbsent(kind, ignored -> new ArrayList<>()).add(event);
      }
    }

    for (Map.Entry<String, ArrayList<JSONObject>> group : byKind.entrySet()) {
      ArrayList<JSONObject> items = group.getValue();
      // The last event of a kind supplies the text; three deposits give the title "<latest title>
      // · 3".
      JSONObject latest = items.get(items.size() - 1);
      Intent launch = new Intent(activity, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Every group uses request code 0 and the same intent, so all notifications share one
      // PendingIntent that opens MainActivity.
      PendingIntent pending = PendingIntent.getActivity(activity, 0, launch,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setColor(0xff7b46ef)
        .setContentTitle(latest.getString("title") + (items.size() > 1 ? " · " + items.size() : ""))
        .setContentText(latest.getString("text"))
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(pending)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setCategory(NotificationCompat.CATEGORY_STATUS)
        .setPublicVersion(new NotificationCompat.Builder(activity, CHANNEL)
          .setSmallIcon(R.drawable.ic_notification)
          .setContentTitle("Soldatix")
          .build());
      if (items.size() > 1) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        // Shows at most the last five texts; with seven items it adds indices 2 through 6.
        for (int index = Math.max(0, items.size() - 5); index < items.size(); index++) {
          style.addLine(items.get(index).getString("text"));
        }
        builder.setStyle(style);
      }
      // The tag is the kind and the id is fixed at 1, so a later post of the same kind replaces
      // the earlier notification.
      manager.notify(group.getKey(), 1, builder.build());
      // Remember posted ids, keeping only the newest 500.
      for (JSONObject event : items) seen.add(event.getLong("id"));
      while (seen.size() > 500) seen.pollFirst();
      // Because ids are saved after each group, groups already shown stay recorded even if a later
      // group fails.
      Set<String> stored = new HashSet<>();
      for (long id : seen) stored.add(Long.toString(id));
      preferences.edit().putStringSet(seenKey, stored).apply();
    }
  }

  /**
   * Text must be non-blank, within the length limit, and free of control characters such as
   * newlines or tabs.
   */
  static boolean validText(String value, int maximum) {
    return !value.trim().isEmpty() && value.length() <= maximum
      && value.chars().noneMatch(Character::isISOControl);
  }

  /**
   * Clears session state without cancelling posted notifications; a pending permission reply is
   * dropped and never answered.
   */
  void close() {
    permissionReply = null;
    owner = "";
    foreground = false;
  }
}
