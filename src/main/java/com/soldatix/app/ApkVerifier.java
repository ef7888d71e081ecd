/*
 * Checks a downloaded update package before it is used and throws SecurityException at the first
 * check that fails. Its SHA-256 must equal the release checksum. The archive parsed by
 * PackageManager must carry this app's package name and the release's version code and name, with
 * a code above the current one. Its signing certificates, taken as a set, must equal those of the
 * installed app. hash reads the file in 32 KiB chunks and refuses empty files, and files over
 * MAX_BYTES, before reading any bytes.
 */
package com.soldatix.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

final class ApkVerifier {
    /**
     * Size cap of 128 MiB (134,217,728 bytes), checked by hash before the file is opened.
     */
    static final long MAX_BYTES = 128L * 1024L * 1024L;

    private ApkVerifier() {
    }

    static String hash(File file) throws Exception {
        // A missing path, a directory, a zero-length file and an oversized file all get the same
        // exception, so nothing is streamed for them.
        if (!file.isFile() || file.length() == 0 || file.length() > MAX_BYTES) throw new SecurityException("Invalid APK size");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder();
        // Each digest byte is masked to 0..255 and printed as two lowercase hex digits, so byte -1
        // becomes "ff" and the 32-byte digest becomes 64 characters; the string comparison in
        // verify is case-sensitive.
        for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    static void verify(Context context, File file, UpdateChecker.Release release) throws Exception {
        // The checksum is checked first, so PackageManager only parses an archive whose bytes
        // already match the release.
        if (!hash(file).equals(release.sha256)) throw new SecurityException("Checksum mismatch");
        PackageManager packageManager = context.getPackageManager();
        // The same flags are used for both lookups, so signers reads the matching field on each
        // PackageInfo: signingInfo on API 28+, signatures on older versions.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), flags);
        if (candidate == null) throw new SecurityException("Unreadable APK");
        // On API 28+ the long version code also includes the major part; older versions expose
        // only the int versionCode.
        long candidateCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.getLongVersionCode() : candidate.versionCode;
        // Only version codes above 17 are accepted as updates.
        if (!context.getPackageName().equals(candidate.packageName) ||
                candidateCode != release.code || candidateCode <= UpdateDownload.CURRENT_CODE || !release.name.equals(candidate.versionName))
            throw new SecurityException("Unexpected application version");
        // A null or empty signer list on either side counts as a mismatch.
        if (!sameSigners(signers(installed), signers(candidate))) throw new SecurityException("Signing certificate mismatch");
    }

    private static Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Missing signing info yields null, which sameSigners rejects.
            if (info.signingInfo == null) return null;
            return info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    static boolean sameSigners(Signature[] installed, Signature[] candidate) {
        // Absent or empty signer lists never match, not even each other.
        if (installed == null || candidate == null || installed.length == 0 || candidate.length == 0) return false;
        // Set equality ignores order and duplicates: installed {A,B} against candidate {B,A}
        // passes, while {A} against {A,B} fails.
        HashSet<Signature> installedSigners = new HashSet<>(Arrays.asList(installed));
        return installedSigners.equals(new HashSet<>(Arrays.asList(candidate)));
    }
}
