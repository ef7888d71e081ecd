/*
 * Hosts the web front end in one WebView and connects it to native helpers for system bars,
 * notifications, storage info, biometrics, image sharing and saving, and updates. The root is a
 * vertical layout holding a connection-error view and a content frame. The frame stacks the
 * WebView, a launch cover and a thin progress bar. The WebViewClient tracks each load with the
 * loading and failed flags and shows the error view on failure; on a good finish it injects the
 * bridge script, reads the page version and starts an update check. Trusted main-frame pages send
 * JSON requests through a web message listener, which dispatches by type and replies with the
 * caller's id. While resumed, a 15-second poll, together with page and reveal events, feeds
 * promptUpdate, which offers an app release before a web refresh.
 */
package com.soldatix.app;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.fragment.app.FragmentActivity;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivity extends FragmentActivity {
    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult, next to the codes
     * owned by UpdateUi, InvitationSaver and LocalNotifications.
     */
    private static final int PICK_IMAGE = 42;
    private static final int CAMERA_PERMISSION = 41;
    private WebView web;
    private FrameLayout content;
    private LinearLayout root;
    private ProgressBar progress;
    private ConnectionErrorView error;
    /**
     * Set at page start or retry and cleared on finish or error; while set, polled update checks
     * and update prompts are skipped.
     */
    private boolean loading;
    /**
     * Set by showError and cleared at page start or retry; while set, revealPage does nothing and
     * onPageFinished neither injects the bridge nor reveals the page.
     */
    private boolean failed;
    /**
     * Mirrors onResume and onPause; it gates the poll, camera requests and update prompts.
     */
    private boolean resumed;
    private LinearLayout launchCover;
    /**
     * Pending file-chooser callback: each path hands it a value, null when cancelled or refused,
     * and then clears it.
     */
    private ValueCallback<Uri[]> file;
    /**
     * At most one pending page camera request, held until it is granted or denied.
     */
    private PermissionRequest camera;
    private UpdateUi updateUi;
    private UpdateChecker updates;
    private UpdateChecker.Release pendingRelease;
    private BiometricLogin biometric;
    private StorageInfo storage;
    private LocalNotifications notifications;
    private InvitationSaver saver;
    private InvitationSharer sharer;
    private SystemBars systemBars;
    /**
     * Text of the native-bridge.js asset, or empty if reading it failed.
     */
    private String bridge;
    /**
     * Version of the loaded page; empty until the page meta tag or the update checker supplies
     * one.
     */
    private String pageVersion = "";
    /**
     * Newer web version reported by the checker that is not yet loaded; promptedWeb is the last
     * one offered, so the same version is offered only once.
     */
    private String pendingWeb = "";
    private String promptedWeb = "";
    /**
     * Release code of the last app update offered, so the same release is not offered again.
     */
    private int promptedVersion;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Armed only by retryConnection. If the error view is still connecting after 45 s, it stops
     * the load and shows the failure. revealPage and showError cancel it.
     */
    private final Runnable connectionTimeout = () -> {
        if (error != null && error.isConnecting()) {
            web.stopLoading();
            showError();
        }
    };
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Once paused the poll stops rescheduling itself; onResume starts it again.
            if (!resumed) {
                return;
            }
            checkUpdates();
            promptUpdate();
            handler.postDelayed(this, 15000);
        }
    };

    @Override
    @SuppressWarnings({"deprecation", "SetJavaScriptEnabled"})
    public void onCreate(Bundle state) {
        super.onCreate(state);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xffffffff);
        setContentView(root);
        systemBars = new SystemBars(getWindow(), root);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        updateUi = new UpdateUi(this, root);
        // Added before the content frame, so the error view sits above it; both take weight 1 with
        // zero height, so whichever is visible fills the space left.
        createError();
        content = new FrameLayout(this);
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        web = new WebView(this);
        content.addView(web, new FrameLayout.LayoutParams(-1, -1));
        web.setBackgroundColor(0xffffffff);
        systemBars.setPage(web);
        // Added after the WebView so it draws over the page until revealPage fades it out.
        launchCover = (LinearLayout) getLayoutInflater().inflate(R.layout.launch_cover, content, false);
        content.addView(launchCover);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        // Added last so the 3 dp bar draws above both the page and the cover.
        content.addView(progress, new FrameLayout.LayoutParams(-1, dp(3), Gravity.TOP));
        saver = new InvitationSaver(this);
        sharer = new InvitationSharer(this);
        updates = new UpdateChecker();
        biometric = new BiometricLogin(this);
        storage = new StorageInfo(this);
        notifications = new LocalNotifications(this);
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setGeolocationEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        // Appends an app token to the default user agent instead of replacing it.
        settings.setUserAgentString(settings.getUserAgentString() + " SoldatixAndroid/1.0.16");
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false);
        settings.setSaveFormData(false);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Copies the asset in 4 KB chunks. On any failure bridge stays empty, so onPageFinished
        // injects an empty script.
        try (InputStream input = getAssets().open("native-bridge.js")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            for (int count; (count = input.read(data)) != -1; ) {
                output.write(data, 0, count);
            }
            bridge = output.toString("UTF-8");
        } catch (Exception ignored) {
            bridge = "";
        }
        // Without this feature no page message, page-ready included, can arrive, so onPageFinished
        // reveals the page by itself in that case.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Requests sent by the page through the native bridge script
            WebViewCompat.addWebMessageListener(web, "SoldatixNative", Collections.singleton(AppPolicy.ORIGIN),
                (view, message, origin, mainFrame, reply) -> {
                    // A message must come from the main frame, and both its origin and the
                    // WebView's current URL must be trusted. Anything else is dropped without a
                    // reply.
                    if (!mainFrame
                        || !AppPolicy.trusted(origin.toString())
                        || !AppPolicy.trusted(view.getUrl())) {
                        return;
                    }
                    String raw = message.getData();
                    // Overall size cap; some types below apply tighter caps: 2 048 chars for
                    // transitions, 256 for overlays and 160 000 for notifications.
                    if (raw == null || raw.length() > 8_001_000) {
                        return;
                    }
                    try {
                        JSONObject data = new JSONObject(raw);
                        // Types are checked in order and the first match returns. Unknown types do
                        // nothing, and malformed JSON is swallowed by the outer catch.
                        if ("system-bars-transition".equals(data.optString("type"))) {
                            if (raw.length() > 2_048) {
                                return;
                            }
                            // Only the geometry action gets a reply, sent at once; other
                            // transition actions get none.
                            if ("geometry".equals(data.optString("action"))) {
                                reply.postMessage(systemBars.geometry().toString());
                            } else {
                                systemBars.transition(data);
                            }
                            return;
                        }
                        // No size or id check applies here beyond the overall cap, and no reply is
                        // sent.
                        if ("system-bars".equals(data.optString("type"))) {
                            systemBars.pageTheme(data.optString("color"), data.optBoolean("animate", true));
                            return;
                        }
                        if ("system-bars-overlay".equals(data.optString("type"))) {
                            if (raw.length() > 256) {
                                return;
                            }
                            systemBars.overlay(data.optString("color"), data.optDouble("opacity"));
                            return;
                        }
                        // Accepted only while the page path is / or /index.html, with an id of 1
                        // to 64 letters, digits or hyphens; for example "n-7" passes and "n_7" is
                        // dropped.
                        if (data.optString("type").startsWith("notifications-")) {
                            String path = Uri.parse(view.getUrl()).getPath();
                            String id = data.optString("id");
                            if (raw.length() > 160_000
                                || (!"/index.html".equals(path) && !"/".equals(path))
                                || !id.matches("[a-zA-Z0-9-]{1,64}")) {
                                return;
                            }
                            notifications.request(data, result -> {
                                try {
                                    // Whatever the notifications- subtype was, the reply type is
                                    // the fixed "notifications", with the request id echoed for
                                    // matching.
                                    reply.postMessage(result.put("type", "notifications").put("id", id).toString());
                                } catch (Exception ignored) {}
                            });
                            return;
                        }
                        if ("storage-info".equals(data.optString("type"))) {
                            String id = data.optString("id");
                            if (!id.matches("[a-zA-Z0-9-]{1,64}")) {
                                return;
                            }
                            // The result object from StorageInfo is tagged in place with the type
                            // and id before posting.
                            storage.request(result -> {
                                try {
                                    result.put("type", "storage-info").put("id", id);
                                    reply.postMessage(result.toString());
                                } catch (Exception ignored) {}
                            });
                            return;
                        }
                        if (data.optString("type").startsWith("biometric-")) {
                            String id = data.optString("id");
                            if (!id.matches("[a-zA-Z0-9-]{1,64}")) {
                                return;
                            }
                            biometric.request(data, result -> {
                                try {
                                    reply.postMessage(result.put("type", "biometric").put("id", id).toString());
                                } catch (Exception ignored) {}
                            });
                            return;
                        }
                        // Needs no id; the page uses it to say it can be shown, which also ends
                        // the wait described in onPageFinished.
                        if ("page-ready".equals(data.optString("type"))) {
                            revealPage();
                            return;
                        }
                        if ("share-image".equals(data.optString("type"))) {
                            String id = data.optString("id");
                            if (!id.matches("[a-zA-Z0-9-]{1,64}")) {
                                return;
                            }
                            sharer.share(data.optString("data"), status -> {
                                try {
                                    reply.postMessage(new JSONObject()
                                        .put("type", "share-image")
                                        .put("id", id)
                                        .put("status", status)
                                        .toString());
                                } catch (Exception ignored) {}
                            });
                            return;
                        }
                        if ("save-image".equals(data.optString("type"))) {
                            String id = data.optString("id");
                            if (!id.matches("[a-zA-Z0-9-]{1,64}")) {
                                return;
                            }
                            // The save-image reply carries only id and status, with no type field,
                            // unlike the share-image reply.
                            saver.save(data.optString("data"), status -> {
                                try {
                                    reply.postMessage(new JSONObject()
                                        .put("id", id)
                                        .put("status", status)
                                        .toString());
                                } catch (Exception ignored) {}
                            });
                        }
                    } catch (Exception ignored) {}
                });
        }
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Untrusted URLs and .pdf or .apk paths never load in the WebView. They go to
                // external only for a main-frame navigation the user started; otherwise they are
                // blocked silently.
                if (!AppPolicy.trusted(uri.toString()) || uri.getPath().endsWith(".pdf") || uri.getPath().endsWith(".apk")) {
                    if (request.isForMainFrame() && request.hasGesture()) external(uri);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Resets per-page state: pending biometric prompts, notification requests and
                // camera requests do not carry over to the new page.
                systemBars.settle();
                loading = true;
                failed = false;
                if (biometric != null) biometric.cancel();
                if (notifications != null) notifications.reset();
                // During a retry the error view stays up in its connecting state until revealPage
                // or showError settles it.
                if (!error.isConnecting()) {
                    error.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                }
                progress.setVisibility(View.VISIBLE);
                denyCamera();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loading = false;
                progress.setVisibility(View.INVISIBLE);
                // The bridge goes only into trusted pages that loaded without error; the check
                // passes true here, while the poll passes false.
                if (!failed && AppPolicy.trusted(url)) {
                    view.evaluateJavascript(bridge, null);
                    readPageVersion();
                    updates.check(true, MainActivity.this::updateAvailable);
                }
                if (!failed) {
                    // The script yields the JSON text true when the page lacks the
                    // session-checking class. In that case the page is revealed now; otherwise
                    // page-ready reveals it later.
                    view.evaluateJavascript(
                        "!document.documentElement.classList.contains('session-checking')",
                        value -> {
                            if ("true".equals(value)
                                || !WebViewFeature.isFeatureSupported(
                                    WebViewFeature.WEB_MESSAGE_LISTENER)) {
                                revealPage();
                            }
                        });
                }
                // Writes cookies to storage after each load so sessions persist.
                CookieManager.getInstance().flush();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) showError();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Any main-frame status of 400 or above counts as a failure; for example, 404
                // shows the error view and 304 does not.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) showError();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // SSL errors are always cancelled, never continued; the true argument tells the
                // error view it was a certificate failure.
                handler.cancel();
                showError(true);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int value) {
                progress.setProgress(value);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only a resumed activity with a trusted origin and a trusted current URL may ask,
                // and the request must include video capture; all other requests are denied.
                if (resumed
                    && AppPolicy.trusted(request.getOrigin().toString())
                    && AppPolicy.trusted(web.getUrl())
                    && Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    // Any earlier pending request is denied first, keeping at most one pending.
                    denyCamera();
                    camera = request;
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        grantCamera();
                    } else {
                        // The user's answer comes back through onRequestPermissionsResult under
                        // CAMERA_PERMISSION.
                        requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION);
                    }
                } else {
                    request.deny();
                }
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                if (camera == request) camera = null;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // A chooser that is still pending is cancelled with null before the new callback
                // replaces it.
                if (file != null) file.onReceiveValue(null);
                file = callback;
                // Returning true after sending null means the request is handled and ends with no
                // file.
                if (!AppPolicy.trusted(view.getUrl())) {
                    file.onReceiveValue(null);
                    file = null;
                    return true;
                }
                try {
                    // The chooser params are ignored; only an image picker is offered.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_image)), PICK_IMAGE);
                } catch (Exception ignored) {
                    file.onReceiveValue(null);
                    file = null;
                    notice(R.string.unavailable);
                }
                return true;
            }
        });
        // A blob URL cannot be handed to another app, so only a notice is shown; other downloads
        // go through external, which opens only https and mailto.
        web.setDownloadListener((url, agent, disposition, mime, length) -> {
            if (url.startsWith("blob:")) {
                notice(R.string.unavailable);
            } else {
                external(Uri.parse(url));
            }
        });
        // From Android 13 the back dispatcher is used; older versions reach navigateBack through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        }
        web.loadUrl(AppPolicy.HOME);
    }

    private void createError() {
        // Retry reloads in place; the second action opens the home URL outside the app.
        error = new ConnectionErrorView(this, this::retryConnection,
            () -> external(Uri.parse(AppPolicy.HOME)));
        root.addView(error, new LinearLayout.LayoutParams(-1, 0, 1));
        error.setVisibility(View.GONE);
    }

    /**
     * Marks the load as running so polled checks wait, and arms a fresh 45 s timeout, replacing
     * any earlier one.
     */
    private void retryConnection() {
        failed = false;
        loading = true;
        handler.removeCallbacks(connectionTimeout);
        handler.postDelayed(connectionTimeout, 45000);
        web.loadUrl(AppPolicy.HOME);
    }

    /**
     * Does nothing after a failure. When the cover is still showing, it fades for 180 ms, or is
     * hidden at once when animations are off. promptUpdate runs only after the cover is gone,
     * because it refuses while the cover is visible.
     */
    private void revealPage() {
        if (failed) return;
        handler.removeCallbacks(connectionTimeout);
        error.connected();
        content.setVisibility(View.VISIBLE);
        systemBars.showPage();
        if (launchCover.getVisibility() != View.VISIBLE) {
            promptUpdate();
            return;
        }
        if (!ValueAnimator.areAnimatorsEnabled()) {
            launchCover.setVisibility(View.GONE);
            promptUpdate();
            return;
        }
        launchCover.animate()
            .alpha(0)
            .setDuration(180)
            .withEndAction(() -> {
                launchCover.setVisibility(View.GONE);
                promptUpdate();
            })
            .start();
    }

    private void showError() {
        showError(false);
    }

    /**
     * Setting failed keeps a late page-ready or finish from revealing the page again; the native
     * bar styling replaces the page's.
     */
    private void showError(boolean certificate) {
        failed = true;
        loading = false;
        handler.removeCallbacks(connectionTimeout);
        progress.setVisibility(View.INVISIBLE);
        content.setVisibility(View.GONE);
        systemBars.showNative();
        error.showFailure(certificate);
    }

    /**
     * The URL is checked again because the page may have navigated while the system dialog was
     * open. Only video capture is granted, even if audio was also asked for.
     */
    private void grantCamera() {
        PermissionRequest current = camera;
        if (current == null) return;
        camera = null;
        if (AppPolicy.trusted(web.getUrl())) {
            current.grant(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        } else {
            current.deny();
        }
    }

    private void denyCamera() {
        if (camera != null) {
            camera.deny();
            camera = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // The notification permission result is handed on and returns early; only
        // CAMERA_PERMISSION continues below.
        if (request == LocalNotifications.PERMISSION && notifications != null) {
            notifications.permissionResult();
            return;
        }
        if (request != CAMERA_PERMISSION) return;
        // An empty results array, as when the dialog is dismissed, counts as a denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            grantCamera();
        } else {
            denyCamera();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // These checks are independent; only PICK_IMAGE finishes the file chooser, and only while
        // a callback is pending.
        if (request == UpdateUi.INSTALL_PERMISSION) updateUi.permissionResult();
        if (request == InvitationSaver.REQUEST) saver.result(result, data);
        if (request != PICK_IMAGE || file == null) return;
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        ValueCallback<Uri[]> callback = file;
        file = null;
        // Only content: URIs are passed on; a cancel, missing data or any other scheme yields
        // null.
        callback.onReceiveValue(
            uri != null && "content".equals(uri.getScheme()) ? new Uri[] {uri} : null);
    }

    /**
     * The script result is JSON-encoded, so JSONTokener strips the quotes. Only three
     * dot-separated numbers are accepted: a raw value of "2.4.1" stores 2.4.1, while "" or "2.4"
     * are ignored. A loaded version equal to pendingWeb clears the pending refresh.
     */
    private void readPageVersion() {
        web.evaluateJavascript(
            "document.querySelector('meta[name=soldatix-web-version]')?.content || ''", raw -> {
                try {
                    String version = new JSONTokener(raw).nextValue().toString();
                    if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) return;
                    pageVersion = version;
                    getPreferences(MODE_PRIVATE).edit().putString("web-version", version).apply();
                    if (pendingWeb.equals(version)) pendingWeb = "";
                } catch (Exception ignored) {}
            });
    }

    /**
     * Skipped while a load is running; onPageFinished performs its own check after each load.
     */
    private void checkUpdates() {
        if (updates != null && !loading) {
            updates.check(false, this::updateAvailable);
        }
    }

    /**
     * An empty version means no web information. If the page version is still unknown, the
     * reported one is adopted; otherwise a different one becomes pending, for example page 2.4.1
     * and report 2.5.0 gives pendingWeb 2.5.0. A release is kept only if it is newer than the
     * installed code and has not been offered already.
     */
    private void updateAvailable(UpdateChecker.Release release, String version) {
        if (isDestroyed() || isFinishing()) return;
        if (!version.isEmpty()) {
            if (pageVersion.isEmpty()) {
                pageVersion = version;
                getPreferences(MODE_PRIVATE).edit().putString("web-version", version).apply();
            } else if (!version.equals(pageVersion)) {
                pendingWeb = version;
            }
        }
        if (release != null && release.code > UpdateDownload.CURRENT_CODE && release.code != promptedVersion) {
            pendingRelease = release;
        }
        promptUpdate();
    }

    /**
     * Waits until the activity is resumed and idle, nothing is showing or downloading, the cover
     * is gone and the page is trusted. A release prompt takes priority and also marks the pending
     * web version as offered, so the web prompt is not shown for that same version afterwards.
     */
    private void promptUpdate() {
        if (!resumed
            || loading
            || updateUi.showing()
            || updateUi.hasDownload()
            || isDestroyed()
            || isFinishing()
            || launchCover.getVisibility() == View.VISIBLE
            || !AppPolicy.trusted(web.getUrl())) {
            return;
        }
        if (pendingRelease != null) {
            UpdateChecker.Release release = pendingRelease;
            pendingRelease = null;
            promptedVersion = release.code;
            promptedWeb = pendingWeb;
            updateUi.showAvailable(release);
            return;
        }
        if (!pendingWeb.isEmpty() && !pendingWeb.equals(promptedWeb)) {
            promptedWeb = pendingWeb;
            updateUi.showWeb(promptedWeb, this::refreshNow);
        }
    }

    /**
     * Adopts the pending version before reloading; readPageVersion then overwrites it with
     * whatever the reloaded page declares.
     */
    private void refreshNow() {
        if (!pendingWeb.isEmpty()) {
            pageVersion = pendingWeb;
            pendingWeb = "";
            getPreferences(MODE_PRIVATE).edit().putString("web-version", pageVersion).apply();
        }
        web.reload();
    }

    /**
     * Links that AppPolicy.tokenPocket matches open only from a walletPage and only in one fixed
     * app package; elsewhere they are dropped without a notice. All other links must be https or
     * mailto, and a missing handler shows a notice.
     */
    private void external(Uri uri) {
        if (AppPolicy.tokenPocket(uri.toString())) {
            if (AppPolicy.walletPage(web.getUrl())) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage("vip.mytokenpocket"));
                } catch (Exception ignored) {
                    notice(R.string.unavailable);
                }
            }
            return;
        }
        if (!"https".equalsIgnoreCase(uri.getScheme())
            && !"mailto".equalsIgnoreCase(uri.getScheme())) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
            notice(R.string.unavailable);
        }
    }

    private void navigateBack() {
        // The script returns true when the page handled back itself: by cancelling the topmost
        // open dialog, by ignoring back while a back animation or swipe runs, or by its own goBack
        // while authenticated. Only otherwise does the WebView history go back, and with no
        // history the activity finishes.
        web.evaluateJavascript(
            """
            (()=>{const d=Array.from(document.querySelectorAll('dialog[open]')).pop();if(d){d.dispatchEvent(new Event('cancel',{cancelable:true}));return true;}if((typeof backAnimationRunning!=='undefined'&&backAnimationRunning)||document.querySelector('#page-main.swiping'))return true;if(typeof goBack==='function'&&typeof authenticated!=='undefined'&&authenticated&&goBack())return true;return false;})()""",
            value -> {
                if ("true".equals(value)) {
                    return;
                }
                if (web.canGoBack()) {
                    web.goBack();
                } else {
                    finish();
                }
            });
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        navigateBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (notifications != null) notifications.foreground(true);
        notificationVisibility(true);
        if (updateUi != null) updateUi.resume();
        if (web != null) web.onResume();
        // Removing the poll first keeps repeated resumes from scheduling it twice; its first run
        // comes 1.5 s after resume.
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, 1500);
    }

    @Override
    protected void onPause() {
        // Settles bar transitions and stops the poll before the WebView pauses; cookies are
        // flushed so the session survives if the process is killed.
        if (systemBars != null) systemBars.settle();
        resumed = false;
        if (notifications != null) notifications.foreground(false);
        notificationVisibility(false);
        if (updateUi != null) updateUi.pause();
        handler.removeCallbacks(poll);
        CookieManager.getInstance().flush();
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops every pending callback, the connection timeout included, then ends pending camera
        // and chooser requests before closing helpers and destroying the detached WebView.
        handler.removeCallbacksAndMessages(null);
        denyCamera();
        if (file != null) {
            file.onReceiveValue(null);
            file = null;
        }
        if (updateUi != null) updateUi.close();
        if (updates != null) updates.close();
        if (saver != null) saver.close();
        if (sharer != null) sharer.close();
        if (biometric != null) biometric.close();
        if (storage != null) storage.close();
        if (notifications != null) notifications.close();
        if (systemBars != null) systemBars.close();
        if (web != null) {
            web.stopLoading();
            content.removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }

    private void notificationVisibility(boolean visible) {
        // Sent only to trusted pages; the boolean is inserted as the literal true or false.
        if (web != null && AppPolicy.trusted(web.getUrl())) {
            web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('soldatix-notification-visibility',{detail:{visible:"
                    + visible + "}}))",
                null);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded; for example, 3 dp at density 2.75 gives 8.25, rounded to
        // 8 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void notice(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
