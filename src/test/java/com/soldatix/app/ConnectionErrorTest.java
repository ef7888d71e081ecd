/*
 * Drives the connection error screen through MainActivity's WebViewClient: a load error on the
 * home page shows it, Retry reloads the home page and falls back to the error after a timeout, a
 * certificate error cancels the load and shows the secure message, Browser opens the home page in
 * another app, and page-ready after a retry hides it.
 */
package com.soldatix.app;

import static com.soldatix.stubs.PageStandIn.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.soldatix.stubs.PageStandIn;
import com.soldatix.stubs.ShadowWebViewCompat;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionErrorTest {
  private static final String HOME = "https://app.example/index.html";

  @Test
  public void failureShowsTheErrorScreenRetryReconnectsAndBrowserOpensTheHomePage() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = PageStandIn.web(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    TextView title = activity.findViewById(R.id.connection_title);
    View retry = activity.findViewById(R.id.connection_retry);

    // An error for the script request leaves the screen hidden; only the home page request shows
    // it.
    client.onReceivedError(web, request("https://app.example/app.js", false, false), null);
    assertFalse(title.isShown());
    client.onReceivedError(web, request(HOME, true, false), null);
    assertTrue(title.isShown());
    assertFalse(web.isShown());
    assertEquals(activity.getString(R.string.connection_title), title.getText().toString());
    // A late page-ready does not replace the error screen.
    ShadowWebViewCompat.channel(web).post("{\"type\":\"page-ready\"}");
    assertTrue(title.isShown());

    // The web view is moved away first, so the assertion below proves Retry loaded the home page
    // again.
    web.loadUrl("about:blank");
    retry.performClick();
    assertEquals(activity.getString(R.string.connection_connecting), title.getText().toString());
    assertFalse(retry.isEnabled());
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    // With no page-ready within 45 seconds of looper time the attempt falls back to the error
    // title and Retry is enabled again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
    assertEquals(activity.getString(R.string.connection_title), title.getText().toString());
    assertTrue(retry.isEnabled());

    boolean[] cancelled = {false};
    client.onReceivedSslError(web, new SslErrorHandler() {
      @Override
      public void cancel() {
        cancelled[0] = true;
      }
    }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, HOME));
    // The handler's cancel is called, and the secure title and detail replace the plain ones.
    assertTrue(cancelled[0]);
    assertEquals(activity.getString(R.string.connection_secure_title), title.getText().toString());
    TextView detail = activity.findViewById(R.id.connection_detail);
    assertEquals(activity.getString(R.string.connection_secure_detail), detail.getText().toString());

    activity.findViewById(R.id.connection_browser).performClick();
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(Uri.parse(HOME), browser.getData());

    // After Retry, a loaded page that sends page-ready hides the screen and shows the page.
    retry.performClick();
    PageStandIn.load(web);
    PageStandIn.post(web, "{\"type\":\"page-ready\"}");
    assertFalse(title.isShown());
    assertTrue(web.isShown());
  }
}
