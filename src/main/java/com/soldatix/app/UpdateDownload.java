/*
 * Downloads, checks and stages an update APK for a chosen release. Each public call queues work on
 * one background thread, and only that thread touches release, id and verified, so those steps run
 * strictly in order. The system DownloadManager fetches into app-specific external storage. On
 * success the file is copied into private storage, checked by the Verifier and renamed into place.
 * The download id and release JSON are stored in preferences so a new instance can resume
 * tracking, and every state change reaches the listener on the main thread as a Status snapshot.
 */
package com.soldatix.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class UpdateDownload {
    interface Listener { void changed(Status status); }
    /**
     * An implementation rejects a file by throwing; refreshState and finishDownload treat any
     * exception as a failed download.
     */
    interface Verifier { void verify(Context context, File file, UpdateChecker.Release release) throws Exception; }

    enum Phase { IDLE, DOWNLOADING, PAUSED, VERIFYING, READY, FAILED }

    /**
     * Immutable snapshot; prompt is true only for READY while the stored prompted flag is still
     * false.
     */
    static final class Status {
        final Phase phase;
        final UpdateChecker.Release release;
        final long bytes;
        final long total;
        final File file;
        final boolean prompt;
        Status(Phase phase, UpdateChecker.Release release, long bytes, long total, File file, boolean prompt) {
            this.phase = phase; this.release = release; this.bytes = bytes; this.total = total; this.file = file; this.prompt = prompt;
        }
        /**
         * Returns -1 when the size is unknown (total 0 or -1). For example, 512 of 2048 bytes
         * gives 25, and the result is capped at 100.
         */
        int percent() { return total > 0 ? (int) Math.min(100, bytes * 100 / total) : -1; }
    }

    // Releases at or below this version code are not newer than the installed app.
    static final int CURRENT_CODE = 17;

    private final Context context;
    private final DownloadManager manager;
    private final SharedPreferences preferences;
    private final Listener listener;
    private final Verifier verifier;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Collapses repeated refresh calls so at most one refresh is queued or running at once.
     */
    private final AtomicBoolean querying = new AtomicBoolean();
    private volatile boolean closed;
    private volatile Status status = new Status(Phase.IDLE, null, 0, 0, null, false);
    private UpdateChecker.Release release;
    /**
     * -1 means no DownloadManager entry is being tracked.
     */
    private long id = -1;
    /**
     * Records that the private file already passed verification in this instance, so refreshState
     * does not verify it again on every poll.
     */
    private boolean verified;

    UpdateDownload(Context context, Listener listener) { this(context, listener, ApkVerifier::verify); }
    UpdateDownload(Context context, Listener listener, Verifier verifier) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.verifier = verifier;
        manager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        preferences = this.context.getSharedPreferences("apk-update", Context.MODE_PRIVATE);
        // restore runs first so the first published status reflects the persisted download.
        worker.execute(() -> { restore(); refreshState(); });
    }

    Status status() { return status; }

    void refresh() {
        if (closed || !querying.compareAndSet(false, true)) return;
        worker.execute(() -> { try { refreshState(); } finally { querying.set(false); } });
    }

    void start(UpdateChecker.Release selected) {
        if (closed) return;
        worker.execute(() -> {
            try {
                // Parsing validates the release; the selected instance is what gets stored.
                UpdateChecker.Release.parse(selected.json());
                if (selected.code <= CURRENT_CODE) return;
                // The same release that is still active is only refreshed, not enqueued again; a
                // FAILED one falls through and is discarded and retried.
                if (release != null && release.key().equals(selected.key()) && status.phase != Phase.FAILED) {
                    refreshState();
                    return;
                }
                // Clears the previous download, files and all preferences, including the prompted
                // flag.
                discard();
                release = selected;
                verified = false;
                File destination = externalFile();
                if (!destination.getParentFile().isDirectory() && !destination.getParentFile().mkdirs()) throw new IllegalStateException("Storage unavailable");
                // Removes any leftover file so the name is free for the new download, which
                // finishDownload later reads back through externalFile.
                if (destination.exists() && !destination.delete()) throw new IllegalStateException("Storage unavailable");
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(release.url))
                        .setTitle("Soldatix " + release.name)
                        .setDescription(context.getString(R.string.download_background_hint));
                request.setMimeType("application/vnd.android.package-archive");
                request.setAllowedOverMetered(true);
                request.setAllowedOverRoaming(false);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.addRequestHeader("User-Agent", "SoldatixAndroid/1.0.16");
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "updates/" + fileName());
                id = manager.enqueue(request);
                // commit writes synchronously; if it fails, the catch removes the download that
                // was just enqueued, so no untracked download is left behind.
                if (!preferences.edit().putLong("id", id).putString("release", release.json().toString()).putBoolean("prompted", false).commit()) {
                    throw new IllegalStateException("Cannot retain download");
                }
                // A total of -1 makes percent() report unknown until the first refresh reads the
                // real size.
                publish(Phase.DOWNLOADING, 0, -1, null);
            } catch (Exception ignored) {
                if (id >= 0) manager.remove(id);
                id = -1;
                publish(Phase.FAILED, 0, 0, null);
            }
        });
    }

    void markPrompted() {
        // After this, later READY snapshots carry prompt false until start resets the flag.
        if (!closed) worker.execute(() -> preferences.edit().putBoolean("prompted", true).commit());
    }

    void cancel() {
        if (!closed) worker.execute(() -> {
            discard();
            publish(Phase.IDLE, 0, 0, null);
        });
    }

    private void restore() {
        try {
            String saved = preferences.getString("release", "");
            if (!saved.isEmpty()) {
                release = UpdateChecker.Release.parse(new JSONObject(saved));
                id = preferences.getLong("id", -1);
                // A saved release that is no newer than the app has its download, files and
                // preferences dropped.
                if (release.code <= CURRENT_CODE) discard();
            }
        } catch (Exception ignored) { discard(); }
    }

    /**
     * Built from the version code and the first 16 characters of sha256. A sha256 shorter than 16
     * characters throws, which start turns into FAILED.
     */
    private String fileName() { return "soldatix-" + release.code + "-" + release.sha256.substring(0, 16) + ".apk"; }
    private File internalFile() { return new File(new File(context.getFilesDir(), "updates"), fileName()); }
    private File externalFile() {
        File root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (root == null) throw new IllegalStateException("Storage unavailable");
        return new File(new File(root, "updates"), fileName());
    }

    /**
     * Checks in order: the private copy, which means finished; then a missing id, which means
     * failed; then the live DownloadManager row.
     */
    private void refreshState() {
        if (release == null) { publish(Phase.IDLE, 0, 0, null); return; }
        try {
            File verifiedFile = internalFile();
            if (verifiedFile.isFile()) {
                if (!verified) {
                    publish(Phase.VERIFYING, 0, 0, null);
                    verifier.verify(context, verifiedFile, release);
                    verified = true;
                }
                publish(Phase.READY, verifiedFile.length(), verifiedFile.length(), verifiedFile);
                return;
            }
            if (id < 0) {
                publish(Phase.FAILED, 0, 0, null);
                return;
            }
            try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                if (cursor == null || !cursor.moveToFirst()) { publish(Phase.FAILED, 0, 0, null); return; }
                int code = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                long bytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // Stops oversized downloads while they are still running, before any copying
                // happens.
                if (bytes > ApkVerifier.MAX_BYTES || total > ApkVerifier.MAX_BYTES) throw new SecurityException("APK too large");
                if (code == DownloadManager.STATUS_SUCCESSFUL) {
                    publish(Phase.VERIFYING, bytes, total, null);
                    finishDownload();
                    return;
                }
                // Status codes other than successful, failed and paused, such as pending or
                // running, are reported as DOWNLOADING.
                publish(code == DownloadManager.STATUS_FAILED ? Phase.FAILED : code == DownloadManager.STATUS_PAUSED ? Phase.PAUSED : Phase.DOWNLOADING, bytes, total, null);
            }
        } catch (Exception ignored) {
            // Any error, including a verifier rejection, drops the download and the private copy
            // but keeps release. Because the phase becomes FAILED, a later start with the same key
            // retries.
            if (id >= 0) { manager.remove(id); id = -1; preferences.edit().putLong("id", -1).commit(); }
            deletePrivateFile();
            verified = false;
            publish(Phase.FAILED, 0, 0, null);
        }
    }

    // Copies the finished download into private storage, verifies it and moves it into place.
    private void finishDownload() throws Exception {
        File target = internalFile();
        // The .part file means target appears only after verification, because refreshState treats
        // an existing target as finished.
        File temporary = new File(target.getPath() + ".part");
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) throw new IllegalStateException("Storage unavailable");
        try {
            try (FileInputStream input = new FileInputStream(externalFile()); FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[32 * 1024];
                long copied = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    copied += read;
                    // The running total is checked before each write, so at most MAX_BYTES reach
                    // the temporary file.
                    if (copied > ApkVerifier.MAX_BYTES) throw new SecurityException("APK too large");
                    output.write(buffer, 0, read);
                }
                // Forces the bytes to disk before verification and the rename.
                output.getFD().sync();
            }
            verifier.verify(context, temporary, release);
            // Only a verified file is renamed to the name refreshState looks for.
            if (!temporary.renameTo(target)) throw new IllegalStateException("Storage unavailable");
            verified = true;
            // The external copy and its DownloadManager entry are no longer needed once the
            // private file is in place.
            manager.remove(id);
            id = -1;
            preferences.edit().putLong("id", -1).commit();
            publish(Phase.READY, target.length(), target.length(), target);
        } finally {
            // Cleans up after a failed copy, verification or rename. After a successful rename the
            // temporary file no longer exists.
            if (temporary.exists()) temporary.delete();
        }
    }

    private void deletePrivateFile() {
        if (release == null) return;
        File file = internalFile();
        if (file.exists()) file.delete();
        File partial = new File(file.getPath() + ".part");
        if (partial.exists()) partial.delete();
    }

    private void discard() {
        if (id >= 0) manager.remove(id);
        id = -1;
        deletePrivateFile();
        release = null;
        verified = false;
        // clear() removes every key in the "apk-update" preferences, not only the ones this class
        // writes.
        preferences.edit().clear().commit();
    }

    private void publish(Phase phase, long bytes, long total, File file) {
        // prompt is read from preferences on each publish, so markPrompted affects later
        // snapshots.
        Status next = new Status(phase, release, bytes, total, file, phase == Phase.READY && !preferences.getBoolean("prompted", false));
        status = next;
        // The closed check runs on the main thread, so callbacks posted before close are also
        // suppressed.
        main.post(() -> { if (!closed) listener.changed(next); });
    }

    /**
     * Tasks already queued still run, but their status updates are not delivered because closed is
     * set.
     */
    void close() { closed = true; worker.shutdown(); }
}
