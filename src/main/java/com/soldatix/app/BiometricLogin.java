/*
 * Links JSON requests to elliptic-curve signing keys in the Android keystore that are unlocked
 * only by a strong biometric. request dispatches on "type". Status, cancel, forget and commit need
 * no hardware check. Prepare picks or creates a key and holds an unsaved candidate record;
 * authenticate signs a challenge through BiometricPrompt and replies later. Account records are
 * saved in SharedPreferences through BiometricRecords. A keystore entry is deleted only when no
 * saved record and no candidate names it. At most one prompt runs at a time: pendingReply marks
 * the busy state, and the authentication counter makes callbacks from ended prompts do nothing.
 */
package com.soldatix.app;

import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class BiometricLogin {
    /**
     * A keystore alias is this prefix followed by a 32-hex key id.
     */
    private static final String PREFIX = "soldatix.biometric.";
    private final FragmentActivity activity;
    private final SharedPreferences preferences;
    /**
     * Raised when a prompt starts and again in finish; a callback whose captured attempt no longer
     * equals it belongs to an ended prompt.
     */
    private long authentication;
    private BiometricPrompt prompt;
    /**
     * Record made by prepare and held in memory until commit; its keyID may be a new key or one
     * shared with saved records.
     */
    private JSONObject candidate;
    /**
     * Non-null while a prompt is outstanding; new prepare or authenticate requests get "busy"
     * meanwhile.
     */
    private Consumer<JSONObject> pendingReply;

    BiometricLogin(FragmentActivity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("biometric-login", FragmentActivity.MODE_PRIVATE);
    }

    boolean available() {
        // Only strong biometrics count, matching the prompt and the key's authentication settings.
        return BiometricManager.from(activity).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private static KeyStore store() throws Exception {
        KeyStore value = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded, with a null parameter, before aliases can be queried.
        value.load(null);
        return value;
    }

    private JSONArray records() {
        // The old single-record "device" entry is passed along so read can take it over when the
        // array is empty.
        return BiometricRecords.read(preferences.getString("devices", "[]"), preferences.getString("device", ""));
    }

    private void saveRecords(JSONArray records) {
        // commit writes synchronously; a failed write throws, so callers stop before deleting
        // keys. Removing "device" keeps read from importing it again once the array is saved
        // empty.
        if (!preferences.edit().putString("devices", records.toString()).remove("device").commit())
            throw new IllegalStateException();
    }

    private void removeUnusedKeys(JSONArray before, JSONArray after) {
        for (int index = 0; index < before.length(); index++) {
            JSONObject record = before.optJSONObject(index);
            // Several records and the prepared candidate can share one key, so an entry is deleted
            // only when neither a remaining record nor the candidate names it.
            String key = record.optString("keyID");
            // Deleting a key that a remaining record or the candidate still names would break that
            // account.
            if (!BiometricRecords.usesKey(after, key) && (candidate == null || !key.equals(candidate.optString("keyID"))))
                delete(record);
        }
    }

    /**
     * Drops every record that uses the key, since several accounts may share one key, saves the
     * rest, and deletes the entry unless the candidate still uses it.
     */
    private void forgetKey(String key) {
        JSONArray before = records();
        JSONArray after = new JSONArray();
        for (int index = 0; index < before.length(); index++) {
            JSONObject value = before.optJSONObject(index);
            if (!key.equals(value.optString("keyID"))) after.put(value);
        }
        saveRecords(after);
        removeUnusedKeys(before, after);
    }

    private boolean usableKey(String key) throws Exception {
        // initSign throws KeyPermanentlyInvalidatedException once the biometric enrollment has
        // changed, because keys are made with setInvalidatedByBiometricEnrollment; such keys are
        // forgotten. Other exceptions propagate to the caller.
        if (!store().containsAlias(PREFIX + key)) return false;
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign((PrivateKey) store().getKey(PREFIX + key, null));
            return true;
        } catch (KeyPermanentlyInvalidatedException ignored) {
            forgetKey(key);
            return false;
        }
    }

    private static JSONObject value(String status) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", status);
        } catch (Exception ignored) {
        }
        return result;
    }

    private static boolean validDeviceID(String value) {
        // Exactly 32 lowercase hex characters, the form of a UUID with its dashes removed.
        return value.matches("[a-f0-9]{32}");
    }

    private void delete(JSONObject record) {
        // Older records without keyID fall back to deviceID. The alias is validated first, so a
        // malformed value never builds an alias.
        String alias = record.optString("keyID", record.optString("deviceID"));
        if (!validDeviceID(alias)) return;
        try {
            store().deleteEntry(PREFIX + alias);
        } catch (Exception ignored) {
        }
    }

    private void discardCandidate() {
        if (candidate == null) return;
        // A reused key that a saved record still names survives; only a key that belongs to the
        // candidate alone is deleted.
        if (!BiometricRecords.usesKey(records(), candidate.optString("keyID"))) delete(candidate);
        candidate = null;
    }

    private JSONObject status(String owner) throws Exception {
        JSONArray records = records();
        // With an empty owner, a record is selected only when exactly one is saved; otherwise the
        // result is an empty object, whose "" deviceID fails validation.
        JSONObject account = BiometricRecords.owner(records, owner);
        boolean hardware = available();
        boolean selected = validDeviceID(account.optString("deviceID"))
                && store().containsAlias(PREFIX + account.optString("keyID")) &&
                (owner.isEmpty() || owner.equals(account.optString("owner")));
        // enabled requires a well-formed deviceID, a key entry that still exists and, when an
        // owner is given, a matching owner.
        JSONObject result = value("ok").put("available", hardware).put("enabled", selected)
                .put("paymentAvailable", hardware).put("multiAccount", true);
        JSONArray accounts = new JSONArray();
        for (int index = 0; index < records.length(); index++) {
            JSONObject value = records.getJSONObject(index);
            // Accounts whose key entry has vanished are left out of the list.
            if (store().containsAlias(PREFIX + value.getString("keyID"))) accounts.put(new JSONObject()
                    .put("deviceID", value.getString("deviceID")).put("owner", value.getString("owner"))
                    .put("email", value.getString("email")));
        }
        result.put("accounts", accounts);
        if (selected) result.put("deviceID", account.getString("deviceID")).put("owner", account.getString("owner"))
                .put("email", account.getString("email"));
        return result;
    }

    static boolean validChallenge(String payload, String deviceID, boolean enable) {
        // The limit -1 keeps trailing empty strings, so a trailing newline adds a line and fails.
        // Lines are header, a 16–128 character url-safe nonce and the deviceID; the four-line
        // payment form also needs 64 hex digits and is never accepted while enabling.
        String[] lines = payload.split("\n", -1);
        if (!validDeviceID(deviceID) || (lines.length != 3 && lines.length != 4) ||
                !lines[1].matches("[A-Za-z0-9_-]{16,128}") || !lines[2].equals(deviceID)) return false;
        if (lines.length == 4) return !enable && lines[0].equals("Soldatix biometric payment v1") &&
                lines[3].matches("[a-f0-9]{64}");
        return lines[0].equals("Soldatix biometric " + (enable ? "enable" : "login") + " v1");
    }

    /**
     * reply is called once, either right away or later from the prompt callback, always with a
     * JSON object holding "status".
     */
    void request(JSONObject input, Consumer<JSONObject> reply) {
        // Declared outside the try so the invalidation handler knows which key to forget; it stays
        // empty if failure comes before a key is chosen.
        String signingKey = "";
        try {
            String type = input.optString("type");
            if (type.equals("biometric-status")) {
                reply.accept(status(input.optString("owner")));
                return;
            }
            if (type.equals("biometric-cancel")) {
                // Ends any prompt and drops the unsaved candidate, deleting its key if nothing
                // else uses it.
                cancel();
                discardCandidate();
                reply.accept(value("ok"));
                return;
            }
            if (type.equals("biometric-forget")) {
                JSONArray before = records();
                // Removes the record with that deviceID; its key is deleted only if no other
                // record uses it.
                JSONArray after = BiometricRecords.without(before, input.optString("deviceID"));
                saveRecords(after);
                removeUnusedKeys(before, after);
                reply.accept(value("ok"));
                return;
            }
            if (type.equals("biometric-commit")) {
                // Commit must name the deviceID that prepare returned; otherwise it fails.
                if (candidate == null || !candidate.optString("deviceID").equals(input.optString("deviceID")))
                    throw new IllegalArgumentException();
                JSONArray before = records();
                // The candidate goes first and replaces any record with the same owner; at most
                // five records are kept.
                JSONArray after = BiometricRecords.put(before, candidate);
                saveRecords(after);
                // Cleared before the cleanup, so the candidate no longer protects keys; its own
                // key stays because the new list contains it.
                candidate = null;
                removeUnusedKeys(before, after);
                reply.accept(value("ok"));
                return;
            }
            // Everything below needs strong biometric hardware.
            if (!available()) {
                reply.accept(value("unavailable"));
                return;
            }
            if (type.equals("biometric-prepare")) {
                if (pendingReply != null) {
                    reply.accept(value("busy"));
                    return;
                }
                String owner = input.optString("owner");
                String email = input.optString("email");
                // Owner must be 10–128 url-safe characters and email at most 254 characters
                // containing '@'; otherwise the catch replies "failed".
                if (!owner.matches("[A-Za-z0-9_-]{10,128}") || email.length() > 254 || !email.contains("@"))
                    throw new IllegalArgumentException();
                // Any earlier candidate is dropped before a new one replaces it.
                discardCandidate();
                // A fresh 32-hex id on each prepare, which also serves as the alias if a new key
                // is needed.
                String deviceID = UUID.randomUUID().toString().replace("-", "");
                String key = deviceID;
                JSONArray records = records();
                // Reuse the first stored key that is still valid; otherwise a new key is generated.
                for (int index = 0; index < records.length(); index++) {
                    String candidateKey = records.getJSONObject(index).getString("keyID");
                    if (usableKey(candidateKey)) {
                        key = candidateKey;
                        break;
                    }
                }
                // key still equals deviceID only when no saved key passed usableKey, so one new
                // key is generated under that id.
                if (key.equals(deviceID)) {
                    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(PREFIX + key,
                            KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .setUserAuthenticationRequired(true).setInvalidatedByBiometricEnrollment(true);
                    // On API 30+ a timeout of 0 with strong biometrics, and on older versions a
                    // validity of -1, both require authentication for each signing operation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) builder.setUserAuthenticationParameters(0,
                            KeyProperties.AUTH_BIOMETRIC_STRONG);
                    else builder.setUserAuthenticationValidityDurationSeconds(-1);
                    KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                    generator.initialize(builder.build());
                    generator.generateKeyPair();
                }
                // The X.509-encoded public key, in Base64 without line breaks, is returned with
                // the deviceID.
                String publicKey = Base64.encodeToString(store().getCertificate(PREFIX + key).getPublicKey().getEncoded(), Base64.NO_WRAP);
                candidate = new JSONObject().put("deviceID", deviceID).put("keyID", key)
                        .put("owner", owner).put("email", email);
                reply.accept(value("ok").put("deviceID", deviceID).put("publicKey", publicKey));
                return;
            }
            // Any other type gets "failed".
            if (!type.equals("biometric-authenticate") && !type.equals("biometric-authenticate-batch")) {
                reply.accept(value("failed"));
                return;
            }
            if (pendingReply != null) {
                reply.accept(value("busy"));
                return;
            }
            String deviceID = input.optString("deviceID");
            String payload = input.optString("payload");
            boolean batch = type.equals("biometric-authenticate-batch");
            // Enabling applies when the deviceID is the unsaved candidate's, so a challenge can be
            // signed with its key before commit.
            boolean enable = !batch && candidate != null && deviceID.equals(candidate.optString("deviceID"));
            JSONObject account = batch ? BiometricRecords.batchKey(records(), payload)
                    : enable ? candidate : BiometricRecords.device(records(), deviceID);
            // An empty account means no matching record, or an invalid batch in batchKey, and is
            // rejected like a bad challenge.
            if (account.length() == 0 || (!batch && !validChallenge(payload, deviceID, enable)))
                throw new IllegalArgumentException();
            if (!batch && !input.optString("owner").isEmpty() && !input.optString("owner").equals(account.optString("owner")))
                throw new IllegalArgumentException();
            signingKey = account.getString("keyID");
            Signature signature = Signature.getInstance("SHA256withECDSA");
            // Initialising here throws KeyPermanentlyInvalidatedException before any prompt when
            // the key was invalidated; the catch below handles it.
            signature.initSign((PrivateKey) store().getKey(PREFIX + signingKey, null));
            // Set before the prompt starts, so concurrent requests see "busy", and a failure after
            // this point is routed through finish.
            pendingReply = reply;
            long attempt = ++authentication;
            prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    if (attempt != authentication) return;
                    try {
                        Signature resultSignature = result.getCryptoObject() == null ? null
                                : result.getCryptoObject().getSignature();
                        if (resultSignature == null) throw new IllegalStateException();
                        // Signs the UTF-8 bytes of the whole payload; a batch payload is signed
                        // once with the shared key.
                        resultSignature.update(payload.getBytes(StandardCharsets.UTF_8));
                        finish(value("ok").put("signature", Base64.encodeToString(resultSignature.sign(), Base64.NO_WRAP)));
                    } catch (Exception ignored) {
                        finish(value("failed"));
                    }
                }

                @Override
                public void onAuthenticationError(int code, CharSequence ignored) {
                    if (attempt != authentication) return;
                    // User cancel, the negative button and a system cancel report "cancelled"; any
                    // other error reports "failed".
                    finish(value(code == BiometricPrompt.ERROR_USER_CANCELED ||
                            code == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                            code == BiometricPrompt.ERROR_CANCELED ? "cancelled" : "failed"));
                }
            });
            // The payment header selects the payment title and subtitle; batch prompts show no
            // email.
            boolean payment = payload.startsWith("Soldatix biometric payment v1\n");
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(activity.getString(payment ? R.string.biometric_payment_title : R.string.biometric_title))
                    .setSubtitle(activity.getString(payment ? R.string.biometric_payment : enable ? R.string.biometric_enable
                            : R.string.biometric_login) +
                            (batch ? "" : " \u00b7 " + account.optString("email")))
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .setNegativeButtonText(activity.getString(R.string.biometric_cancel)).build();
            prompt.authenticate(info, new BiometricPrompt.CryptoObject(signature));
        } catch (KeyPermanentlyInvalidatedException ignored) {
            // Forgets the invalidated key and every record using it.
            if (!signingKey.isEmpty()) {
                try {
                    forgetKey(signingKey);
                } catch (Exception ignoredAgain) {
                }
            }
            reply.accept(value("invalidated"));
        } catch (Exception ignored) {
            // When the prompt was already registered, finish clears pendingReply so later requests
            // are not stuck at "busy".
            if (pendingReply == reply) finish(value("failed"));
            else reply.accept(value("failed"));
        }
    }

    private void finish(JSONObject value) {
        // Moving the counter past the current attempt makes any late callback from this prompt do
        // nothing.
        authentication++;
        Consumer<JSONObject> reply = pendingReply;
        pendingReply = null;
        prompt = null;
        // State is cleared before the reply runs, so the reply may start a new request.
        if (reply != null) reply.accept(value);
    }

    void cancel() {
        BiometricPrompt active = prompt;
        // finish runs first, so the error callback caused by cancelAuthentication carries a stale
        // attempt and is ignored; a pending caller gets "cancelled".
        finish(value("cancelled"));
        if (active != null) active.cancelAuthentication();
    }

    void close() {
        cancel();
        discardCandidate();
    }
}
