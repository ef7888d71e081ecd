/*
 * Paints the window background that shows through transparent system bars and keeps the status and
 * navigation bar icons readable against it. The constructor makes the window draw edge to edge,
 * pads the root view by the bar, cutout and keyboard insets, and paints white. Page commands set a
 * page color, which is painted at once, cross-faded by a ValueAnimator, or revealed by a circular
 * wave drawable that is driven frame by frame. Both paint and the wave feed iconContrast. Size or
 * inset changes and a two second timeout call settle, which drops the wave and paints the plain
 * target color.
 */
package com.soldatix.app;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONException;
import org.json.JSONObject;

final class SystemBars {
    private final View root;
    private final WindowInsetsControllerCompat controller;
    /**
     * Posted by a "prepare" transition so that one which never finishes still settles after 2000
     * ms; clearTransition removes it.
     */
    private final Runnable timeout = this::settle;
    private final View.OnLayoutChangeListener layoutListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        // Only a change of width or height settles; a move that keeps the same size leaves a
        // running transition alone.
        if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
        settle();
    };
    private View page;
    private WaveDrawable wave;
    private ValueAnimator animation;
    /**
     * Id accepted by the last "prepare". It is empty when there is none, and an empty id can never
     * match because incoming ids must be 1 to 12 digits.
     */
    private String transitionId = "";
    private int pageColor = 0xffffffff;
    /**
     * Last color handed to paint, before the overlay is composited over it; the next animation
     * starts from here.
     */
    private int currentColor = 0xffffffff;
    /**
     * ARGB tint that is composited over the page color only while the page is visible.
     */
    private int overlayColor = Color.TRANSPARENT;
    private boolean pageVisible;
    /**
     * Last appearance sent to the controller. It stays null until the first call, so the first
     * value is always sent.
     */
    private Boolean lightStatusIcons;
    private Boolean lightNavigationIcons;

    SystemBars(Window window, View root) {
        this.root = root;
        // Content draws under both bars and the bars are transparent, so the root background is
        // what the bars show.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        controller = WindowCompat.getInsetsController(window, window.getDecorView());
        // Consuming the insets means children of root get none and depend on root's padding
        // instead.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            applyInsets(insets);
            return WindowInsetsCompat.CONSUMED;
        });
        root.addOnLayoutChangeListener(layoutListener);
        paint(0xffffffff);
        ViewCompat.requestApplyInsets(root);
    }

    void applyInsets(WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout()
                | WindowInsetsCompat.Type.ime());
        // Settles before the padding moves, because a wave's centre was computed from the old page
        // position.
        if (root.getPaddingLeft() != bars.left || root.getPaddingTop() != bars.top
                || root.getPaddingRight() != bars.right || root.getPaddingBottom() != bars.bottom) {
            settle();
        }
        root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
    }

    void setPage(View view) {
        page = view;
    }

    private static boolean validColor(String color) {
        // Only "#rrggbb" passes, so alpha forms such as "#80ffffff" are rejected and parsed colors
        // are always opaque.
        return color != null && color.matches("#[0-9a-fA-F]{6}");
    }

    void pageTheme(String color) {
        pageTheme(color, true);
    }

    /**
     * The color is stored even while the page is hidden so that showPage uses it later; when
     * visible, any transition is dropped first.
     */
    void pageTheme(String color, boolean animated) {
        if (!validColor(color)) return;
        pageColor = Color.parseColor(color);
        if (pageVisible) {
            clearTransition();
            change(pageColor, animated);
        }
    }

    void showPage() {
        pageVisible = true;
        change(pageColor, true);
    }

    void showNative() {
        pageVisible = false;
        overlayColor = Color.TRANSPARENT;
        clearTransition();
        // The native screen gets plain white at once, and the overlay is reset.
        change(0xffffffff, false);
    }

    void overlay(String color, double opacity) {
        if (!validColor(color) || !finiteRange(opacity, 0, 1)) return;
        // Opacity 0 to 1 maps to alpha 0 to 255, for example 0.5 gives round(127.5) = 128.
        overlayColor = ColorUtils.setAlphaComponent(Color.parseColor(color), (int) Math.round(opacity * 255));
        if (!pageVisible) return;
        // While a wave is showing only its shade changes, so the wave keeps its progress;
        // otherwise the current color is repainted with the new tint and no animation.
        if (wave != null) {
            wave.shade = overlayColor;
            wave.invalidateSelf();
            updateWaveIcons();
        } else {
            paint(currentColor);
        }
    }

    /**
     * Returns left, top, width and height of the page relative to root. In the fallback, width and
     * height are at least 1 so callers can divide by them; for example, a 1080x2400 root with
     * padding 0,100,0,150 gives {0, 100, 1080, 2150}.
     */
    private float[] pageBounds() {
        if (page == null || page.getWidth() <= 0 || page.getHeight() <= 0) {
            // Page not laid out yet: fall back to the padded area of the root.
            return new float[]{root.getPaddingLeft(), root.getPaddingTop(),
                    Math.max(1, root.getWidth() - root.getPaddingLeft() - root.getPaddingRight()),
                    Math.max(1, root.getHeight() - root.getPaddingTop() - root.getPaddingBottom())};
        }
        int[] pageLocation = new int[2];
        int[] rootLocation = new int[2];
        page.getLocationInWindow(pageLocation);
        root.getLocationInWindow(rootLocation);
        return new float[]{pageLocation[0] - rootLocation[0], pageLocation[1] - rootLocation[1],
                page.getWidth(), page.getHeight()};
    }

    /**
     * Each margin is a fraction of the page's own size: left and right are divided by the page
     * width, top and bottom by its height. With bounds {0, 100, 1080, 2150} in a 1080x2400 root,
     * top is 100/2150 ≈ 0.047, bottom is 150/2150 ≈ 0.070 and right is 0.
     */
    JSONObject geometry() throws JSONException {
        float[] bounds = pageBounds();
        return new JSONObject()
                .put("type", "system-bars-geometry")
                .put("left", bounds[0] / bounds[2])
                .put("top", bounds[1] / bounds[3])
                .put("right", Math.max(0f, root.getWidth() - bounds[0] - bounds[2]) / bounds[2])
                .put("bottom", Math.max(0f, root.getHeight() - bounds[1] - bounds[3]) / bounds[3]);
    }

    void transition(JSONObject command) {
        String id = command.optString("id");
        String action = command.optString("action");
        String color = command.optString("color");
        // Commands count only while the page is visible. "prepare" starts a new transition, and
        // every other action must carry the prepared id.
        if (!pageVisible || !id.matches("[0-9]{1,12}")) return;
        if ("prepare".equals(action)) {
            if (!validColor(color)) return;
            // Ends any earlier transition, jumps to the new color without animation and arms the
            // two second timeout.
            settle();
            transitionId = id;
            pageColor = Color.parseColor(color);
            change(pageColor, false);
            root.postDelayed(timeout, 2000);
            return;
        }
        if (!id.equals(transitionId)) return;
        if ("finish".equals(action)) {
            // The color is optional here; settle then paints pageColor without animation.
            if (validColor(color)) pageColor = Color.parseColor(color);
            settle();
            return;
        }
        if ("fade".equals(action)) {
            if (!validColor(color)) return;
            pageColor = Color.parseColor(color);
            // The fade paints plain colors over the wave, so the wave ends here and later overlay
            // changes repaint the plain color.
            wave = null;
            // The fade runs for 320 ms instead of the default 280 ms.
            change(pageColor, true, 320L);
            return;
        }
        if ("start".equals(action)) {
            double originX = command.optDouble("x");
            double originY = command.optDouble("y");
            double layoutWidth = command.optDouble("width");
            double layoutHeight = command.optDouble("height");
            double maximum = command.optDouble("radius");
            // A missing field reads as NaN and fails finiteRange. The origin must lie inside the
            // layout size, and the radius must be between 0 and 30000.
            if (!validColor(color) || !finiteRange(layoutWidth, 1, 10000) || !finiteRange(layoutHeight, 1, 10000)
                    || !finiteRange(originX, 0, layoutWidth)
                    || !finiteRange(originY, 0, layoutHeight) || !finiteRange(maximum, 0, 30000)
                    ) return;
            // Cancels a running cross-fade so that its update listener does not replace the wave
            // background.
            if (animation != null) {
                animation.cancel();
                animation = null;
            }
            // The color on screen becomes the side of the wave that is being replaced;
            // currentColor is not updated while the wave runs.
            int previous = currentColor;
            boolean reverse = command.optBoolean("reverse");
            pageColor = Color.parseColor(color);
            float[] bounds = pageBounds();
            // Scale from the page's layout units to view pixels.
            float scale = (float) (bounds[2] / layoutWidth);
            float x = bounds[0] + (float) originX * scale;
            float y = bounds[1] + (float) (bounds[3] * originY / layoutHeight);
            // Forward: the new color grows as a circle over the previous one. Reverse: the
            // previous color starts as a full circle, and as frames shrink it, the new color
            // underneath is revealed.
            wave = new WaveDrawable(reverse ? pageColor : previous,
                    reverse ? previous : pageColor, x, y, (float) maximum * scale, scale);
            // A reverse wave starts fully grown, a forward wave starts at zero.
            wave.radius = reverse ? wave.maximum : 0;
            wave.shade = overlayColor;
            root.setBackground(wave);
            updateWaveIcons();
            return;
        }
        // Frame radii are in layout units and are clamped to the maximum: radius 100 at scale 3
        // with maximum 900 gives 300.
        if (!"frame".equals(action) || wave == null) return;
        double radius = command.optDouble("radius");
        if (!finiteRange(radius, 0, 30000)) return;
        wave.radius = Math.min(wave.maximum, (float) radius * wave.scale);
        wave.invalidateSelf();
        updateWaveIcons();
    }

    private static boolean finiteRange(double value, double minimum, double maximum) {
        // NaN and infinities fail, and both bounds are inclusive.
        return Double.isFinite(value) && value >= minimum && value <= maximum;
    }

    private void updateWaveIcons() {
        // Samples the row halfway through the status bar padding and the row halfway through the
        // navigation bar padding; with zero padding these are the top and bottom edges.
        iconContrast(wave.lightAt(root.getWidth(), root.getPaddingTop() / 2f),
                wave.lightAt(root.getWidth(), root.getHeight() - root.getPaddingBottom() / 2f));
    }

    private void iconContrast(boolean statusIconsLight, boolean navigationIconsLight) {
        // The controller is called only when a value changes, so repeated frames do not resend the
        // same appearance.
        if (lightStatusIcons == null || lightStatusIcons != statusIconsLight) {
            controller.setAppearanceLightStatusBars(statusIconsLight);
            lightStatusIcons = statusIconsLight;
        }
        if (lightNavigationIcons == null || lightNavigationIcons != navigationIconsLight) {
            controller.setAppearanceLightNavigationBars(navigationIconsLight);
            lightNavigationIcons = navigationIconsLight;
        }
    }

    private void clearTransition() {
        root.removeCallbacks(timeout);
        transitionId = "";
        // The wave stays as root's background until the next paint replaces it.
        wave = null;
    }

    void settle() {
        clearTransition();
        // Not animated: the page color while the page is visible, otherwise white.
        change(pageVisible ? pageColor : 0xffffffff, false);
    }

    private void change(int target, boolean animated) {
        change(target, animated, 280L);
    }

    private void change(int target, boolean animated, long duration) {
        // Cancelling first keeps a single animator writing the background.
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
        // Paints directly when no animation is asked for, animators are disabled system-wide, or
        // the target is already on screen.
        if (!animated || !ValueAnimator.areAnimatorsEnabled()) {
            paint(target);
            return;
        }
        int source = currentColor;
        if (source == target) {
            paint(target);
            return;
        }
        animation = ValueAnimator.ofArgb(source, target);
        animation.setDuration(duration);
        animation.addUpdateListener(value -> paint((Integer) value.getAnimatedValue()));
        animation.start();
    }

    private void paint(int color) {
        currentColor = color;
        // The same luminance test decides both bars: white has luminance 1, so light is true and
        // the controller is asked for light-bar appearance on both.
        int painted = pageVisible ? ColorUtils.compositeColors(overlayColor, color) : color;
        root.setBackgroundColor(painted);
        boolean light = ColorUtils.calculateLuminance(painted) > 0.45;
        iconContrast(light, light);
    }

    /**
     * Stops the timeout, the layout listener and any running animation.
     */
    void close() {
        clearTransition();
        root.removeOnLayoutChangeListener(layoutListener);
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
    }

    /**
     * Fills with base, draws a circle of circle color, then covers the whole canvas with shade.
     * Its coordinates are root pixels.
     */
    private static final class WaveDrawable extends Drawable {
        final int base;
        final int circle;
        final float x;
        final float y;
        final float maximum;
        final float scale;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int shade = Color.TRANSPARENT;
        float radius;

        WaveDrawable(int base, int circle, float x, float y, float maximum, float scale) {
            this.base = base;
            this.circle = circle;
            this.x = x;
            this.y = y;
            this.maximum = maximum;
            this.scale = scale;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawColor(base);
            paint.setColor(circle);
            canvas.drawCircle(x, y, radius, paint);
            canvas.drawColor(shade);
        }

        /**
         * With width 1080, the samples are x = 180, 360, 540, 720 and 900. If three or more lie
         * inside the circle, the row counts as circle color, and that color with shade composited
         * over it is tested against luminance 0.45.
         */
        boolean lightAt(float width, float rowY) {
            int inside = 0;
            // Sample five x positions on the same system-bar row; the majority decides the color.
            for (int sample = 1; sample <= 5; sample++) {
                float sampleX = width * sample / 6;
                if (Math.hypot(sampleX - x, rowY - y) <= radius) inside++;
            }
            int color = inside >= 3 ? circle : base;
            return ColorUtils.calculateLuminance(ColorUtils.compositeColors(shade, color)) > 0.45;
        }

        /**
         * Alpha and color filters are ignored, and getOpacity reports OPAQUE.
         */
        @Override
        public void setAlpha(int value) {}

        @Override
        public void setColorFilter(ColorFilter filter) {}

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
