/*
 * Draws three dots side by side that rise and brighten in turn over a 1350 ms cycle. The view
 * redraws itself every frame while it is shown and animations are enabled; with animations off,
 * the dots are drawn still and faint.
 */
package com.soldatix.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public final class RelayDotsView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public RelayDotsView(Context context, AttributeSet attributes) {
    super(context, attributes);
    paint.setColor(context.getColor(R.color.connection_accent));
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    boolean animated = ValueAnimator.areAnimatorsEnabled();
    float unit = Math.min(getWidth(), getHeight());
    float radius = unit * .105f;
    // Position in the cycle from 0 to 1; the three dots peak at .2, .35 and .5.
    double progress = (SystemClock.uptimeMillis() % 1350) / 1350.0;

    for (int index = 0; index < 3; index++) {
      double distance = Math.abs(progress - (.2 + index * .15));
      float pulse = animated ? (float) Math.max(0, 1 - distance / .15) : 0;
      // Smoothstep easing. At progress .425 the middle dot is .075 from its peak, so pulse is .5,
      // alpha is 197, and the dot rises by .1 of the view's smaller side.
      pulse = pulse * pulse * (3 - 2 * pulse);
      paint.setAlpha((int) ((pulse * .45 + .55) * 255));
      canvas.drawCircle(getWidth() / 2f + (index - 1) * unit * .34f,
        getHeight() / 2f - pulse * unit * .2f,
        radius, paint);
    }

    if (animated && isShown() && getWindowVisibility() == VISIBLE) {
      postInvalidateOnAnimation();
    }
  }

  @Override
  public void onVisibilityAggregated(boolean visible) {
    super.onVisibilityAggregated(visible);
    // Restarts the frame loop, which stops itself while the view is hidden.
    if (visible) invalidate();
  }
}
