/*
 * Draws a looping launch animation in a square view: a soft glow, two tilted orbit rings with
 * running arcs, ticks, dots and light trails, a four-part mark that assembles and gets a shine
 * sweep, then ripples and a burst. A ValueAnimator moves phase linearly from 0 to 1 and repeats.
 * Each update stores phase and invalidates, and onDraw passes it to renderFrame, which calls the
 * layers back to front. Every layer derives opacity and motion from t through progress, envelope
 * and sample. The animator runs while the view is attached and visible; with system animations
 * off, a still frame at .78 is drawn instead.
 */
package com.soldatix.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.graphics.PathParser;

public final class LaunchOrbitView extends View {

  static final long CYCLE_MS = 1500L;

  private static final int LIGHT = 0xFFA16AFF;
  private static final int DEEP = 0xFF4C2B9E;
  private static final int VIOLET = 0xFF7B46EF;

  /**
   * SVG path data in logo coordinates, where logoCoordinates maps an 844 by 936 box with its
   * top-left at (220, 144) onto the mark area. Index i pairs with colors[i] and with the per-facet
   * timing and offsets in drawMark.
   */
  private static final String[] FACETS = {
      "M240 164H727C786 164 831 191 866 232L994 379C1007 394 1016 410 1019 426C991 379 902 363 839 363H449Z",
      "M785 363H839C902 363 991 379 1019 426C1030 476 1018 515 987 549L865 678C829 716 792 744 752 757L571 568H731C763 568 785 543 785 508Z",
      "M240 888L419 717L449 748V1060H240Z",
      "M240 164L449 363V686L571 568L1044 1060H745L419 717L240 888Z"
  };

  /**
   * Keyframes for the outer ring: TIMES are t values, X/Y/Z are camera rotations in degrees for
   * project, SCALE is applied about the centre. Each value array must match its TIMES array in
   * length. At t = .25, p = (.25 - .16) / .19 ≈ .47, so Z ≈ 15 + 140 × .47 ≈ 81.
   */
  private static final float[] OUTER_TIMES = {0f, .16f, .35f, .52f, .65f, .86f, 1f};
  private static final float[] OUTER_Z = {-75, 15, 155, 300, 360, 360, 450};
  private static final float[] OUTER_X = {72, 58, -24, 10, 0, 0, 60};
  private static final float[] OUTER_Y = {-22, 18, 7, -5, 0, 0, 0};
  private static final float[] OUTER_SCALE = {.50f, 1.07f, .93f, 1.035f, 1f, 1f, .50f};

  /**
   * Inner ring keyframes; Z runs opposite to the outer ring, so the two planes counter-rotate.
   */
  private static final float[] INNER_TIMES = {0f, .24f, .43f, .60f, .86f, 1f};
  private static final float[] INNER_Z = {55, -85, -235, -360, -360, -450};
  private static final float[] INNER_X = {-20, 22, -12, 0, 0, 20};
  private static final float[] INNER_Y = {75, 50, -22, 0, 0, 65};
  private static final float[] INNER_SCALE = {.50f, 1.10f, .97f, 1f, 1f, .50f};

