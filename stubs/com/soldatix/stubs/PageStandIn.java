// Stand-in for the web page, and the start (README, "Stand-ins").
package com.soldatix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.soldatix.app.MainActivity;
import com.soldatix.app.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, and the web page's stand-in. It launches MainActivity under Robolectric the way
 * Android launches it, plays the home page's load (WebViewClient callbacks), posts each line of
 * the file that -Dmessages names as a page message ({{key}} takes that field of an earlier reply),
 * touches the biometric sensor when a prompt waits, and prints every reply and the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PageStandIn {
  public static void main(String[] args) {
    Result result = new JUnitCore().run(PageStandIn.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    // The device: a keystore, an enrolled strong biometric, notifications allowed, and an update
    // server with nothing new.
    DeviceKeyStore.install();
    enrolBiometric();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    try (UpdateServer ignored = UpdateServer.start(Files.createTempDirectory("updates"))) {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      WebView web = web(activity);
      System.out.println("started:\n" + screen(activity));
      load(web);
      System.out.println("page loaded:\n" + screen(activity));
      String messages = System.getProperty("messages", "");
      Map<String, String> fields = new HashMap<>();
      for (String line : messages.isEmpty() ? List.<String>of() : Files.readAllLines(Path.of(messages))) {
        if (line.isBlank()) continue;
        for (Map.Entry<String, String> field : fields.entrySet()) {
          line = line.replace("{{" + field.getKey() + "}}", field.getValue());
        }
        System.out.println("page> " + line);
        for (String reply : post(web, line)) {
          System.out.println("app>  " + reply);
          JSONObject object = new JSONObject(reply);
          for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (object.get(key) instanceof String) fields.put(key, object.getString(key));
          }
        }
      }
      if (!messages.isEmpty()) System.out.println("after the messages:\n" + screen(activity));
    }
  }

  /** The device has a strong biometric enrolled. */
  public static void enrolBiometric() {
    ShadowBiometricManager biometrics = Shadow.extract(
      RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
    biometrics.setCanAuthenticate(true);
    biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
  }

  /** The page's WebView in the activity. */
  public static WebView web(MainActivity activity) {
    return find(activity.getWindow().getDecorView());
  }

  private static WebView find(View view) {
    if (view instanceof WebView) return (WebView) view;
    if (!(view instanceof ViewGroup)) return null;
    for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
      WebView found = find(((ViewGroup) view).getChildAt(index));
      if (found != null) return found;
    }
    return null;
  }

  /** Plays the load of the page last asked for: it starts, reaches 100% and finishes. */
  public static void load(WebView web) {
    ShadowWebView shadow = shadowOf(web);
    // Only the client callbacks run: no page is fetched or rendered and no page script runs,
    // unlike a real WebView load.
    shadow.getWebViewClient().onPageStarted(web, web.getUrl(), null);
    shadow.getWebChromeClient().onProgressChanged(web, 100);
    shadow.getWebViewClient().onPageFinished(web, web.getUrl());
    idle();
  }

  /**
   * Posts one message as the page and returns the replies it brought; a message with an id waits
   * for its reply.
   */
  public static List<String> post(WebView web, String message) throws InterruptedException {
    ShadowWebViewCompat.Channel channel = ShadowWebViewCompat.channel(web);
    int before = channel.replies.size();
    channel.post(message);
    idle();
    return message.contains("\"id\"") ? awaitReplies(web, before)
      : new ArrayList<>(channel.replies.subList(before, channel.replies.size()));
  }

  /**
   * Waits up to 5 s for replies past the first `before`, the user touching the sensor if a
   * biometric prompt shows, and returns them.
   */
  public static List<String> awaitReplies(WebView web, int before) throws InterruptedException {
    List<String> replies = ShadowWebViewCompat.channel(web).replies;
    long end = System.currentTimeMillis() + 5000;
    idle();
    while (replies.size() == before && System.currentTimeMillis() < end) {
      // The prompt is authenticated at once with success, while a real prompt waits for the user
      // and can fail or be cancelled.
      if (ShadowBiometricPrompt.getCurrentPrompt() != null) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
      Thread.sleep(10);
      idle();
    }
    return new ArrayList<>(replies.subList(before, replies.size()));
  }

  /** A navigation or load request of the page. */
  public static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    // Fixed answers, never a redirect, always GET and no headers, unlike the requests WebView
    // hands to its client, which report the real ones.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** What the screen shows, a line for each part. */
  public static String screen(MainActivity activity) {
    WebView web = web(activity);
    View cover = activity.findViewById(R.id.launch_motion);
    View error = activity.findViewById(R.id.connection_title);
    StringBuilder text = new StringBuilder()
      .append("  launch cover: ").append(cover.isShown() ? "shown" : "gone").append('\n')
      .append("  page: ").append(web.getUrl()).append(web.isShown() ? ", shown" : ", hidden")
      .append(cover.isShown() ? " under the cover" : "").append('\n')
      .append("  connection error: ").append(error.isShown()
        ? ((TextView) error).getText() + " / " + ((TextView) activity.findViewById(R.id.connection_detail)).getText()
        : "gone").append('\n');
    View root = (View) web.getParent().getParent();
    if (root.getBackground() instanceof android.graphics.drawable.ColorDrawable) {
      text.append(String.format("  system bars: #%06X%n",
        ((android.graphics.drawable.ColorDrawable) root.getBackground()).getColor() & 0xffffff));
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null && dialog.isShowing()) {
      text.append("  dialog: ").append(((TextView) dialog.findViewById(R.id.update_heading)).getText()).append('\n');
    }
    return text.toString();
  }
}
