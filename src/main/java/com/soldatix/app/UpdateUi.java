/*
 * Runs the in-app update flow on top of UpdateDownload, using a banner button at the top of a root
 * layout and a custom dialog tracked in one field. UpdateDownload reports each status through
 * changed. That refreshes the banner and any progress views, keeps a one-second poll going while a
 * download is active and the activity is resumed, and starts installation once the file is READY.
 * The owning activity is expected to forward its resume, pause and destroy lifecycle to resume,
 * pause and close, and to route INSTALL_PERMISSION results to permissionResult. A flag saying the
 * user was sent to the unknown-sources settings is kept in the activity's private preferences, so
 * it outlives activity recreation.
 */
package com.soldatix.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

final class UpdateUi {
    /**
     * Request code used when opening the unknown-sources settings screen, so the activity can tell
     * this result apart and call permissionResult.
     */
    static final int INSTALL_PERMISSION = 44;
    private final Activity activity;
    private final UpdateDownload download;
    private final Button banner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private TextView progressMessage;
    private ProgressBar progressBar;
    /**
     * Key of the release whose installer was already launched automatically, so repeated READY
     * statuses do not reopen the installer for the same release.
     */
    private String automaticAttempt = "";
    /**
     * Polling and automatic installation only happen while this is true.
     */
    private boolean resumed;
    /**
     * Mirrors the stored preference and is read back in the constructor, so a recreated activity
     * still knows it sent the user to settings.
     */
    private boolean awaitingPermission;
    /**
     * Kept as a field so removeCallbacks can cancel exactly the instance that was posted.
     */
    private final Runnable poll = this::pollDownload;

    UpdateUi(Activity activity, LinearLayout root) {
        this.activity = activity;
        awaitingPermission = activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("apk-install-permission", false);
        banner = new Button(activity);
        banner.setAllCaps(false);
        banner.setTextSize(12);
        banner.setTextColor(0xff6333bd);
        banner.setBackgroundColor(0xfff2edfc);
        banner.setMinHeight(dp(44));
        banner.setPadding(dp(14), dp(8), dp(14), dp(8));
        banner.setVisibility(View.GONE);
        // Index 0 puts the banner above every other child of root; it stays hidden until a status
        // other than IDLE arrives.
        root.addView(banner, 0, new LinearLayout.LayoutParams(-1, -2));
        download = new UpdateDownload(activity, this::changed);
        banner.setOnClickListener(view -> {
            // READY installs, FAILED reopens the offer with a retry button, and any other phase
            // reopens the progress dialog.
            var state = download.status();
            if (state.phase == UpdateDownload.Phase.READY) install();
            else if (state.phase == UpdateDownload.Phase.FAILED) showAvailable(state.release);
            else showProgress();
        });
    }

    /**
     * The next poll is posted only from changed, so polling continues only as long as refresh
     * leads to a new status callback; a poll that fires after pause does nothing.
     */
    private void pollDownload() {
        if (resumed) download.refresh();
    }

    boolean showing() { return dialog != null; }
    boolean hasDownload() { return download.status().phase != UpdateDownload.Phase.IDLE; }

    void showAvailable(UpdateChecker.Release release) {
        // Nothing happens for a null release or while another dialog is open.
        if (release == null || showing()) return;
        // After a failure, the failure text is prepended and the primary label becomes retry; both
        // buttons restart the same release, in the foreground or the background.
        var failed = download.status().phase == UpdateDownload.Phase.FAILED;
        show(activity.getString(R.string.update_title), release.name, (failed
                ? activity.getString(R.string.download_failed) + "\n\n" : "")
                + activity.getString(R.string.update_message, release.name),
                failed ? R.string.download_retry : R.string.update, () -> start(release, false),
                R.string.download_background, () -> start(release, true));
    }

    void showWeb(String version, Runnable update) {
        // A secondary label of 0 makes show omit the second button, so this dialog has only the
        // caller's action and "later".
        if (!showing()) show(activity.getString(R.string.web_update), version,
                activity.getString(R.string.web_update_message), R.string.update, update, 0, null);
    }

    private void start(UpdateChecker.Release release, boolean background) {
        download.start(release);
        // A background start only shows a toast; from then on the banner shows progress through
        // changed.
        if (background) Toast.makeText(activity, R.string.download_background_hint, Toast.LENGTH_SHORT).show();
        else showProgress();
    }