  /**
   * Head angle in degrees of each ring's running arc. The outer one climbs from -80 to 990 (1070
   * degrees, almost three turns), while the inner one turns the other way.
   */
  private static final float[] RUN_TIMES = {0f, .16f, .35f, .54f, .68f, .86f, 1f};
  private static final float[] RUN_OUTER = {-80, 20, 310, 620, 720, 810, 990};
  private static final float[] RUN_INNER = {120, 10, -290, -600, -710, -810, -990};

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF ring = new RectF();
  private final Camera camera = new Camera();
  private final Matrix matrix = new Matrix();
  private final Path[] facets = new Path[FACETS.length];
  private final Shader[] colors = new Shader[FACETS.length];
  /**
   * Union of all facets, used only to clip the shine band.
   */
  private final Path markShape = new Path();
  /**
   * reveal holds the grown stem and leg segments; revealFill is their outline stroked by maskPaint
   * and clips facet 3.
   */
  private final Path reveal = new Path();
  private final Path revealFill = new Path();
  private final Path lightTrail = new Path();
  private final PathMeasure[] trailMeasures = new PathMeasure[3];
  /**
   * Straight lines in logo coordinates; their growing prefixes, stroked 236 units wide, uncover
   * facet 3 like a brush.
   */
  private final PathMeasure stem = new PathMeasure(PathParser.createPathFromPathData("M344 90V1140"), false);
  private final PathMeasure leg = new PathMeasure(PathParser.createPathFromPathData("M495 642L1067 1240"), false);
  /**
   * Centred on (80, 80) with radius 70, matching the circle drawn in renderFrame's 160-unit space.
   */
  private final Shader glow = new RadialGradient(80, 80, 70, new int[] {0x329A6CF5, 0x1F9E76EF, 0x00A2C8FF}, new float[] {0f, .40f, 1f}, Shader.TileMode.CLAMP);
  /**
   * A 36-unit soft white band centred on x = 0, moved, slanted and widened by drawMark.
   */
  private final Shader shine = new LinearGradient(-18, 0, 18, 0, new int[] {0x00FFFFFF, 0xCCFFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP);
  private ValueAnimator motion;
  /**
   * Also the still frame used when animations are disabled, and what is drawn before the first
   * animator update.
   */
  private float phase = .78f;
  /**
   * Mark size in the 160-unit drawing space; recomputed in onSizeChanged.
   */
  private float markWidth = 64f;
  private float markHeight = 72f;

  public LaunchOrbitView(Context context, AttributeSet attrs) {
    super(context, attrs);

    for (int i = 0; i < facets.length; i++) {
      facets[i] = PathParser.createPathFromPathData(FACETS[i]);
      // Built once here so the shine clip never needs recomputing per frame.
      markShape.op(facets[i], Path.Op.UNION);
    }
    // Gradient endpoints are in logo coordinates because facets are drawn after logoCoordinates.
    colors[0] = new LinearGradient(365, 122, 956, 446, LIGHT, VIOLET, Shader.TileMode.CLAMP);
    colors[1] = new LinearGradient(849, 363, 831, 749, new int[] {DEEP, VIOLET, DEEP}, new float[] {0f, .65f, 1f}, Shader.TileMode.CLAMP);
    colors[2] = new LinearGradient(429, 717, 276, 1037, DEEP, VIOLET, Shader.TileMode.CLAMP);
    colors[3] = new LinearGradient(218, 360, 1034, 1059, new int[] {LIGHT, VIOLET, LIGHT, VIOLET}, new float[] {0f, .45f, .68f, 1f}, Shader.TileMode.CLAMP);

    String[] trail = {"M14 35Q68 -2 80 80", "M151 118Q98 153 80 80", "M21 137Q-2 84 80 80"};
    for (int i = 0; i < trail.length; i++) {
      trailMeasures[i] = new PathMeasure(PathParser.createPathFromPathData(trail[i]), false);
    }

    // Never draws; only turns the reveal path into a fillable outline via getFillPath. Round caps
    // and joins give the uncovered strokes rounded ends.
    maskPaint.setStyle(Paint.Style.STROKE);
    maskPaint.setStrokeWidth(236f);
    maskPaint.setStrokeCap(Paint.Cap.ROUND);
    maskPaint.setStrokeJoin(Paint.Join.ROUND);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Pixels per drawing unit, from the shorter side over 160; the max of 1 keeps a zero size from
    // dividing by zero. Dividing the dimensions by it keeps the mark at its resource pixel size at
    // any view size: a 320-pixel view gives density 2, so a 128-pixel width becomes 64 units.
    float density = Math.max(1, Math.min(w, h)) / 160f;
    markWidth = getResources().getDimension(R.dimen.launch_mark_width) / density;
    markHeight = getResources().getDimension(R.dimen.launch_mark_height) / density;
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    renderFrame(canvas, ValueAnimator.areAnimatorsEnabled() ? phase : .78f);
  }

  /**
   * Package-visible, so callers may pass any t; it is clamped before use.
   */
  void renderFrame(Canvas canvas, float t) {
    t = Math.max(0f, Math.min(1f, t));
    float size = Math.min(getWidth(), getHeight());
    if (size <= 0f) return;
    canvas.save();
    // Centres the largest square and scales it so all drawing uses a 160 by 160 space. For 400 ×
    // 300, size is 300, the offset is (50, 0) and the scale is 1.875.
    canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
    canvas.scale(size / 160f, size / 160f);

    paint.setStyle(Paint.Style.FILL);
    paint.setShader(glow);
    paint.setAlpha((int) (255 * envelope(t, 0f, .18f, .86f, 1f)));
    canvas.drawCircle(80f, 80f, 70f, paint);
    paint.setShader(null);

    drawPlane(canvas, t, false);
    drawPlane(canvas, t, true);
    drawAccents(canvas, t);
    drawMark(canvas, t);
    drawArrival(canvas, t);
    canvas.restore();
  }

  private void drawPlane(Canvas canvas, float t, boolean inner) {
    // The inner ring fades in slightly later; both fade out over .86 to 1.
    float alpha = envelope(t, inner ? .04f : 0f, inner ? .12f : .06f, .86f, 1f);
    if (alpha <= 0f) return;
    float[] times = inner ? INNER_TIMES : OUTER_TIMES;
    float scale = sample(t, times, inner ? INNER_SCALE : OUTER_SCALE);
    canvas.save();
    project(canvas, 80f, 80f, sample(t, times, inner ? INNER_X : OUTER_X),
        sample(t, times, inner ? INNER_Y : OUTER_Y), sample(t, times, inner ? INNER_Z : OUTER_Z));
    canvas.scale(scale, scale, 80f, 80f);

    float radius = inner ? 49.2f : 64.8f;
    ring.set(80f - radius, 80f - radius, 80f + radius, 80f + radius);
    stroke(inner ? 0xFF9D8ED3 : 0xFF7B46EF, alpha * (inner ? .17f : .20f), .55f);
    // The base ring grows from the top (-90 degrees) to a full circle by t = .24 and shrinks back
    // to nothing over .88 to 1.
    canvas.drawArc(ring, -90f, 360f * progress(t, 0f, .24f) * (1f - progress(t, .88f, 1f)), false, paint);

    float angle = sample(t, RUN_TIMES, inner ? RUN_INNER : RUN_OUTER);
    int runner = inner ? 0xFF95A8E8 : 0xFF9560E9;
    // The same 62-degree arc behind the head is drawn three times, wide and faint to narrow and
    // strong, forming a glow; then a bright 17-degree tip is drawn.
    stroke(runner, alpha * .08f, 4f);
    canvas.drawArc(ring, angle - 62f, 62f, false, paint);
    stroke(runner, alpha * .13f, 2.2f);
    canvas.drawArc(ring, angle - 62f, 62f, false, paint);
    stroke(runner, alpha * .60f, .8f);
    canvas.drawArc(ring, angle - 62f, 62f, false, paint);
    stroke(0xFFB395FB, alpha, 1f);
    canvas.drawArc(ring, angle - 17f, 17f, false, paint);

    // Same angle convention as drawArc (0 along +x, increasing clockwise), so the dot sits on the
    // arc's head.
    double angleRadians = Math.toRadians(angle);
    float dotX = 80f + (float) Math.cos(angleRadians) * radius;
    float dotY = 80f + (float) Math.sin(angleRadians) * radius;
    fill(0xFFB395FB, alpha);
    canvas.drawCircle(dotX, dotY, 1.9f, paint);
    fill(0xFFFFFFFF, alpha);
    canvas.drawCircle(dotX, dotY, 1.1f, paint);
    canvas.restore();
  }

  private void drawAccents(Canvas canvas, float t) {
    // Ticks peak at .40 opacity and are visible from .05 to .68 while the ring turns from -35 to
    // 110 degrees.
    float ticks = envelope(t, .05f, .15f, .53f, .68f) * .40f;
    if (ticks > 0f) {
      canvas.save();
      canvas.rotate(-35f + 145f * progress(t, .05f, .68f), 80f, 80f);
      stroke(0xFFA38BC9, ticks, .55f);
      // 24 ticks at 15-degree steps cover the circle; every third one is longer (y 6 to 9 instead
      // of 7.3).
      for (int i = 0; i < 24; i++) {
        canvas.drawLine(80f, 6f, 80f, i % 3 == 0 ? 9f : 7.3f, paint);
        canvas.rotate(15f, 80f, 80f);
      }
      canvas.restore();
    }

    // Four dots at 35, 125, 215 and 305 degrees on the outer radius. twinkle swings between .44
    // and 1, a quarter cycle apart per dot, and the first dot is larger.
    float dots = envelope(t, .12f, .20f, .86f, 1f);
    for (int i = 0; i < 4; i++) {
      double angle = Math.toRadians(35 + i * 90);
      float twinkle = .72f + .28f * (float) Math.sin((t + i * .25f) * Math.PI * 2f);
      fill(0xFF976EE5, dots * (.55f + .45f * twinkle));
      canvas.drawCircle(80f + 64.8f * (float) Math.cos(angle), 80f + 64.8f * (float) Math.sin(angle), twinkle * (i == 0 ? 2.6f : 1.8f), paint);
    }

    for (int i = 0; i < trailMeasures.length; i++) {
      // Trails start at .15, .20 and .25 and each lasts .18 of t. The visible segment is the last
      // 16% of the path behind the head, and opacity follows sin(p·π), peaking mid-run.
      float start = .15f + i * .05f;
      float p = progress(t, start, start + .18f);
      if (p <= 0f || p >= 1f) continue;
      float length = trailMeasures[i].getLength();
      lightTrail.rewind();
      trailMeasures[i].getSegment(Math.max(0f, (p - .16f) * length), p * length, lightTrail, true);
      stroke(i == 1 ? 0xFFA5B7F4 : 0xFFA581EF, .85f * (float) Math.sin(p * Math.PI), .8f);
      canvas.drawPath(lightTrail, paint);
    }
  }

  private void drawMark(Canvas canvas, float t) {
    float visible = envelope(t, .18f, .25f, .85f, .97f);
    if (visible <= 0f) return;
    // enter eases over .18 to .57 and exit over .85 to .97; bob adds a hump peaking at .055 extra
    // scale halfway through .18 to .65.
    float enter = ease(progress(t, .18f, .57f));
    float exit = ease(progress(t, .85f, .97f));
    float bob = (float) Math.sin(progress(t, .18f, .65f) * Math.PI) * .055f;
    canvas.save();
    canvas.translate(0f, 9f * (1f - enter) - 5f * exit);
    project(canvas, 80f, 80f, 0f, -30f * (1f - enter) + 12f * exit, -11f * (1f - enter) + 3f * exit);
    float scale = .66f + .34f * enter + bob - .15f * exit;
    canvas.scale(scale, scale, 80f, 80f);
    // Top-left corner of the mark box, centred in the 160-unit square.
    float left = (160f - markWidth) / 2f;
    float top = (160f - markHeight) / 2f;

    for (int i = 0; i < facets.length; i++) {
      // Facet windows: 0 runs .19 to .48, 1 runs .29 to .57, 2 runs .33 to .58, 3 runs .20 to .55.
      float local = ease(progress(t, 0.19f + (i == 1 ? .10f : i == 2 ? .14f : i == 3 ? .01f : 0f),
          0.48f + (i == 1 ? .09f : i == 2 ? .10f : i == 3 ? .07f : 0f)));
      if (local <= 0f) continue;
      // split is 1 at the start and 0 when settled, so the slide and the camera tilt both shrink
      // to nothing as each facet lands.
      float split = 1f - local;
      canvas.save();
      canvas.translate(split * (i == 1 ? 13f : -8f), split * (i == 2 ? 12f : -9f));
      project(canvas, left + markWidth * (i == 1 ? .69f : .22f), top + markHeight * (i == 2 ? .74f : .22f),
          split * (i == 2 ? 75f : 0f), split * (i == 2 ? 0f : i == 1 ? -75f : -50f),
          split * (i == 1 ? 20f : -10f));
      // Facet 0 is wiped in left to right and is fully shown once local reaches 1/1.4 ≈ .71. Facet
      // 2 is wiped bottom to top and is full at local ≈ .67. Both clips are in mark coordinates,
      // before logoCoordinates.
      if (i == 0) canvas.clipRect(left, top - 30f, left + markWidth * Math.min(1f, local * 1.4f), top + markHeight + 30f);
      if (i == 2) canvas.clipRect(left - 30f, top + markHeight * (1f - Math.min(1f, local * 1.5f)), left + markWidth + 30f, top + markHeight + 30f);
      logoCoordinates(canvas);
      if (i == 3) {
        reveal.rewind();
        revealFill.rewind();
        // Passing true to getSegment starts each piece with a move, so stem and leg stay separate
        // strokes; the leg starts growing before the stem finishes.
        stem.getSegment(0f, stem.getLength() * ease(progress(t, .20f, .40f)), reveal, true);
        leg.getSegment(0f, leg.getLength() * ease(progress(t, .35f, .55f)), reveal, true);
        maskPaint.getFillPath(reveal, revealFill);
        canvas.clipPath(revealFill);
      }
      paint.setStyle(Paint.Style.FILL);
      paint.setShader(colors[i]);
      // Each facet reaches full opacity once local is .25.
      paint.setAlpha((int) (255 * visible * Math.min(1f, local * 4f)));
      canvas.drawPath(facets[i], paint);
      paint.setShader(null);
      canvas.restore();
    }

    float shineAlpha = envelope(t, .56f, .61f, .68f, .75f) * .68f * visible;
    if (shineAlpha > 0f) {
      canvas.save();
      logoCoordinates(canvas);
      canvas.clipPath(markShape);
      // The band sweeps from x 100 to 1200 in logo units while clipped to markShape. The x-scale
      // of 8 widens it from 36 to 288 units.
      canvas.translate(100f + 1100f * progress(t, .56f, .75f), 0f);
      canvas.skew(-.20f, 0f);
      canvas.scale(8f, 1f);
      paint.setStyle(Paint.Style.FILL);
      paint.setShader(shine);
      paint.setAlpha((int) (255f * shineAlpha));
      canvas.drawRect(-18f, 100f, 18f, 1100f, paint);
      paint.setShader(null);
      canvas.restore();
    }
    canvas.restore();
  }

  private void drawArrival(Canvas canvas, float t) {
    for (int i = 0; i < 2; i++) {
      float start = .49f + i * .05f;
      // Two ripples start at .49 and .54; each radius grows from 13.25 to about 76.9 while fading
      // linearly.
      float p = progress(t, start, start + .18f);
      if (p <= 0f || p >= 1f) continue;
      stroke(i == 0 ? 0xFFA379EE : 0xFFB5B2F0, (1f - p) * (i == 0 ? .65f : .40f), .5f);
      canvas.drawCircle(80f, 80f, 53f * (.25f + 1.2f * ease(p)), paint);
    }

    // Eight dashes at 45-degree steps, offset by 12 degrees, move out from radius 58 to 77 as
    // their length shrinks from 3 to 0.
    float burst = progress(t, .48f, .70f);
    if (burst <= 0f || burst >= 1f) return;
    canvas.save();
    canvas.rotate(12f, 80f, 80f);
    for (int i = 0; i < 8; i++) {
      float radius = 58f + 19f * ease(burst);
      int color = i % 2 == 0 ? 0xFFA78AD6 : 0xFFA4B6E2;
      stroke(color, .65f * (1f - burst), .6f);
      canvas.drawLine(80f + radius, 80f, 80f + radius + 3f * (1f - burst), 80f, paint);
      canvas.rotate(45f, 80f, 80f);
    }
    canvas.restore();
  }

  private void logoCoordinates(Canvas canvas) {
    // Fits the 844 × 936 logo box inside markWidth × markHeight without distortion, centres it,
    // then moves (220, 144) to the origin. For 64 × 72: scale ≈ .0758, size ≈ 64 × 71, offset (48,
    // 44.5).
    float scale = Math.min(markWidth / 844f, markHeight / 936f);
    canvas.translate((160f - 844f * scale) / 2f, (160f - 936f * scale) / 2f);
    canvas.scale(scale, scale);
    canvas.translate(-220f, -144f);
  }

  private void project(Canvas canvas, float cx, float cy, float x, float y, float z) {
    // save and restore return the camera to its initial state, so rotations never accumulate
    // across calls. The translations move the rotation pivot to (cx, cy).
    camera.save();
    camera.rotateX(x);
    camera.rotateY(y);
    camera.rotateZ(-z);
    camera.getMatrix(matrix);
    camera.restore();
    matrix.preTranslate(-cx, -cy);
    matrix.postTranslate(cx, cy);
    canvas.concat(matrix);
  }

  private void fill(int color, float alpha) {
    paint.setShader(null);
    paint.setStyle(Paint.Style.FILL);
    // setColor also replaces alpha, so alpha must be set after it; the shader is cleared so an
    // earlier gradient cannot tint plain fills.
    paint.setColor(color);
    paint.setAlpha((int) (255f * Math.max(0f, Math.min(1f, alpha))));
  }

  private void stroke(int color, float alpha, float width) {
    fill(color, alpha);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(width);
    paint.setStrokeCap(Paint.Cap.ROUND);
  }

  /**
   * Linear position of t within [from, to], clamped to 0..1.
   */
  private static float progress(float t, float from, float to) {
    return Math.max(0f, Math.min(1f, (t - from) / (to - from)));
  }

  private static float envelope(float t, float inFrom, float inTo, float outFrom, float outTo) {
    // An eased fade-in times an eased fade-out; for example it is 1 for any t between .25 and .85
    // with bounds (.18, .25, .85, .97).
    return ease(progress(t, inFrom, inTo)) * (1f - ease(progress(t, outFrom, outTo)));
  }

  /**
   * Piecewise-linear keyframe lookup: finds the first time not below t and interpolates from the
   * previous key. Past the last time it holds the final value; t = 0 gives values[0].
   */
  private static float sample(float t, float[] times, float[] values) {
    for (int i = 1; i < times.length; i++) {
      if (t <= times[i]) {
        float p = progress(t, times[i - 1], times[i]);
        return values[i - 1] + (values[i] - values[i - 1]) * p;
      }
    }
    return values[values.length - 1];
  }

  private static float ease(float t) {
    // Smoothstep 3t² − 2t³: maps 0, .5 and 1 to themselves with zero slope at both ends.
    return t * t * (3f - 2f * t);
  }

  private void animateIfVisible() {
    // Guards against a second animator, since attach and visibility callbacks can both call this.
    if (motion != null || !isShown()) return;
    if (!ValueAnimator.areAnimatorsEnabled()) {
      phase = .78f;
      invalidate();
      return;
    }
    motion = ValueAnimator.ofFloat(0f, 1f);
    motion.setDuration(CYCLE_MS);
    // Linear interpolation and infinite repeats make phase proportional to time, wrapping from 1
    // back to 0 each cycle.
    motion.setRepeatCount(ValueAnimator.INFINITE);
    motion.setInterpolator(new LinearInterpolator());
    motion.addUpdateListener(animation -> {
      phase = (float) animation.getAnimatedValue();
      invalidate();
    });
    motion.start();
  }

  private void stop() {
    if (motion != null) {
      motion.cancel();
      // Cleared so a later animateIfVisible can start a fresh animator.
      motion = null;
    }
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    animateIfVisible();
  }

  @Override protected void onDetachedFromWindow() {
    stop();
    super.onDetachedFromWindow();
  }

  @Override public void onVisibilityAggregated(boolean isVisible) {
    super.onVisibilityAggregated(isVisible);
    if (isVisible) animateIfVisible();
    else stop();
  }
}
