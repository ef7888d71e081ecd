package com.soldatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;
import android.webkit.WebView;

import com.soldatix.stubs.DeviceKeyStore;
import com.soldatix.stubs.PageStandIn;
import com.soldatix.stubs.ShadowWebViewCompat;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BiometricTest {
  private static final String NONCE = "nonce-0123456789abcdef";
  private WebView web;

  @Before
  public void start() {
    DeviceKeyStore.install();
    PageStandIn.enrolBiometric();
    web = PageStandIn.web(Robolectric.buildActivity(MainActivity.class).setup().get());
    PageStandIn.load(web);
  }

  private JSONObject ask(String fields) throws Exception {
    // Every request uses id b1; the assertion makes a helper call fail if a message gets no reply
    // or more than one.
    List<String> replies = PageStandIn.post(web, "{\"id\":\"b1\"," + fields + "}");
    assertEquals(1, replies.size());
    return new JSONObject(replies.get(0));
  }

  private JSONObject prepare(String owner) throws Exception {
    return ask("\"type\":\"biometric-prepare\",\"owner\":\"" + owner + "\",\"email\":\"" + owner + "@example.com\"");
  }

  private JSONObject authenticate(String type, String deviceID, String payload) throws Exception {
    // quote escapes the newlines in payloads so the message stays valid JSON.
    return ask("\"type\":\"" + type + "\",\"deviceID\":\"" + deviceID + "\",\"payload\":" + JSONObject.quote(payload));
  }

  private String account(String owner) throws Exception {
    String deviceID = prepare(owner).getString("deviceID");
    // Commits straight after prepare without an enable signature, and expects that to be accepted.
    assertEquals("ok", ask("\"type\":\"biometric-commit\",\"deviceID\":\"" + deviceID + "\"").getString("status"));
    return deviceID;
  }

  private static boolean verifies(String publicKey, String payload, String signature) throws Exception {
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    // Key and signature both arrive as base64; flag 0 is Base64.DEFAULT.
    verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, 0))));
    verifier.update(payload.getBytes(StandardCharsets.UTF_8));
    return verifier.verify(Base64.decode(signature, 0));
  }

  private static String login(String deviceID) {
    // A login payload is a header line, the nonce and the device ID, joined by newlines.
    return "Soldatix biometric login v1\n" + NONCE + "\n" + deviceID;
  }

  @Test
  public void enableLoginAndForgetAnAccount() throws Exception {
    assertEquals(0, ask("\"type\":\"biometric-status\"").getJSONArray("accounts").length());
    JSONObject prepared = prepare("owner-00001");
    String deviceID = prepared.getString("deviceID");
    String publicKey = prepared.getString("publicKey");
    String enable = "Soldatix biometric enable v1\n" + NONCE + "\n" + deviceID;
    JSONObject enabled = authenticate("biometric-authenticate", deviceID, enable);
    assertTrue(verifies(publicKey, enable, enabled.getString("signature")));
    assertEquals("ok", ask("\"type\":\"biometric-commit\",\"deviceID\":\"" + deviceID + "\"").getString("status"));

    JSONObject status = ask("\"type\":\"biometric-status\",\"owner\":\"owner-00001\"");
    assertTrue(status.getBoolean("enabled"));
    assertEquals(deviceID, status.getJSONArray("accounts").getJSONObject(0).getString("deviceID"));
    JSONObject signed = authenticate("biometric-authenticate", deviceID, login(deviceID));
    assertTrue(verifies(publicKey, login(deviceID), signed.getString("signature")));

    assertEquals("ok", ask("\"type\":\"biometric-forget\",\"deviceID\":\"" + deviceID + "\"").getString("status"));
    assertEquals(0, ask("\"type\":\"biometric-status\"").getJSONArray("accounts").length());
    // With the last account forgotten the key store holds no entries, so the signing key is
    // deleted too.
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    assertEquals(0, store.size());
  }

  @Test
  public void forgettingAnAccountKeepsTheKeyThatAPreparedAccountReuses() throws Exception {
    String forgotten = account("owner-00001");
    // owner-00002 is only prepared, not committed, when the other account is forgotten.
    String deviceID = prepare("owner-00002").getString("deviceID");
    assertEquals("ok", ask("\"type\":\"biometric-forget\",\"deviceID\":\"" + forgotten + "\"").getString("status"));
    String enable = "Soldatix biometric enable v1\n" + NONCE + "\n" + deviceID;
    // The prepared account can still sign and commit, so forgetting the other account left the
    // shared key in place.
    assertEquals("ok", authenticate("biometric-authenticate", deviceID, enable).getString("status"));
    assertEquals("ok", ask("\"type\":\"biometric-commit\",\"deviceID\":\"" + deviceID + "\"").getString("status"));
    assertTrue(ask("\"type\":\"biometric-status\",\"owner\":\"owner-00002\"").getBoolean("enabled"));
  }

  @Test
  public void promptsAreCancelledBusyOrRefusedByTheRules() throws Exception {
    String deviceID = account("owner-00001");
    ShadowWebViewCompat.Channel channel = ShadowWebViewCompat.channel(web);
    String request = "{\"type\":\"biometric-authenticate\",\"id\":\"b2\",\"deviceID\":\"" + deviceID
      + "\",\"payload\":" + JSONObject.quote(login(deviceID)) + "}";
    // Posted straight onto the channel so the test does not wait for a reply while the prompt
    // stays open.
    channel.post(request);
    PageStandIn.idle();
    // Another request while the prompt is open is answered busy at once.
    assertEquals("busy", authenticate("biometric-authenticate", deviceID, login(deviceID)).getString("status"));
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
    PageStandIn.idle();
    // Cancelling the prompt answers the first request, under its own id b2.
    JSONObject last = new JSONObject(channel.replies.get(channel.replies.size() - 1));
    assertEquals("b2", last.getString("id"));
    assertEquals("cancelled", last.getString("status"));

    // Each payload is answered failed: an enable payload for an account already committed, a login
    // with a different nonce line, and a login naming a device ID other than the request's.
    for (String payload : new String[] {
        "Soldatix biometric enable v1\n" + NONCE + "\n" + deviceID,
        "Soldatix biometric login v1\nshort\n" + deviceID,
        login("0123456789abcdef0123456789abcdef")}) {
      assertEquals("failed", authenticate("biometric-authenticate", deviceID, payload).getString("status"));
    }

    ShadowBiometricManager manager = Shadow.extract(
      RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
    manager.setCanAuthenticate(false);
    assertEquals("unavailable", prepare("owner-00002").getString("status"));
  }

  @Test
  public void accountsShareOneKeySignOneBatchAndKeepTheNewestFive() throws Exception {
    String first = account("owner-00001");
    String second = account("owner-00002");
    // A batch payload is a header line followed by a JSON array of login payloads; the batch
    // request carries an empty device ID.
    String batch = "Soldatix biometric batch login v1\n" + new JSONArray().put(login(first)).put(login(second));
    // A new owner's prepare returns the public key that verifies the batch, which shows the
    // accounts share one key.
    String publicKey = prepare("owner-00003").getString("publicKey");
    JSONObject signed = authenticate("biometric-authenticate-batch", "", batch);
    assertTrue(verifies(publicKey, batch, signed.getString("signature")));

    // owner-00003 to owner-00006 are committed, six accounts in all; status lists five and the
    // oldest, owner-00001, is gone.
    for (int index = 3; index <= 6; index++) account("owner-0000" + index);
    JSONArray accounts = ask("\"type\":\"biometric-status\"").getJSONArray("accounts");
    assertEquals(5, accounts.length());
    assertFalse(accounts.toString().contains("owner-00001"));
  }
}
