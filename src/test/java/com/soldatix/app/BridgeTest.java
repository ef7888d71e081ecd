package com.soldatix.app;

import static com.soldatix.stubs.PageStandIn.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.soldatix.stubs.PageStandIn;
import com.soldatix.stubs.ShadowPageWebView;
import com.soldatix.stubs.ShadowWebViewCompat;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  private ShadowPageWebView page;
  private View root;

  @Before
  public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = PageStandIn.web(activity);
    page = Shadow.extract(web);
    // The web view's grandparent is the root whose background and padding carry the bar colour and
    // the insets.
    root = (View) web.getParent().getParent();
    PageStandIn.load(web);
  }

  private int bars() {
    // Only valid while the root background is a plain ColorDrawable; during a transition it is
    // not.
    return ((ColorDrawable) root.getBackground()).getColor();
  }

  /** Posts a message that gets no reply. */
  private void send(String message) {
    ShadowWebViewCompat.channel(web).post(message);
    PageStandIn.idle();
  }

  private static JSONObject reply(List<String> replies) throws Exception {
    assertEquals(1, replies.size());
    return new JSONObject(replies.get(0));
  }

  @Test
  public void pageReadyRevealsTheLoadedPageInItsColour() throws Exception {
    try (InputStream bridge = activity.getAssets().open("native-bridge.js")) {
      String script = new String(bridge.readAllBytes(), StandardCharsets.UTF_8);
      // The bridge script from assets must be registered verbatim as one of the page scripts.
      assertTrue(page.scripts.stream().anyMatch(value -> value.source.equals(script)));
    }
    // The page's answer to the version query is stored in the activity's preferences under
    // web-version.
    page.answer("soldatix-web-version", "\"2.3.1\"");
    assertEquals("2.3.1", activity.getPreferences(0).getString("web-version", ""));
    View cover = (View) activity.findViewById(R.id.launch_motion).getParent();
    // A colour sent before page-ready does not show yet: the cover stays up and the bars stay
    // white.
    post(web, "{\"type\":\"system-bars\",\"color\":\"#1E1533\"}");
    assertTrue(cover.isShown());
    assertEquals(0xffffffff, bars());
    post(web, "{\"type\":\"page-ready\"}");
    // After page-ready and 500 ms of looper time the cover is gone and the earlier colour applies,
    // #1E1533 as 0xff1e1533.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertFalse(cover.isShown());
    assertTrue(web.isShown());
    assertEquals(0xff1e1533, bars());
  }

  @Test
  public void systemBarsFollowThePageAndInsetsPadTheRoot() throws Exception {
    post(web, "{\"type\":\"page-ready\"}");
    post(web, "{\"type\":\"system-bars\",\"color\":\"#112233\",\"animate\":false}");
    assertEquals(0xff112233, bars());
    // A five-digit colour is ignored, and so is an overlay carrying an extra 256-character pad
    // field; the bars stay 0xff112233.
    post(web, "{\"type\":\"system-bars\",\"color\":\"#12345\",\"animate\":false}");
    post(web, "{\"type\":\"system-bars-overlay\",\"color\":\"#000000\",\"opacity\":0.5,\"pad\":\"" + "x".repeat(256) + "\"}");
    assertEquals(0xff112233, bars());
    post(web, "{\"type\":\"system-bars-overlay\",\"color\":\"#000000\",\"opacity\":0.5}");
    // Opacity 0.5 becomes alpha 0x80 on the overlay colour, composited over the 0xff112233 base.
    assertEquals(ColorUtils.compositeColors(0x80000000, 0xff112233), bars());
    // Opacity 0 removes the overlay, so the later colours are read without it.
    post(web, "{\"type\":\"system-bars-overlay\",\"color\":\"#000000\",\"opacity\":0}");

    // Of the transition actions, only geometry is expected to reply here; it reports top and
    // bottom.
    JSONObject geometry = reply(post(web, "{\"type\":\"system-bars-transition\",\"id\":\"7\",\"action\":\"geometry\"}"));
    assertEquals("system-bars-geometry", geometry.getString("type"));
    assertTrue(geometry.has("top") && geometry.has("bottom"));
    send("{\"type\":\"system-bars-transition\",\"id\":\"7\",\"action\":\"prepare\",\"color\":\"#445566\"}");
    assertEquals(0xff445566, bars());
    send("{\"type\":\"system-bars-transition\",\"id\":\"7\",\"action\":\"start\",\"color\":\"#778899\","
      + "\"x\":10,\"y\":10,\"width\":360,\"height\":640,\"radius\":800}");
    // Once a transition starts, the root background is no longer a plain colour.
    assertFalse(root.getBackground() instanceof ColorDrawable);
    send("{\"type\":\"system-bars-transition\",\"id\":\"7\",\"action\":\"frame\",\"radius\":400}");
    // A finish with another transition's id is ignored; only id 7's finish sets the final colour.
    send("{\"type\":\"system-bars-transition\",\"id\":\"8\",\"action\":\"finish\",\"color\":\"#000000\"}");
    assertFalse(root.getBackground() instanceof ColorDrawable);
    send("{\"type\":\"system-bars-transition\",\"id\":\"7\",\"action\":\"finish\",\"color\":\"#778899\"}");
    assertEquals(0xff778899, bars());
    send("{\"type\":\"system-bars-transition\",\"id\":\"9\",\"action\":\"prepare\",\"color\":\"#445566\"}");
    send("{\"type\":\"system-bars-transition\",\"id\":\"9\",\"action\":\"start\",\"color\":\"#778899\","
      + "\"x\":10,\"y\":10,\"width\":360,\"height\":640,\"radius\":800}");
    // fade ends the second transition; after 500 ms the bars show its colour, and a new overlay
    // composites over that base.
    send("{\"type\":\"system-bars-transition\",\"id\":\"9\",\"action\":\"fade\",\"color\":\"#223344\"}");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(0xff223344, bars());
    post(web, "{\"type\":\"system-bars-overlay\",\"color\":\"#000000\",\"opacity\":0.5}");
    assertEquals(ColorUtils.compositeColors(0x80000000, 0xff223344), bars());

    ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
    assertEquals(24, root.getPaddingTop());
    assertEquals(48, root.getPaddingBottom());
  }

  @Test
  public void accountNotificationsAreGroupedPerOwnerAndKind() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    JSONObject ready = reply(post(web, "{\"type\":\"notifications-session\",\"id\":\"n1\",\"owner\":\"owner-1\"}"));
    assertEquals("ready", ready.getString("status"));
    assertTrue(ready.getBoolean("allowed") && ready.getBoolean("foreground"));
    String events = "[{\"id\":1,\"kind\":\"deposit\",\"title\":\"Deposit received\",\"text\":\"10 USDT\"},"
      + "{\"id\":2,\"kind\":\"deposit\",\"title\":\"Deposit received\",\"text\":\"25 USDT\"}]";
    String batch = "{\"type\":\"notifications-post\",\"id\":\"n2\",\"owner\":\"owner-1\",\"events\":" + events + "}";
    assertEquals("posted", reply(post(web, batch)).getString("status"));
    // Both deposit events collapse into one notification, found under the kind as tag and id 1,
    // with the event count in its title.
    Notification posted = shadowOf(manager).getNotification("deposit", 1);
    assertEquals("Deposit received · 2", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("account_updates", posted.getChannelId());
    manager.cancelAll();
    // Reposting events already shown posts nothing, even after the notifications were cleared.
    post(web, batch);
    assertEquals(0, shadowOf(manager).size());

    // A batch for an owner other than the session's is answered stale, and one whose text contains
    // a newline is answered error; neither posts anything.
    assertEquals("stale", reply(post(web, batch.replace("owner-1", "owner-2"))).getString("status"));
    assertEquals("error", reply(post(web, batch.replace("25 USDT", "25\\nUSDT").replace("\"id\":2", "\"id\":3"))).getString("status"));
    assertEquals(0, shadowOf(manager).size());
    // Only the root page may use notifications.
    web.loadUrl("https://app.example/site/wallet/index.html");
    List<String> replies = ShadowWebViewCompat.channel(web).replies;
    int before = replies.size();
    ShadowWebViewCompat.channel(web).post(batch);
    assertEquals(before, replies.size());
    web.loadUrl("https://app.example/index.html");

    controller.pause();
    // Pausing tells the page it is hidden through an injected script, and batches are then
    // answered background instead of posted.
    assertTrue(page.scripts.get(page.scripts.size() - 1).source.contains("visible:false"));
    assertEquals("background", reply(post(web, batch)).getString("status"));
    controller.resume();
    assertTrue(page.scripts.get(page.scripts.size() - 1).source.contains("visible:true"));
  }

  @Test
  public void notificationPermissionIsAskedOnceAndAnsweredAfterTheResult() throws Exception {
    post(web, "{\"type\":\"notifications-session\",\"id\":\"n1\",\"owner\":\"owner-1\"}");
    String ask = "{\"type\":\"notifications-permission\",\"id\":\"n2\",\"owner\":\"owner-1\"}";
    ShadowWebViewCompat.Channel channel = ShadowWebViewCompat.channel(web);
    int before = channel.replies.size();
    channel.post(ask);
    // The permission request gets no reply until the system answers.
    assertEquals(before, channel.replies.size());
    assertEquals(43, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Feeding the result back makes the activity answer the waiting request, which lands in the
    // first new reply slot.
    activity.onRequestPermissionsResult(43, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {0});
    JSONObject answer = new JSONObject(channel.replies.get(before));
    assertEquals("ready", answer.getString("status"));
    assertTrue(answer.getBoolean("allowed"));
  }

  @Test
  public void storageInfoRepliesOnceWithDeviceNetworkAndDevice() throws Exception {
    ShadowWebViewCompat.Channel channel = ShadowWebViewCompat.channel(web);
    channel.post("{\"type\":\"storage-info\",\"id\":\"s-1\"}");
    channel.post("{\"type\":\"storage-info\",\"id\":\"s-2\"}");
    // The second storage-info request, sent while the first is running, is answered busy first.
    assertEquals("busy", new JSONObject(channel.replies.get(0)).getString("status"));
    // The type ignored gets no reply of its own, so the single reply collected here is the late
    // answer to s-1.
    JSONObject info = reply(post(web, "{\"type\":\"ignored\",\"id\":\"wait\"}"));
    assertEquals("storage-info", info.getString("type"));
    assertEquals("s-1", info.getString("id"));
    assertTrue(info.getString("status").matches("ok|partial"));
    assertTrue(info.getLong("deviceTotalBytes") > 0);
    assertTrue(info.getJSONObject("network").has("status"));
    assertTrue(info.getJSONObject("device").has("model"));

    // None of these four is answered: an id with a space, the flag false, another origin, and the
    // right origin after the page moved to another origin.
    channel.post("{\"type\":\"storage-info\",\"id\":\"bad id\"}");
    channel.post("https://app.example", false, "{\"type\":\"storage-info\",\"id\":\"s-3\"}");
    channel.post("https://other.example", true, "{\"type\":\"storage-info\",\"id\":\"s-4\"}");
    web.loadUrl("https://other.example/");
    channel.post("https://app.example", true, "{\"type\":\"storage-info\",\"id\":\"s-5\"}");
    // Sleeping and idling give any worker reply time to arrive, so a count of two proves none
    // came.
    Thread.sleep(200);
    PageStandIn.idle();
    assertEquals(2, channel.replies.size());
  }
}
