/*
 * Error screen laid over the page: showFailure fills it with a failure message and shows it, a
 * Retry click switches it to a connecting state with the spinner on and both buttons off before
 * running the retry action, and connected hides it. The connecting flag changes only through show
 * and connected, so callers can ask isConnecting whether a retry is still in flight.
 */
package com.soldatix.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Takes the page's place when it cannot load. Retry switches it to connecting until the next
 * failure or connected(); Browser hands the home page to another app.
 */
public final class ConnectionErrorView extends FrameLayout {
  private final TextView title;
  private final TextView detail;
  private final View spinner;
  private final Button retry;
  private final Button browser;
  private boolean connecting;

  public ConnectionErrorView(Context context, Runnable retryAction, Runnable browserAction) {
    super(context);
    // Inflates the layout with this view as parent and attaches it, so the findViewById calls
    // below find the children inside this frame.
    LayoutInflater.from(context).inflate(R.layout.connection_error_content, this, true);
    title = findViewById(R.id.connection_title);
    detail = findViewById(R.id.connection_detail);
    spinner = findViewById(R.id.connection_spinner);
    retry = findViewById(R.id.connection_retry);
    browser = findViewById(R.id.connection_browser);
    retry.setOnClickListener(view -> {
      // Switching to connecting before the action runs matters: if the action fails at once and
      // calls showFailure, that later call wins and re-enables the buttons.
      show(true, R.string.connection_connecting, R.string.connection_connecting_detail);
      retryAction.run();
    });
    browser.setOnClickListener(view -> browserAction.run());
  }

  boolean isConnecting() {
    return connecting;
  }

  /**
   * Certificate failures get their own title and detail; both buttons become usable again.
   */
  void showFailure(boolean certificate) {
    show(false, certificate ? R.string.connection_secure_title : R.string.connection_title,
      certificate ? R.string.connection_secure_detail : R.string.connection_error);
    setVisibility(VISIBLE);
  }

  void connected() {
    connecting = false;
    setVisibility(GONE);
  }

  /**
   * Shared by the Retry click and showFailure, so the flag, both texts, the spinner and the
   * buttons always change together.
   */
  private void show(boolean connecting, int titleText, int detailText) {
    this.connecting = connecting;
    title.setText(titleText);
    detail.setText(detailText);
    // The dots run only while connecting, when neither button can be pressed.
    spinner.setVisibility(connecting ? VISIBLE : INVISIBLE);
    retry.setEnabled(!connecting);
    browser.setEnabled(!connecting);
  }
}
