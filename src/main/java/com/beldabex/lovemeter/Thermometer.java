package com.beldabex.lovemeter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round dial on the main screen: a scale from getMindegrees() to getMaxdegrees() and a hand that
 * moves to the value given to setHandTarget.
 */
public class Thermometer extends View {

	static final int minDegrees = -20;
	static final int maxDegrees = 100;
	/** The scale runs clockwise over this arc, starting at the bottom left. */
	static final float startAngle = 135;
	static final float sweepAngle = 270;
	/** Time the hand takes to reach its target, well within the 3000 ms before the result. */
	static final int moveTime = 1000;

	/** Where the hand stands now, in degrees of the scale. */
	float handPosition = 0;
	private ValueAnimator handAnimator = null;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Thermometer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static int getMindegrees() {
		return minDegrees;
	}

	public static int getMaxdegrees() {
		return maxDegrees;
	}

	/** Moves the hand from where it stands to target and leaves it there. */
	public void setHandTarget(int target) {
		// Without the cancel, the old animator's listener would keep writing handPosition
		// alongside the new one.
		if (handAnimator != null)
			handAnimator.cancel();
		// Starting from handPosition rather than a fixed value lets a new target take over
		// smoothly from wherever the hand stands.
		handAnimator = ValueAnimator.ofFloat(handPosition, target);
		handAnimator.setDuration(moveTime);
		handAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				handPosition = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		handAnimator.start();
	}

	/** Canvas angle in radians of a value on the scale. */
	private double angleOf(float degrees) {
		// The scale spans 120 degrees over 270 of arc, 2.25 each: -20 maps to 135 (bottom left), 0
		// to 180 (left), 100 to 405, which is 45 (bottom right).
		return Math.toRadians(startAngle + sweepAngle * (degrees - minDegrees) / (maxDegrees - minDegrees));
	}

	/** Draws a line along the ray at angle a, between the fractions from and to of radius. */
	private void drawRay(Canvas canvas, float cx, float cy, float radius, double a, float from, float to) {
		float x = (float) Math.cos(a) * radius;
		float y = (float) Math.sin(a) * radius;
		canvas.drawLine(cx + x * from, cy + y * from, cx + x * to, cy + y * to, paint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The 5% margin keeps the border stroke, radius/40 wide, inside the view.
		float radius = Math.min(cx, cy) * 0.95f;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(radius / 40);
		paint.setColor(Color.rgb(200, 0, 60));
		canvas.drawCircle(cx, cy, radius, paint);

		// A tick every 5 degrees, longer with its number every 20.
		paint.setTextSize(radius / 8);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int d = minDegrees; d <= maxDegrees; d += 5) {
			double a = angleOf(d);
			float inner = d % 20 == 0 ? 0.8f : 0.88f;
			// Reset on every pass because drawing a number switches the paint to FILL.
			paint.setStyle(Paint.Style.STROKE);
			drawRay(canvas, cx, cy, radius, a, inner, 0.95f);
			if (d % 20 == 0) {
				paint.setStyle(Paint.Style.FILL);
				canvas.drawText(String.valueOf(d), cx + (float) Math.cos(a) * radius * 0.65f,
						cy + (float) Math.sin(a) * radius * 0.65f + radius / 24, paint);
			}
		}

		// The hand is drawn after the ticks so that it lies on top of them.
		paint.setStrokeWidth(radius / 20);
		paint.setColor(Color.BLACK);
		drawRay(canvas, cx, cy, radius, angleOf(handPosition), 0, 0.85f);
		paint.setStyle(Paint.Style.FILL);
		// The hub covers the hand's inner end at the centre.
		canvas.drawCircle(cx, cy, radius / 12, paint);
	}
}
