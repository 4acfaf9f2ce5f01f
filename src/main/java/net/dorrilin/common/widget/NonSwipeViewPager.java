/*
 * A ViewPager that ignores touch input unless swipeEnabled is true. The flag is off by default and
 * is read from the swipeEnabled XML attribute, or set at runtime with setSwipeEnabled.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.dorrilin.common.R;

public class NonSwipeViewPager extends ViewPager {

    private boolean swipeEnabled = false;

    /**
     * Built in code without attributes, the pager starts with swiping off.
     */
    public NonSwipeViewPager(Context context) {
        super(context);
    }

    public NonSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the attribute in a try block so the TypedArray is recycled even if reading fails.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NonSwipeViewPager, 0, 0);
        try {
            this.swipeEnabled = typedArray.getBoolean(R.styleable.NonSwipeViewPager_swipeEnabled, false);
        } finally {
            typedArray.recycle();
        }
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false lets touches reach child views instead of the pager taking them for a
        // drag.
        if (this.swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With swiping off, the pager consumes no touch events, so pages change only through code.
        if (this.swipeEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }
}
