/*
 * Fetches a release description and the public version string on one background thread, then hands
 * both to a listener on the main thread. check runs at most once per five minutes unless forced,
 * and it does not start while a run is in flight. Each fetch fails on its own: the listener then
 * gets a null release or an empty version, never an error. close stops the worker and suppresses
 * any delivery still pending.
 */
package com.soldatix.app;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class UpdateChecker {
    interface Listener {
        void ready(Release release, String latestPublic);
    }

    static final class Release {
        final int code;
        final String name;
        final String url;
        final String sha256;

        Release(int code, String name, String url, String sha256) {
            this.code = code;
            this.name = name;
            this.url = url;
            this.sha256 = sha256;
        }

        /**
         * Identifies a build by version code together with its hash.
         */
        String key() {
            return code + ":" + sha256;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("versionCode", code).put("versionName", name)
                    .put("apkUrl", url).put("sha256", sha256);
        }

        /**
         * Throws if a field is missing, the code is below 1, the name is not three dot-separated
         * numbers, AppPolicy.apk rejects the url, or sha256 is not 64 lowercase hex characters.
         */
        static Release parse(JSONObject object) throws Exception {
            int code = object.getInt("versionCode");
            String name = object.getString("versionName");
            String url = object.getString("apkUrl");
            if (code < 1 || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+") || !AppPolicy.apk(url)
                    || !object.getString("sha256").matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Invalid release");
            }
            return new Release(code, name, url, object.getString("sha256"));
        }
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private long checked;
    private boolean busy;
    /**
     * Volatile so that a close on one thread is seen by the worker and by the main-thread
     * callback.
     */
    private volatile boolean closed;

    void check(boolean force, Listener listener) {
        // 300000 ms is five minutes. The timestamp is taken at the start, so failed checks also
        // count toward the limit.
        if (closed || busy || (!force && System.currentTimeMillis() - checked < 300000)) return;
        busy = true;
        checked = System.currentTimeMillis();
        worker.execute(() -> {
            Release release = null;
            String latest = "";
            try { release = Release.parse(fetch("https://app-host.example/downloads/android/update.json")); }
            catch (Exception ignored) {}
            // Runs whether or not the release fetch succeeded.
            try {
                latest = fetch("https://app-host.example/api/v1/status").getJSONObject("data").getString("version");
                if (!latest.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) latest = "";
            } catch (Exception ignored) { latest = ""; }
            // Effectively final copies so that the main-thread lambda can capture them.
            Release ready = release;
            String publicVersion = latest;
            main.post(() -> {
                // busy is cleared even after close, but the listener is skipped.
                busy = false;
                if (!closed) listener.ready(ready, publicVersion);
            });
        });
    }

    /**
     * Redirects are not followed, so a 3xx reply fails the 200 check. Bodies over 65536 bytes are
     * rejected while reading, each phase has an 8 s timeout, and the connection is disconnected in
     * every case.
     */
    private static JSONObject fetch(String value) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URI(value).toURL().openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "ExampleAndroid/1.0.16");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException("Unavailable");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    if (output.size() > 65536) throw new IllegalStateException("Too large");
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    void close() {
        closed = true;
        // shutdownNow interrupts a fetch in progress, and closed stops any posted result from
        // reaching the listener.
        worker.shutdownNow();
    }
}
