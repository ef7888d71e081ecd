/*
 * Robolectric tests of the in-app update flow: checking a release manifest and the web status,
 * offering a new APK or a page reload, downloading through DownloadManager, verifying checksum,
 * version and signer, and handing the file to the installer. start() serves a real signed APK,
 * update.json and api/v1/status from a temporary folder through UpdateServer before launching the
 * activity, so the first check sees release code 18 and web version 2.0.0. Background work is
 * awaited with until(), which alternates real sleeps with advancing the main looper, and dialogs
 * are recognised by their heading text. The installed app's signing info is set to the APK's, so
 * verification passes unless a test changes it.
 */
package com.soldatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.soldatix.stubs.PageStandIn;
import com.soldatix.stubs.UpdateServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /**
   * Release.parse accepts only this shape, the app host, the downloads/android path and no query,
   * as the parse test shows with a foreign host and a ?x=1 query.
   */
  private static final String APK_URL = "https://app.example/downloads/android/Soldatix-1.0.17.apk";
  /**
   * Serves as the update server's root; every test starts with an empty one.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private byte[] apk;
  private File apkFile;
  private UpdateServer server;
  private PackageManager packages;
  private MainActivity activity;
  private WebView web;

  @Before
  public void start() throws Exception {
    // A real signed archive is needed because PackageManager reads its package info and signing
    // certificate, both here and in the verifier.
    try (InputStream input = UpdateTest.class.getResourceAsStream("/update/Soldatix-1.0.17.apk")) {
      apk = input.readAllBytes();
    }
    // Written at the path APK_URL names, so the server, the download check and the verifier all
    // see the same bytes.
    apkFile = serve("downloads/android/Soldatix-1.0.17.apk", apk).toFile();
    server = UpdateServer.start(folder.getRoot().toPath());
    // Served before the start, so that the first poll reads them too.
    serve(18, sha256(apk), "2.0.0");
    // Each test gets new app folders; FileProvider keeps the roots it read first.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = PageStandIn.web(activity);
    packages = activity.getPackageManager();
    // The installed app carries the release's signing certificate.
    shadowOf(packages).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo =
      packages.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
  }

  @After
  public void stop() {
    // Closing frees the server so the next test can start its own.
    server.close();
  }

  private Path serve(String path, byte[] body) throws Exception {
    Path file = folder.getRoot().toPath().resolve(path);
    Files.createDirectories(file.getParent());
    return Files.write(file, body);
  }

  /**
   * Rewrites both the release manifest and the web status; calling it mid-test changes what the
   * next check reads.
   */
  private void serve(int code, String sha256, String webVersion) throws Exception {
    serve("downloads/android/update.json", release(code, sha256).json().toString().getBytes(StandardCharsets.UTF_8));
    serve("api/v1/status", ("{\"data\":{\"version\":\"" + webVersion + "\"}}").getBytes(StandardCharsets.UTF_8));
  }

  /**
   * versionName stays 1.0.17 because the verifier accepts code 18 with that name for this archive,
   * so only code and checksum vary between cases.
   */
  private static UpdateChecker.Release release(int code, String sha256) {
    return new UpdateChecker.Release(code, "1.0.17", APK_URL, sha256);
  }

  private static String sha256(byte[] data) throws Exception {
    // Gives 64 lowercase hex characters; parse rejects the uppercase form.
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
  }

  /**
   * Each of up to 300 rounds sleeps 10 ms of real time for work on other threads, then advances
   * the main looper 100 ms for delayed posts: about 3 s real and 30 s simulated before the final
   * assert fails the caller.
   */
  private static void until(BooleanSupplier condition) throws InterruptedException {
    for (int round = 0; round < 300 && !condition.getAsBoolean(); round++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
    assertTrue(condition.getAsBoolean());
  }


  /**
   * The newest dialog built, which may already be dismissed; showing() also checks isShowing.
   */
  private static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * Dialogs are told apart by their update_heading text compared with the string resources, since
   * every update dialog uses the same view ids.
   */
  private static boolean showing(String heading) {
    AlertDialog dialog = dialog();
    return dialog != null && dialog.isShowing()
      && heading.equals(((TextView) dialog.findViewById(R.id.update_heading)).getText().toString());
  }

  /**
   * Plays a finished load followed by the page's page-ready message, after which the release
   * dialog of the first check appears.
   */
  private void loadAndReveal() throws Exception {
    PageStandIn.load(web);
    PageStandIn.post(web, "{\"type\":\"page-ready\"}");
  }

  /** Plays DownloadManager: the served APK comes through, the given bytes land at the destination. */
  private void downloaded(byte[] body) throws Exception {
    // Waits until the app has enqueued exactly one download.
    ShadowDownloadManager downloads = Shadow.extract(activity.getSystemService(DownloadManager.class));
    until(() -> downloads.getRequestCount() == 1);
    // The app keeps the enqueued id in the apk-update preferences under id; -1 when it is absent
    // matches no request.
    DownloadManager.Request request = downloads.getRequest(activity.getSharedPreferences("apk-update", 0).getLong("id", -1));
    ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
    assertEquals(APK_URL, shadow.getUri().toString());
    // Fetching APK_URL through the server confirms it really yields the release bytes.
    try (InputStream input = new URL(APK_URL).openStream()) {
      assertArrayEquals(apk, input.readAllBytes());
    }
    // The destination gets the given bytes, not the served ones, so a test can hand the app a
    // corrupt download.
    Files.write(new File(shadow.getDestination().getPath()).toPath(), body);
    shadow.setBytesSoFar(body.length);
    shadow.setTotalSize(body.length);
    // Sizes and a successful status are what the app reads back when it queries this download.
    shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
  }

  @Test
  public void checkAfterLoadOffersTheNewReleaseThenTheNewWebVersion() throws Exception {
    loadAndReveal();
    until(() -> showing(activity.getString(R.string.update_title)));
    LinearLayout body = (LinearLayout) dialog().findViewById(R.id.update_dialog_body);
    // The third line of the dialog body names the app and the offered version; the web version
    // from the status is already saved.
    assertEquals("Soldatix · 1.0.17", ((TextView) body.getChildAt(2)).getText().toString());
    assertEquals("2.0.0", activity.getPreferences(0).getString("web-version", ""));
    dialog().findViewById(R.id.update_later).performClick();

    // Code 17 is not offered here while the status now reports 2.1.0, so the next load's check
    // brings the web-update dialog instead.
    serve(17, sha256(apk), "2.1.0");
    PageStandIn.load(web);
    until(() -> showing(activity.getString(R.string.web_update)));
    dialog().findViewById(R.id.update_accept).performClick();
    // Accepting reloads the page once and stores the new web version.
    assertEquals(1, shadowOf(web).getReloadInvocations());
    assertEquals("2.1.0", activity.getPreferences(0).getString("web-version", ""));
  }

  @Test
  public void updateDownloadsVerifiesAndInstallsAfterThePermissionRoundTrip() throws Exception {
    loadAndReveal();
    until(() -> showing(activity.getString(R.string.update_title)));
    dialog().findViewById(R.id.update_accept).performClick();
    // Accepting switches to the downloading dialog before any download finishes.
    assertTrue(showing(activity.getString(R.string.downloading)));
    // Install permission is withheld before the download completes, so the app must ask for it
    // after verifying the file.
    shadowOf(packages).setCanRequestPackageInstalls(false);
    downloaded(apk);
    until(() -> showing(activity.getString(R.string.install_permission_title)));
    dialog().findViewById(R.id.update_accept).performClick();
    // Accepting the permission dialog opens the unknown-sources settings screen for a result.
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    // Granted before the result returns, so the app's check on return sees permission and goes on
    // to install.
    shadowOf(packages).setCanRequestPackageInstalls(true);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The installer gets a content URI from the app's FileProvider with a read grant rather than a
    // file path, and reading it yields the verified APK.
    assertEquals("com.soldatix.app.updates", install.getData().getAuthority());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (InputStream input = activity.getContentResolver().openInputStream(install.getData())) {
      assertArrayEquals(apk, input.readAllBytes());
    }
  }

  @Test
  public void aDownloadWhoseChecksumDiffersFailsAndOffersRetry() throws Exception {
    loadAndReveal();
    until(() -> showing(activity.getString(R.string.update_title)));
    dialog().findViewById(R.id.update_accept).performClick();
    // Bytes whose SHA-256 differs from the one in update.json.
    downloaded("not the release".getBytes(StandardCharsets.UTF_8));
    until(() -> showing(activity.getString(R.string.update_title)));
    assertEquals(activity.getString(R.string.download_retry),
      ((TextView) dialog().findViewById(R.id.update_accept)).getText().toString());
    ShadowDownloadManager downloads = Shadow.extract(activity.getSystemService(DownloadManager.class));
    // No request remains, so the failed download was removed, and no installer was started.
    assertEquals(0, downloads.getRequestCount());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void releasesParseOnlyWhenValid() throws Exception {
    String sha = sha256(apk);
    // A valid release survives the round trip through json() and parse().
    assertEquals(18, UpdateChecker.Release.parse(release(18, sha).json()).code);
    // Each case breaks one rule, uppercase hex, a short hash, another host, a query on the URL, a
    // two-part versionName, and each must throw IllegalArgumentException.
    for (JSONObject invalid : List.of(release(18, sha.toUpperCase()).json(), release(18, "abc").json(),
        release(18, sha).json().put("apkUrl", "https://other.example/downloads/android/Soldatix-1.0.17.apk"),
        release(18, sha).json().put("apkUrl", "https://app.example/downloads/android/Soldatix-1.0.17.apk?x=1"),
        release(18, sha).json().put("versionName", "1.0"))) {
      try {
        UpdateChecker.Release.parse(invalid);
        fail("Parsed " + invalid);
      } catch (IllegalArgumentException expected) {
        // Invalid release
      }
    }
  }

  @Test
  public void verifierRejectsAnotherChecksumVersionOrSigner() throws Exception {
    ApkVerifier.verify(activity, apkFile, release(18, sha256(apk)));
    // Only the checksum differs here, so its message alone names the cause.
    assertRejected(release(18, sha256(new byte[] {1})), "Checksum mismatch");
    // A version code or a versionName that differs from the archive's both give the same message.
    assertRejected(release(19, sha256(apk)), "Unexpected application version");
    assertRejected(new UpdateChecker.Release(18, "1.0.18", APK_URL, sha256(apk)), "Unexpected application version");
    // The installed app's signer becomes a certificate of three arbitrary bytes, which the
    // archive's signer cannot match.
    shadowOf(packages).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo =
      new SigningInfo(3, List.of(new Signature(new byte[] {1, 2, 3})), List.of(), List.of());
    assertRejected(release(18, sha256(apk)), "Signing certificate mismatch");
  }

  /**
   * The exception message must match exactly, so rewording the verifier's messages breaks these
   * tests.
   */
  private void assertRejected(UpdateChecker.Release release, String reason) throws Exception {
    try {
      ApkVerifier.verify(activity, apkFile, release);
      fail("Verified against " + release.json());
    } catch (SecurityException expected) {
      assertEquals(reason, expected.getMessage());
    }
  }

  @Test
  public void checksAreThrottledUnlessForced() throws Exception {
    // Built directly rather than through the activity, it still reads the server started in
    // start().
    UpdateChecker checker = new UpdateChecker();
    AtomicInteger answers = new AtomicInteger();
    checker.check(false, (release, version) -> answers.incrementAndGet());
    until(() -> answers.get() == 1);
    // A second unforced check is throttled: 200 ms of real time and an idle looper bring no second
    // answer.
    checker.check(false, (release, version) -> answers.incrementAndGet());
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, answers.get());
    // A forced check ignores the throttle and answers again.
    checker.check(true, (release, version) -> answers.incrementAndGet());
    until(() -> answers.get() == 2);
    checker.close();
    assertFalse(answers.get() > 2);
  }
}
