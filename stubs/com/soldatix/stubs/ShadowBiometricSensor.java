// Stand-in for the device's biometric sensor (README, "Stand-ins").
package com.soldatix.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Stand-in for the device's biometric sensor on top of Robolectric's ShadowBiometricPrompt, which
 * plays the user's touch (authenticateCurrentSessionSuccessfully) but reports success without the
 * CryptoObject that was authenticated. A device hands that object back unlocked; this does too.
 */
@Implements(BiometricPrompt.class)
public class ShadowBiometricSensor extends ShadowBiometricPrompt {
  @Override
  @Implementation
  protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
      Executor executor, BiometricPrompt.AuthenticationCallback callback) {
    // onAuthenticationHelp is not passed on to the app's callback, so any help the parent shadow
    // reports is dropped, whereas a device delivers help messages to the app.
    super.authenticate(crypto, cancel, executor, new BiometricPrompt.AuthenticationCallback() {
      @Override
      public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        callback.onAuthenticationSucceeded(
          new BiometricPrompt.AuthenticationResult(crypto, result.getAuthenticationType()));
      }

      @Override
      public void onAuthenticationError(int code, CharSequence message) {
        callback.onAuthenticationError(code, message);
      }

      @Override
      public void onAuthenticationFailed() {
        callback.onAuthenticationFailed();
      }
    });
  }
}
