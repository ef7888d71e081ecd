// Stand-in for the page's side of the WebView: the scripts the app runs (README, "Stand-ins").
package com.soldatix.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the page's side of a device's WebView: Robolectric's WebView keeps only the last
 * script the app evaluates; this keeps each one with its callback, so the page can answer them.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
  public static final class Script {
    public final String source;
    public final ValueCallback<String> callback;

    Script(String source, ValueCallback<String> callback) {
      this.source = source;
      this.callback = callback;
    }
  }

  public final List<Script> scripts = new ArrayList<>();

  @Override
  @Implementation
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(new Script(script, callback));
    super.evaluateJavascript(script, callback);
  }

  /** Answers the newest script that contains the text, as the page's JSON value. */
  public void answer(String text, String value) {
    for (int index = scripts.size() - 1; index >= 0; index--) {
      if (scripts.get(index).source.contains(text)) {
        // An answered script stays in the list and can be answered again, where a device calls
        // each callback once; a null callback, which evaluateJavascript allows, throws here.
        scripts.get(index).callback.onReceiveValue(value);
        return;
      }
    }
    throw new IllegalStateException("No script with " + text);
  }
}
