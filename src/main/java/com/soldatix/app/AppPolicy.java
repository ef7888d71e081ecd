/*
 * Decides which URLs and deep links the app accepts, and fixes the app's home page, origin and
 * update manifest address. trusted is the base check: an https URL on the app's one host, with no
 * user info and with either no port or port 443. apk and walletPage add path rules on top of
 * trusted. tokenPocket checks a custom-scheme link and then applies trusted and a wallet-page rule
 * to the URL inside its JSON parameter. Every check returns false when parsing throws, rather than
 * passing the exception on.
 */
package com.soldatix.app;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

final class AppPolicy {
    static final String HOME = "https://app.example/index.html";
    static final String ORIGIN = "https://app.example";
    static final String UPDATES = "https://app.example/downloads/android/update.json";

    private AppPolicy() {
    }

    /**
     * Scheme and host are compared case-insensitively, and getPort returns -1 when no port is
     * written. So an upper-case host passes, while a user-info part or port 8443 fails; a null or
     * unparsable value lands in the catch and gives false.
     */
    static boolean trusted(String value) {
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && "app.example".equalsIgnoreCase(uri.getHost())
                    && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * An update package link must pass trusted, match the exact package path below, and carry no
     * query or fragment.
     */
    static boolean apk(String value) {
        if (!trusted(value)) return false;
        try {
            URI uri = new URI(value);
            // Uses the raw path, so percent-encoded characters never match. The regex must cover
            // the whole path, e.g. /downloads/android/Soldatix-1.2.3.apk.
            return uri.getRawPath().matches("/downloads/android/Soldatix-[0-9.]+\\.apk") &&
                    uri.getQuery() == null && uri.getFragment() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean walletPage(String value) {
        if (!trusted(value)) return false;
        try {
            URI uri = new URI(value);
            // getPath is the decoded path, so unlike apk, percent-encoded spellings of these paths
            // also match, and any query is ignored. The main page counts only with the
            // hardware-wallet fragment, while the wallet page counts with or without one.
            return "/site/wallet/index.html".equals(uri.getPath())
                    || (("/index.html".equals(uri.getPath()) || "/".equals(uri.getPath()))
                    && "hardware-wallet".equals(uri.getFragment()));
        } catch (Exception ignored) {
            return false;
        }
    }

    /* Accept only the fixed deep link form with a trusted wallet continuation URL. */
    static boolean tokenPocket(String value) {
        try {
            // The length is capped before any parsing; null is rejected here too.
            if (value == null || value.length() > 2048) return false;
            URI uri = new URI(value);
            // Scheme and host must match exactly, including case, and the link may have no user
            // info, port, fragment or path.
            if (!"tpdapp".equals(uri.getScheme()) || !"open".equals(uri.getHost()) ||
                    uri.getUserInfo() != null || uri.getPort() != -1 || uri.getFragment() != null ||
                    !(uri.getPath() == null || uri.getPath().isEmpty())) return false;
            String query = uri.getRawQuery();
            // The raw query must be one params= field. The '&' test runs before decoding, so an
            // encoded %26 inside the JSON is still allowed.
            if (query == null || !query.startsWith("params=") || query.contains("&")) return false;
            // substring(7) drops the seven characters of "params="; the rest is URL-decoded and
            // parsed as JSON, and malformed JSON throws into the catch.
            JSONObject params = new JSONObject(URLDecoder.decode(query.substring(7), StandardCharsets.UTF_8.name()));
            // optString returns "" for a missing key. With exactly three keys, and source, chain
            // and url each required to pass a check, the object can hold only those three keys.
            if (params.length() != 3 || !"Soldatix".equals(params.optString("source"))) return false;
            String chain = params.optString("chain");
            if (!Arrays.asList("ETH", "BSC", "TRON", "MATIC").contains(chain)) return false;
            String target = params.optString("url");
            if (!trusted(target)) return false;
            URI walletUri = new URI(target);
            // The query must match this one order: model=plus&network=eth&lang=en passes, while
            // the same fields in another order, or with an extra field, fail.
            return "/site/wallet/index.html".equals(walletUri.getPath()) &&
                    walletUri.getFragment() == null && walletUri.getRawQuery() != null &&
                    walletUri.getRawQuery().matches("model=(2|plus)&network=(bnb|eth|tron|pol)&lang=(zh-CN|zh-TW|en|ko|es)");
        } catch (Exception ignored) {
            return false;
        }
    }
}
