// Stand-in for the WebView's feature list (README, "Stand-ins").
package com.soldatix.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a device's WebView, part 1 of 2: it reports the page message channel
 * (WEB_MESSAGE_LISTENER), which Robolectric's WebView lacks. Part 2 is ShadowWebViewCompat.
 */
@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
  @Implementation
  protected static boolean isFeatureSupported(String feature) {
    // Every other feature reports unsupported, whatever a device's WebView offers.
    return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
  }
}