    private void changed(UpdateDownload.Status state) {
        // Status callbacks that arrive while the activity is finishing or destroyed are ignored,
        // so no views or dialogs are touched.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Removing before reposting keeps at most one poll pending; three statuses within a second
        // leave a single poll one second after the last one.
        handler.removeCallbacks(poll);
        if (resumed && (state.phase == UpdateDownload.Phase.DOWNLOADING
                || state.phase == UpdateDownload.Phase.PAUSED
                || state.phase == UpdateDownload.Phase.VERIFYING)) handler.postDelayed(poll, 1000);
        banner.setVisibility(state.phase == UpdateDownload.Phase.IDLE ? View.GONE : View.VISIBLE);
        banner.setText(message(state));
        if (progressMessage != null) {
            progressMessage.setText(message(state));
            var percent = state.percent();
            // The bar is indeterminate when the percent is unknown (negative) or while verifying;
            // progress is only set when a percent is known.
            progressBar.setIndeterminate(percent < 0 || state.phase == UpdateDownload.Phase.VERIFYING);
            if (percent >= 0) progressBar.setProgress(percent);
        }
        // A non-null progressMessage means the progress dialog is open, so a failure swaps it for
        // the retry offer.
        if (state.phase == UpdateDownload.Phase.FAILED && progressMessage != null) {
            dismiss();
            showAvailable(state.release);
        }
        if (state.phase == UpdateDownload.Phase.READY && resumed) {
            // If the user returns from settings with permission granted, whichever of this branch
            // or permissionResult sees it first clears the flag and installs, and the other then
            // finds it false.
            if (awaitingPermission && activity.getPackageManager().canRequestPackageInstalls()) {
                setAwaitingPermission(false);
                install();
            } else if (state.prompt && !automaticAttempt.equals(state.release.key())) {
                automaticAttempt = state.release.key();
                download.markPrompted();
                dismiss();
                install();
            }
        }
    }

    private String message(UpdateDownload.Status state) {
        return switch (state.phase) {
            case READY -> activity.getString(R.string.download_ready);
            case FAILED -> activity.getString(R.string.download_failed);
            case PAUSED -> activity.getString(R.string.download_waiting);
            case VERIFYING -> activity.getString(R.string.download_verifying);
            // With a known percent the text includes the percent and the downloaded and total
            // sizes, formatted for the device locale by Formatter.
            case DOWNLOADING -> state.percent() < 0 ? activity.getString(R.string.downloading)
                    : activity.getString(R.string.download_progress, state.percent(),
                    Formatter.formatShortFileSize(activity, state.bytes),
                    Formatter.formatShortFileSize(activity, state.total));
            // Covers IDLE and any other phase not listed above.
            default -> activity.getString(R.string.downloading);
        };
    }

