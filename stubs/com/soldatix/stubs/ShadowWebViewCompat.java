// Stand-in for the WebView's page message channel (README, "Stand-ins").
package com.soldatix.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a device's WebView, part 2 of 2: the page message channel. It keeps the listener
 * that the app registers with addWebMessageListener, lets the page's side post a message as a
 * page of an admitted origin, and collects every reply the app sends back.
 */
@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
  private static final Map<WebView, Channel> channels = new WeakHashMap<>();

  public static final class Channel {
    public final String name;
    public final List<String> replies = new ArrayList<>();
    private final WebView view;
    private final Set<String> origins;
    private final WebViewCompat.WebMessageListener listener;

    Channel(WebView view, String name, Set<String> origins, WebViewCompat.WebMessageListener listener) {
      this.view = view;
      this.name = name;
      this.origins = origins;
      this.listener = listener;
    }

    /** Posts as the main frame of the page now loaded. */
    public void post(String data) {
      Uri page = Uri.parse(view.getUrl());
      post(page.getScheme() + "://" + page.getAuthority(), true, data);
    }

    /**
     * As a WebView does, a frame whose origin the listener does not admit has no channel: its
     * message goes nowhere.
     */
    public void post(String origin, boolean mainFrame, String data) {
      // Origins match only as exact strings, whereas a device reads each admitted origin as a rule
      // that may hold a wildcard subdomain or be "*".
      if (!origins.contains(origin)) return;
      listener.onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin), mainFrame,
        new JavaScriptReplyProxy() {
          @Override
          public void postMessage(String message) {
            replies.add(message);
          }
        });
    }
  }

  @Implementation
  protected static void addWebMessageListener(WebView view, String name, Set<String> origins,
      WebViewCompat.WebMessageListener listener) {
    // Keeps one channel per WebView, so a second listener replaces the first whatever its name; a
    // device keeps one per name and rejects a name already in use.
    channels.put(view, new Channel(view, name, origins, listener));
  }

  /** The channel the app registered on this WebView, or null. */
  public static Channel channel(WebView view) {
    return channels.get(view);
  }
}
