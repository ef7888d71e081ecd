/*
 * Reads the active network into a JSON object in two stages: first status, transport, metering and
 * link bandwidth, then an optional signal reading. If the first stage fails, status becomes
 * unknown and the method returns at once. The second stage only adds fields, and its failures are
 * ignored.
 */
package com.soldatix.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

final class NetworkInfo {
  private NetworkInfo() {}

  static JSONObject read(Context context) {
    JSONObject result = new JSONObject();
    NetworkCapabilities capabilities;
    String transport;
    try {
      ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
      Network network = connectivity.getActiveNetwork();
      // No active network gives {"status":"offline","transport":"none"}, and missing capabilities
      // give only status unknown.
      if (network == null) return result.put("status", "offline").put("transport", "none");
      capabilities = connectivity.getNetworkCapabilities(network);
      if (capabilities == null) return result.put("status", "unknown");
      transport = transport(capabilities);
      // Validated maps to online, a captive portal to portal, and anything else to unverified.
      result.put("transport", transport)
        .put("status", capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
          ? "online"
          : capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
            ? "portal" : "unverified")
        .put("metered", connectivity.isActiveNetworkMetered());
      int downstream = capabilities.getLinkDownstreamBandwidthKbps();
      int upstream = capabilities.getLinkUpstreamBandwidthKbps();
      // Bandwidth estimates of zero or less are left out rather than reported.
      if (downstream > 0) result.put("downKbps", downstream);
      if (upstream > 0) result.put("upKbps", upstream);
    } catch (Exception ignored) {
      // Fields already written before the failure, such as transport, stay in the result.
      try {
        result.put("status", "unknown");
      } catch (Exception ignoredAgain) {
      }
      return result;
    }

    // Signal details are optional; failures leave the status untouched.
    try {
      if ("wifi".equals(transport)) {
        // From Android 10 the Wi-Fi details come from the capabilities when they carry a WifiInfo;
        // otherwise the WifiManager connection info is used.
        WifiInfo wifi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          && capabilities.getTransportInfo() instanceof WifiInfo
          ? (WifiInfo) capabilities.getTransportInfo()
          : context.getSystemService(WifiManager.class).getConnectionInfo();
        int rssi = wifi.getRssi();
        // Readings outside -127 to 0 dBm are dropped; a valid one such as -60 is reported along
        // with a level from 0 to 4.
        if (rssi > -127 && rssi < 0) {
          result.put("signalDbm", rssi)
            .put("signalLevel", WifiManager.calculateSignalLevel(rssi, 5));
        }
      } else if ("cellular".equals(transport) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        int subscription = SubscriptionManager.getDefaultDataSubscriptionId();
        // A negative id means there is no default data subscription, so no level is added.
        if (subscription >= 0) {
          TelephonyManager telephony = context.getSystemService(TelephonyManager.class)
            .createForSubscriptionId(subscription);
          SignalStrength signal = telephony.getSignalStrength();
          if (signal != null) result.put("signalLevel", signal.getLevel());
        }
      }
    } catch (Exception ignored) {
    }
    return result;
  }

  /**
   * When several transports are set, the first check wins; for example, a VPN over Wi-Fi reports
   * vpn.
   */
  static String transport(NetworkCapabilities capabilities) {
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) return "bluetooth";
    return "other";
  }
}
