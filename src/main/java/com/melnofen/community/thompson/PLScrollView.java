/*
 * A ScrollView that calls an optional bottom listener when the viewport's lower edge meets the
 * last child's bottom, and an optional top listener when the scroll offset is 0, checked on every
 * scroll change.
 */
package com.melnofen.community.thompson;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PLScrollView extends ScrollView {
    public PLScrollView(Context context) {
        super(context);
    }

    public PLScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    onBottomReachedListener bottom = null;
    onTopReachedListener top = null;
    boolean atBottom = false;
    boolean atTop = true;

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (bottom != null) {
            // The match must be exact: with a height of 800 and a child ending at 2000, only t of
            // 1200 fires the listener.
            int listBottom = getChildAt(getChildCount()-1).getBottom();
            int screenBottom = getHeight() + t;
            if (screenBottom == listBottom)
                bottom.onBottomReached();
        }

        if (top != null && t == 0)
            top.onTopReached();

        // The listeners run before the base class handles the change.
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setOnBottomReachedListener(onBottomReachedListener l){
        bottom = l;
    }
    public void setOnTopReachedListener(onTopReachedListener l) {
        top = l;
    }
    
    public interface onBottomReachedListener{
        void onBottomReached();
    }

    public interface onTopReachedListener {
        void onTopReached();
    }
}
