/*
 * Draws a pie slice, or with the default angles a full circle, as a filled shape plus a 2 px
 * outline, sized to fit the view's measured bounds. Attributes supply the radius, colors and
 * angles. onMeasure works out the view size, rewrites radius and sets the arc rectangle that
 * onDraw uses. The color setters redraw from any thread.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import net.dorrilin.common.R;

public class CircleView extends View {

	private RectF circleArc;
	private Paint circlePaint;
	private Paint circleStrokePaint;
	private int fillColor;
	private int strokeColor;
	private int radius;
	private int startAngle;
	private int endAngle;

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(attrs);
	}

	private void init(AttributeSet attrs) {
		// Missing attributes default to radius 0, black fill and stroke, and angles 0 to 360;
		// recycling in finally returns the TypedArray even if a read throws.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleView);

		try {
			radius = a.getInteger(R.styleable.CircleView_cvRadius, 0);
			fillColor = a.getColor(R.styleable.CircleView_cvFillColor, getContext().getResources().getColor(R.color.Black));
			strokeColor = a.getColor(R.styleable.CircleView_cvStrokeColor, getContext().getResources().getColor(R.color.Black));
			startAngle = a.getInteger(R.styleable.CircleView_cvAngleStart, 0);
			endAngle = a.getInteger(R.styleable.CircleView_cvAngleEnd, 360);
		} finally {
			a.recycle();
		}

		// Placeholder bounds; onMeasure replaces them before the first draw.
		circleArc = new RectF(0, 0, 50, 50);

		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStyle(Paint.Style.FILL);

		circleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circleStrokePaint.setStyle(Paint.Style.STROKE);
		// The 2 px stroke sits centred on the circle's edge, so 1 px falls outside it; onMeasure
		// keeps at least 1 px padding per side to leave room for it.
		circleStrokePaint.setStrokeWidth(2);
	}

	/**
	 * invalidate must be called on the UI thread, so other threads use postInvalidate, which
	 * queues the redraw.
	 */
	private void needsRedraw() {
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		circlePaint.setColor(fillColor);
		circleStrokePaint.setColor(strokeColor);
		
		// The sweep is the end minus the start, so with the default start of 0 the end value
		// of 360 draws a full circle.
		canvas.drawArc(circleArc, startAngle, endAngle - startAngle, true, circlePaint);
		canvas.drawArc(circleArc, startAngle, endAngle - startAngle, true, circleStrokePaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingLeft = Math.max(getPaddingLeft(), 1);
		int paddingTop = Math.max(getPaddingTop(), 1);
		int paddingRight = Math.max(getPaddingRight(), 1);
		int paddingBottom = Math.max(getPaddingBottom(), 1);

		// With radius 25 this gives 48; adding the 1 px paddings gives 50, which is twice the
		// radius.
		int desiredW = Math.max(radius * 2 - 2, 0);

		int measuredW;
		int measuredH;

		// If only the height is given, the width copies it so the view stays square; if the height
		// is unspecified it copies the width.
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			if (heightMode != MeasureSpec.UNSPECIFIED) {
				measuredW = heightSize;
			} else {
				measuredW = desiredW + paddingLeft + paddingRight;
			}
		} else {
			measuredW = widthSize;
		}

		if (heightMode == MeasureSpec.UNSPECIFIED) {
			measuredH = measuredW;
		} else {
			measuredH = heightSize;
		}

		int drawableW = measuredW - paddingLeft - paddingRight;
		int drawableH = measuredH - paddingTop - paddingBottom;
		int circleSize = Math.min(drawableW, drawableH);
		// This undoes desiredW: a circleSize of 48 gives back a radius of 25.
		radius = (circleSize + 2) / 2;
		
		setMeasuredDimension(measuredW, measuredH);
		
		// Centres the circle in the wider side: a 100x60 view with 1 px padding gives circleSize
		// 58 and startLeft 1 + 20 = 21.
		float startLeft = paddingLeft + (drawableW - circleSize) / 2.0f;
		float startTop = paddingTop + (drawableH - circleSize) / 2.0f;
		circleArc.set(startLeft, startTop, startLeft + circleSize, startTop + circleSize);
	}

	public void setColor(int color) {
		fillColor = color;
		strokeColor = color;

		needsRedraw();
	}
	
	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
		
		needsRedraw();
	}
	
	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
		
		needsRedraw();
	}

}
