/*
 * Robolectric tests that launch MainActivity and drive its WebView by calling the client callbacks
 * a real WebView would call: page start and progress, navigation requests, downloads, permission
 * requests, file choosing and back presses. Each test gets a freshly set-up activity from start(),
 * finds the page's WebView through PageStandIn.web, and reads outcomes from Robolectric shadows:
 * the last loaded URL, the next started activity, the latest toast and the last permission
 * request. The callbacks are invoked directly, so results can be asserted right after each call;
 * only the back test must first supply the page's answer before its outcome shows.
 */
package com.soldatix.app;

import static com.soldatix.stubs.PageStandIn.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.soldatix.stubs.PageStandIn;
import com.soldatix.stubs.ShadowPageWebView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String HOME = "https://app.example/index.html";
  private MainActivity activity;
  private WebView web;
  private ShadowActivity shadowActivity;

  @Before
  public void start() {
    // setup() takes the activity through create, start, resume and visible, so each test begins
    // with the WebView configured and the first load already asked for.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = PageStandIn.web(activity);
    shadowActivity = shadowOf(activity);
  }

  @Test
  public void launchShowsTheCoverOverTheConfiguredWebViewAndFollowsTheLoad() {
    FrameLayout content = (FrameLayout) web.getParent();
    ViewGroup cover = (ViewGroup) activity.findViewById(R.id.launch_motion).getParent();
    assertTrue(cover.isShown());
    // In a FrameLayout later children draw on top, so a higher index means the cover hides the
    // page while it loads.
    assertTrue(content.indexOfChild(cover) > content.indexOfChild(web));
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertFalse(web.getSettings().getAllowFileAccess());
    assertTrue(web.getSettings().getUserAgentString().endsWith(" SoldatixAndroid/1.0.16"));
    // The progress bar is taken as the content frame's last child, so it has to stay added after
    // the cover and the page or this cast fails.
    ProgressBar progress = (ProgressBar) content.getChildAt(content.getChildCount() - 1);
    // The load is started first because progress and visibility are checked for a page mid-load;
    // 40 lies between start and finish, so the bar must be shown and hold that value.
    shadowOf(web).getWebViewClient().onPageStarted(web, HOME, null);
    shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
    assertEquals(40, progress.getProgress());
    assertTrue(progress.isShown());
  }

  @Test
  public void linksLeaveTheAppOnlyAsAllowedAndBlobDownloadsGiveANotice() throws Exception {
    WebViewClient client = shadowOf(web).getWebViewClient();
    // request(url, mainFrame, gesture): a main-frame link on the app's own host returns false,
    // meaning the WebView keeps the navigation.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://app.example/site/wallet/index.html", true, true)));
    // A link to another host with a user gesture is taken from the WebView and handed to an
    // outside activity carrying the same URI.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/news", true, true)));
    assertEquals(Uri.parse("https://other.example/news"), shadowActivity.getNextStartedActivity().getData());
    // Without a gesture the same link is still kept out of the WebView, but no activity is
    // started.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/news", true, false)));
    assertNull(shadowActivity.getNextStartedActivity());
    // The APK lives on the app's own host yet still leaves the WebView for an outside activity.
    String apk = "https://app.example/downloads/android/Soldatix-1.0.17.apk";
    assertTrue(client.shouldOverrideUrlLoading(web, request(apk, true, true)));
    assertEquals(Uri.parse(apk), shadowActivity.getNextStartedActivity().getData());
    // javascript: and intent: URLs are both swallowed, and no activity follows either.
    assertTrue(client.shouldOverrideUrlLoading(web, request("javascript:alert(1)", true, true)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan#Intent;scheme=zxing;end", true, true)));
    assertNull(shadowActivity.getNextStartedActivity());

    String wallet = "https://app.example/site/wallet/index.html?model=2&network=eth&lang=en";
    // The tpdapp link carries the wallet page URL inside URL-encoded JSON; it is refused while the
    // WebView still shows HOME.
    String tokenPocket = "tpdapp://open?params=" + URLEncoder.encode(
      "{\"source\":\"Soldatix\",\"chain\":\"ETH\",\"url\":\"" + wallet + "\"}", StandardCharsets.UTF_8);
    assertTrue(client.shouldOverrideUrlLoading(web, request(tokenPocket, true, true)));
    assertNull(shadowActivity.getNextStartedActivity());
    // Under Robolectric loadUrl only records the URL, so the WebView's current URL becomes the
    // wallet page without any client callback.
    web.loadUrl("https://app.example/site/wallet/index.html");
    // From the wallet page the same link is launched, with the intent pinned to one package rather
    // than left to any handler of the scheme.
    assertTrue(client.shouldOverrideUrlLoading(web, request(tokenPocket, true, true)));
    assertEquals("vip.mytokenpocket", shadowActivity.getNextStartedActivity().getPackage());

    // A blob: URL names data held by the page, so the listener shows the unavailable notice and
    // starts no activity.
    shadowOf(web).getDownloadListener().onDownloadStart("blob:https://app.example/1", "agent", "", "image/png", 10);
    assertEquals(activity.getString(R.string.unavailable), ShadowToast.getTextOfLatestToast());
    assertNull(shadowActivity.getNextStartedActivity());
  }

  @Test
  public void cameraIsGrantedToATrustedPageOnlyAfterTheCameraPermission() {
    CameraRequest granted = new CameraRequest("https://app.example");
    shadowOf(web).getWebChromeClient().onPermissionRequest(granted);
    // 41 is the request code the activity uses for the runtime CAMERA permission; the page's
    // request stays pending until that result arrives.
    assertEquals(41, shadowActivity.getLastRequestedPermission().requestCode);
    // The grant is also set on the application, so a permission check inside the result handler
    // agrees with the granted result passed in.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    activity.onRequestPermissionsResult(41, new String[] {Manifest.permission.CAMERA},
      new int[] {PackageManager.PERMISSION_GRANTED});
    // Only video capture is granted, although the request also named audio capture.
    assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted.granted);

    // Denied both in the application state and in the result, the pending request is denied and
    // grant is never called.
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    CameraRequest refused = new CameraRequest("https://app.example");
    shadowOf(web).getWebChromeClient().onPermissionRequest(refused);
    activity.onRequestPermissionsResult(41, new String[] {Manifest.permission.CAMERA},
      new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(refused.denied);
    assertNull(refused.granted);

    CameraRequest untrusted = new CameraRequest("https://other.example");
    shadowOf(web).getWebChromeClient().onPermissionRequest(untrusted);
    assertTrue(untrusted.denied);
  }

  @Test
  public void imageChooserReturnsOnlyContentUris() {
    // Starting from an empty array lets a later null show that the callback ran with null rather
    // than never ran.
    AtomicReference<Uri[]> chosen = new AtomicReference<>(new Uri[0]);
    // Returning true tells the WebView the app will answer through the callback; the chooser wraps
    // an intent that asks for images.
    assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, chosen::set, null));
    Intent chooser = shadowActivity.getNextStartedActivityForResult().intent;
    assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    Uri image = Uri.parse("content://media/external/images/1");
    shadowActivity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
    assertArrayEquals(new Uri[] {image}, chosen.get());

    shadowOf(web).getWebChromeClient().onShowFileChooser(web, chosen::set, null);
    chooser = shadowActivity.getNextStartedActivityForResult().intent;
    // A file: URI is refused, so the callback gets null, which WebView treats as a cancelled
    // choice.
    shadowActivity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
    assertNull(chosen.get());
  }

  @Test
  public void backGoesToThePageThenTheHistoryThenFinishes() {
    // The WebView's shadow here is ShadowPageWebView; its answer() gives the page's result to the
    // script the activity ran about dialog[open] after the back press.
    ShadowPageWebView page = Shadow.extract(web);
    activity.onBackPressed();
    // An open dialog on the page takes the back press: no history step and no finish.
    page.answer("dialog[open]", "true");
    assertEquals(0, page.getGoBackInvocations());
    assertFalse(activity.isFinishing());

    // With no dialog open and history to return to, back steps once through the WebView's history;
    // without either, it finishes the activity.
    page.setCanGoBack(true);
    activity.onBackPressed();
    page.answer("dialog[open]", "false");
    assertEquals(1, page.getGoBackInvocations());
    assertFalse(activity.isFinishing());

    page.setCanGoBack(false);
    activity.onBackPressed();
    page.answer("dialog[open]", "false");
    assertTrue(activity.isFinishing());
  }

  /**
   * Records what the chrome client decides: granted stays null until grant is called and denied
   * stays false until deny, so each can be asserted separately.
   */
  private static final class CameraRequest extends PermissionRequest {
    private final Uri origin;
    String[] granted;
    boolean denied;

    CameraRequest(String origin) {
      this.origin = Uri.parse(origin);
    }

    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }
}
