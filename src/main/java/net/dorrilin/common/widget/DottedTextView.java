/*
 * Draws a filled circle over the normal text when showDot is on, placed by fractions of the view's
 * size. Styled attributes set the visibility, radius, color and fractional center once at
 * construction. onLayout turns the fractions into pixel coordinates, and onDraw paints the dot
 * after the text so it sits on top.
 */
package net.dorrilin.common.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import net.dorrilin.common.R;

/**
 * A TextView which draws a floating dot over top.
 */
public class DottedTextView extends TextView {
    private static final int DEFAULT_COLOR = Color.argb(136, 68, 68, 68);
    private static final int DEFAULT_RADIUS_DP = 4;
    /**
     * These are fractions of the view's width and height, not pixels: the defaults center the dot
     * horizontally and put it 80 percent of the way down.
     */
    private static final float DEFAULT_X = 0.5f;
    private static final float DEFAULT_Y = 0.8f;

    private boolean showDot = false;
    private float centerX;
    private float centerY;
    private float dotCenterX;
    private float dotCenterY;
    private int dotColor;
    private float dotRadius;
    private Paint paint;

    public DottedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DottedTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);
    }

    public DottedTextView(Context context) {
        this(context, null);
    }

    public DottedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.DottedTextView, defStyleAttr, defStyleRes);
        try {
            // The 4dp default radius is converted with the display density, so at density 2.0 it
            // becomes 8 pixels.
            final float defRadiusPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    DEFAULT_RADIUS_DP, getContext().getResources().getDisplayMetrics());

            showDot = a.getBoolean(R.styleable.DottedTextView_showDot, false);
            dotRadius = a.getDimension(R.styleable.DottedTextView_dotRadius, defRadiusPx);
            dotColor = a.getColor(R.styleable.DottedTextView_dotColor, DEFAULT_COLOR);
            dotCenterY = a.getFloat(R.styleable.DottedTextView_dotCenterY, DEFAULT_Y);
            dotCenterX = a.getFloat(R.styleable.DottedTextView_dotCenterX, DEFAULT_X);
        } finally {
            a.recycle();
        }

        // The paint is built after recycle from the color already read, and setDotColor updates
        // this same Paint later.
        paint = new Paint();
        paint.setColor(dotColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (showDot) {
            canvas.drawCircle(centerX, centerY, dotRadius, paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Converts the fractions to pixels from the new bounds. Example: a 200x50 view with the
        // defaults gives a center of (100, 40).
        centerX = (right - left) * dotCenterX;
        centerY = (bottom - top) * dotCenterY;
    }

    public void setDotColor(int dotColor) {
        this.dotColor = dotColor;
        paint.setColor(dotColor);
    }

    public void setShowDot(boolean showDot) {
        // invalidate makes onDraw run again, so the dot appears or disappears.
        this.showDot = showDot;
        invalidate();
        requestLayout();
    }

    public boolean showingDot() {
        return showDot;
    }
}
