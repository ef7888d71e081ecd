/*
 * Pure helpers over the JSON array of account records (owner, deviceID, keyID, email) that the
 * biometric login code saves. read validates stored entries, keeps at most five and one per owner;
 * put and without return new arrays. owner and device look records up and return an empty object
 * when nothing matches. batchKey checks a batch login payload and returns the one record whose key
 * every challenge in it shares.
 */
package com.soldatix.app;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class BiometricRecords {
    private BiometricRecords() {
    }

    static JSONArray read(String json, String legacy) {
        JSONArray result = new JSONArray();
        HashSet<String> owners = new HashSet<>();
        try {
            JSONArray input = new JSONArray(json);
            // The old single record is used only when the saved array is empty.
            if (input.length() == 0 && !legacy.isEmpty()) input.put(new JSONObject(legacy));
            for (int index = 0; index < input.length() && result.length() < 5; index++) {
                JSONObject value = input.optJSONObject(index);
                if (value == null) continue;
                String owner = value.optString("owner");
                String deviceID = value.optString("deviceID");
                // Records without keyID use their deviceID; the value is written back so later
                // code can rely on keyID.
                String keyID = value.optString("keyID", deviceID);
                if (owner.matches("[A-Za-z0-9_-]{10,128}") && deviceID.matches("[a-f0-9]{32}") &&
                        keyID.matches("[a-f0-9]{32}") && owners.add(owner)) {
                    value.put("keyID", keyID);
                    result.put(value);
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    static JSONObject owner(JSONArray records, String owner) {
        // An empty owner is only unambiguous when exactly one record exists.
        if (owner.isEmpty()) return records.length() == 1 ? records.optJSONObject(0) : new JSONObject();
        for (int index = 0; index < records.length(); index++) {
            JSONObject value = records.optJSONObject(index);
            if (value != null && owner.equals(value.optString("owner"))) return value;
        }
        return new JSONObject();
    }

    static JSONObject device(JSONArray records, String deviceID) {
        for (int index = 0; index < records.length(); index++) {
            JSONObject value = records.optJSONObject(index);
            if (value != null && deviceID.equals(value.optString("deviceID"))) return value;
        }
        return new JSONObject();
    }

    static JSONArray put(JSONArray records, JSONObject value) {
        // The new record comes first, followed by records of other owners, up to five in total.
        // With five saved owners and a new sixth, the result is the new record plus the first
        // four.
        JSONArray result = new JSONArray().put(value);
        for (int index = 0; index < records.length() && result.length() < 5; index++) {
            JSONObject account = records.optJSONObject(index);
            if (account != null && !value.optString("owner").equals(account.optString("owner")))
                result.put(account);
        }
        return result;
    }

    /**
     * Every record with that deviceID is dropped; a null entry is dropped too.
     */
    static JSONArray without(JSONArray records, String deviceID) {
        JSONArray result = new JSONArray();
        for (int index = 0; index < records.length(); index++) {
            JSONObject value = records.optJSONObject(index);
            if (value != null && !deviceID.equals(value.optString("deviceID"))) result.put(value);
        }
        return result;
    }

    static boolean usesKey(JSONArray records, String keyID) {
        for (int index = 0; index < records.length(); index++)
            if (keyID.equals(records.optJSONObject(index).optString("keyID"))) return true;
        return false;
    }

    static JSONObject batchKey(JSONArray records, String payload) throws Exception {
        String prefix = "Soldatix biometric batch login v1\n";
        // The payload is this header line followed by a JSON array of 2–5 login challenges, capped
        // at 4096 characters.
        if (payload.length() > 4096 || !payload.startsWith(prefix)) throw new IllegalArgumentException();
        JSONArray challenges = new JSONArray(payload.substring(prefix.length()));
        if (challenges.length() < 2 || challenges.length() > 5) throw new IllegalArgumentException();
        HashSet<String> devices = new HashSet<>();
        JSONObject key = null;
        for (int index = 0; index < challenges.length(); index++) {
            String[] lines = challenges.getString(index).split("\n", -1);
            // Each challenge must have the three-line login form, and no deviceID may repeat.
            if (lines.length != 3 || !lines[0].equals("Soldatix biometric login v1") ||
                    !lines[1].matches("[A-Za-z0-9_-]{16,128}") || !devices.add(lines[2]))
                throw new IllegalArgumentException();
            JSONObject account = device(records, lines[2]);
            if (account.length() == 0) throw new IllegalArgumentException();
            if (key == null) key = account;
            else if (!key.getString("keyID").equals(account.getString("keyID"))) throw new IllegalArgumentException();
        }
        return key;
    }
}