    private void showProgress() {
        if (showing()) return;
        var state = download.status();
        show(activity.getString(R.string.downloading),
                state.release == null ? "" : state.release.name,
                activity.getString(R.string.download_background_hint),
                R.string.download_background, () -> {}, R.string.download_cancel, download::cancel);
        // show has just set dialog, so this lookup finds the new layout.
        LinearLayout body = dialog.findViewById(R.id.update_dialog_body);
        // The "later" button is hidden because the background button already just closes the
        // dialog.
        dialog.findViewById(R.id.update_later).setVisibility(View.GONE);
        progressMessage = new TextView(activity);
        progressMessage.setGravity(Gravity.CENTER);
        progressMessage.setTextSize(13);
        progressMessage.setTextColor(0xff7441db);
        progressMessage.setPadding(0, dp(12), 0, dp(16));
        progressMessage.setText(message(state));
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(0xff7845ed));
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(0xff7845ed));
        progressBar.setIndeterminate(state.percent() < 0);
        // show adds rocket, heading, version line and message at indices 0 to 3, so the bar at 4
        // and its text at 5 sit between the message and the buttons.
        body.addView(progressBar, 4, new LinearLayout.LayoutParams(-1, dp(5)));
        body.addView(progressMessage, 5, new LinearLayout.LayoutParams(-1, -2));
    }

    private void install() {
        var state = download.status();
        if (state.phase != UpdateDownload.Phase.READY || state.file == null) return;
        // The attempt is recorded before checking permission, so an automatic prompt does not
        // repeat while the permission dialog is shown.
        automaticAttempt = state.release.key();
        download.markPrompted();
        dismiss();
        // Without install permission, a dialog explains the need and sends the user to this
        // package's unknown-sources settings. If that screen cannot be opened, the pending flag is
        // cleared and a toast is shown.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            show(activity.getString(R.string.install_permission_title), state.release.name,
                    activity.getString(R.string.install_permission_message), R.string.install_allow, () -> {
                        try {
                            setAwaitingPermission(true);
                            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION);
                        } catch (Exception ignored) {
                            setAwaitingPermission(false);
                            Toast.makeText(activity, R.string.install_unavailable, Toast.LENGTH_LONG).show();
                        }
                    }, 0, null);
            return;
        }
        try {
            // The ".updates" FileProvider authority and the read grant let the package installer
            // read the downloaded file through a content URI.
            var uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", state.file);
            var intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(activity, R.string.install_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The flag is cleared in every case; it installs if permission is now granted, shows a toast
     * if it was refused, and does nothing if no request was pending.
     */
    void permissionResult() {
        var waiting = awaitingPermission;
        setAwaitingPermission(false);
        if (waiting && activity.getPackageManager().canRequestPackageInstalls()) install();
        else if (waiting) Toast.makeText(activity, R.string.install_permission_denied,
                Toast.LENGTH_LONG).show();
    }

    private void setAwaitingPermission(boolean value) {
        awaitingPermission = value;
        // apply writes to disk asynchronously, while the field already holds the new value.
        activity.getPreferences(Activity.MODE_PRIVATE).edit()
                .putBoolean("apk-install-permission", value).apply();
    }

    void resume() {
        resumed = true;
        // The current status is pushed to the views at once, before refresh asks for a fresh one.
        changed(download.status());
        download.refresh();
    }
    void pause() { resumed = false; handler.removeCallbacks(poll); }
    /**
     * Cancels polling, closes any dialog, then releases the download.
     */
    void close() { pause(); dismiss(); download.close(); }

    private void dismiss() {
        if (dialog != null) dismiss(dialog);
    }

    private void dismiss(AlertDialog value) {
        // Fields are cleared only when value is still the current dialog, so closing an older
        // dialog cannot wipe the views of a newer one.
        if (dialog == value) {
            dialog = null;
            progressMessage = null;
            progressBar = null;
        }
        value.dismiss();
    }

    /**
     * Builds the shared dialog layout. The ids let showProgress find the body and the "later"
     * button, an empty version shows only the app name, and a secondary label of 0 adds no second
     * button.
     */
    private void show(String title, String version, String message, int primary,
            Runnable primaryAction, int secondary, Runnable secondaryAction) {
        var content = new LinearLayout(activity);
        content.setId(R.id.update_dialog_body);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(26), dp(26), dp(26), dp(18));
        var background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(26));
        content.setBackground(background);
        var rocket = new ImageView(activity);
        rocket.setId(R.id.update_rocket);
        rocket.setImageResource(R.drawable.ic_update_rocket);
        rocket.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rocket.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams rocketParams = new LinearLayout.LayoutParams(dp(80), dp(80));
        rocketParams.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(rocket, rocketParams);
        var heading = text(title, 23, 0xff241932);
        heading.setId(R.id.update_heading);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.setPadding(0, dp(18), 0, dp(8));
        content.addView(heading, new LinearLayout.LayoutParams(-1, -2));
        content.addView(text(version.isEmpty() ? "Soldatix" : "Soldatix · " + version, 14, 0xff7441db), new LinearLayout.LayoutParams(-1, -2));
        var body = text(message, 15, 0xff696175);
        body.setLineSpacing(dp(4), 1);
        body.setPadding(0, dp(18), 0, dp(20));
        content.addView(body, new LinearLayout.LayoutParams(-1, -2));
        var accept = button(primary, true);
        accept.setId(R.id.update_accept);
        content.addView(accept, new LinearLayout.LayoutParams(-1, -2));
        var secondaryButton = secondary == 0 ? null : button(secondary, false);
        if (secondaryButton != null) {
            secondaryButton.setId(R.id.update_background);
            content.addView(secondaryButton, new LinearLayout.LayoutParams(-1, -2));
        }
        var later = button(R.string.later, false);
        later.setId(R.id.update_later);
        content.addView(later, new LinearLayout.LayoutParams(-1, -2));
        var scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.addView(content);
        var value = new AlertDialog.Builder(activity).setView(scroll).create();
        // Assigned before show, so showing() is already true while the dialog is opening.
        dialog = value;
        // Each button dismisses its own dialog before running its action, so the action can open a
        // new dialog without being blocked by showing().
        accept.setOnClickListener(view -> { dismiss(value); primaryAction.run(); });
        if (secondaryButton != null) secondaryButton.setOnClickListener(view -> { dismiss(value); secondaryAction.run(); });
        later.setOnClickListener(view -> dismiss(value));
        // Covers dismissal by back press or an outside tap, which do not go through the button
        // listeners.
        value.setOnDismissListener(dismissed -> { if (dialog == value) { dialog = null; progressMessage = null; progressBar = null; } });
        value.show();
        if (value.getWindow() != null) {
            value.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Width is the smaller of 390dp and the screen width minus 32dp; a 720px-wide screen
            // at density 2 gives min(780, 656) = 656px.
            value.getWindow().setLayout(Math.min(dp(390), activity.getResources().getDisplayMetrics().widthPixels - dp(32)), -2);
        }
        // The fade and slide-in are skipped when system animations are turned off.
        if (ValueAnimator.areAnimatorsEnabled()) {
            content.setAlpha(0f);
            content.setTranslationY(dp(12));
            content.animate().alpha(1f).translationY(0f).setDuration(180).start();
        }
    }
    private TextView text(String value, int size, int color) {
        var view = new TextView(activity);
        view.setText(value); view.setTextSize(size); view.setTextColor(color);
        view.setGravity(Gravity.CENTER); return view;
    }
    private Button button(int res, boolean primary) {
        var view = new Button(activity);
        view.setText(res); view.setAllCaps(false); view.setMinHeight(dp(48));
        view.setPadding(dp(14), dp(12), dp(14), dp(12));
        view.setTextColor(primary ? Color.WHITE : 0xff7441db);
        var shape = new GradientDrawable();
        shape.setColor(primary ? 0xff7845ed : Color.TRANSPARENT);
        shape.setCornerRadius(dp(15));
        view.setBackground(shape);
        return view;
    }
    /**
     * Rounds value × density to pixels; 14dp at density 2.625 is 36.75, which rounds to 37px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
}
