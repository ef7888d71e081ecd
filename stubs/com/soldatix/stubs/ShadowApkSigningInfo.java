// Stand-in for the device's SigningInfo (README, "Stand-ins").
package com.soldatix.stubs;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's SigningInfo: Robolectric's own shadow answers only the signers a test
 * sets, so an APK's signers read by the package manager were lost. With this, SigningInfo answers
 * from the signing details read off the APK, as on a device.
 */
@Implements(SigningInfo.class)
public class ShadowApkSigningInfo {
}
