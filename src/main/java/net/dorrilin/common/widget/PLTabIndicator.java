/*
 * Shows a horizontally scrolling strip of text tabs tied to a ViewPager. setViewPager makes this
 * view the pager's page-change listener and calls notifyDataSetChanged, which builds one tab per
 * adapter page from its title and optional icon, with a divider between neighbouring tabs.
 * Selection runs both ways: a tab click moves the pager, and the pager's onPageSelected calls
 * setCurrentItem, which marks the chosen tab and posts a smooth scroll that centres it. Page
 * events are passed on to a listener set apart from the pager. Measuring caps tab widths and runs
 * twice, with the mMeasureDividers flag telling the inner divider class which pass is running;
 * setCurrentItem and notifyDataSetChanged need a bound pager.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

public class PLTabIndicator extends HorizontalScrollView implements
        ViewPager.OnPageChangeListener {
    private static final CharSequence EMPTY_TITLE = "";

    public interface PLIconPagerAdapter {
        int getIconResId(int index);
    }

    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    /**
     * The old index is read before moving the pager, so a click on the tab that is already current
     * counts as a reselect; the pager jumps without animation to the tab's page index.
     */
    private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PLTabView tabView = (PLTabView) v;
            final int oldSelected = mViewPager.getCurrentItem();
            final int newSelected = tabView.mTabIndex;
            mViewPager.setCurrentItem(newSelected, false);
            if (oldSelected == newSelected && mTabReselectedListener != null) {
                mTabReselectedListener.onTabReselected(newSelected);
            }
        }
    };

    /**
     * Pending centring scroll; it is kept so a newer selection or a detach can cancel it and a
     * reattach can post it again, and it clears itself once it has run.
     */
    private Runnable mTabSelector;
    /**
     * Read once in the constructor; each PLTabView reads it in its own constructor, so it must be
     * set before any tab is built.
     */
    private TabItemStyle mTabItemStyle;
    private final LinearLayout mTabLayout;

    private List<PLTabView> mTabs = new ArrayList<>();
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private OnTabReselectedListener mTabReselectedListener;
    /**
     * Set in onMeasure and read by PLTabView.onMeasure; -1 means tabs are not capped.
     */
    private int mMaxTabWidth;
    private int mSelectedTabIndex;
    /**
     * False on the first measure pass so dividers take zero height and cannot raise the strip's
     * height; true on the second pass so they fill it.
     */
    private boolean mMeasureDividers;

    private static class TabItemStyle {
        public ColorStateList textColor;
        public boolean boldWhenSelected;
        public boolean changeTextColor;
        public boolean changeBackground;
    }

    public PLTabIndicator(Context context) {
        this(context, null);
    }

    public PLTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        setHorizontalScrollBarEnabled(false);

        // Unset attributes fall back to: bold and text-colour changes off, background change on,
        // and the colour resources below.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PLTabIndicator, 0, 0);
        try {
            mTabItemStyle = new TabItemStyle();
            mTabItemStyle.boldWhenSelected = a.getBoolean(R.styleable.PLTabIndicator_boldWhenSelected, false);
            mTabItemStyle.changeTextColor = a.getBoolean(R.styleable.PLTabIndicator_changeTextColor, false);
            mTabItemStyle.changeBackground = a.getBoolean(R.styleable.PLTabIndicator_changeBackground, true);

            final int noSelectedColor = a.getColor(R.styleable.PLTabIndicator_unselectedTextColor,
                    getColor(R.color.LightDarkerGrey));
            final int selectedColor = a.getColor(R.styleable.PLTabIndicator_selectedTextColor,
                    getColor(R.color.district_primary_color));
            final int pressedTextColor = a.getColor(R.styleable.PLTabIndicator_pressedTextColor,
                    getColor(R.color.Black));
            // The first matching state wins, so a tab that is both selected and pressed shows the
            // selected colour; the empty state set is the fallback for every other tab.
            mTabItemStyle.textColor = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_selected},
                            new int[]{android.R.attr.state_pressed},
                            new int[]{}
                    },
                    new int[]{
                            selectedColor,
                            pressedTextColor,
                            noSelectedColor,
                    });
        } finally {
            a.recycle();
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // Inflated without a parent, then added with wrap-content width and match-parent height so
        // tabs fill the strip vertically.
        mTabLayout = (LinearLayout) layoutInflater.inflate(
                R.layout.pl_tab_indicator, null);
        addView(mTabLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * mTabIndex is the page index, while mPosition is the child index in the layout, which counts
     * dividers too, so after a rebuild tab i sits at position 2*i (tab 2 is child 4). Width 0 with
     * weight 1 lets tabs share spare width equally when the viewport is filled.
     */
    private void addTab(int index, CharSequence text, int iconResId, boolean includeDivider) {
        PLTabView tabView = new PLTabView(getContext());
        tabView.mTabIndex = index;
        tabView.mPosition = mTabLayout.getChildCount();
        tabView.setFocusable(true);
        tabView.setOnClickListener(mTabClickListener);
        tabView.setText(text);
        if (iconResId != 0) {
            tabView.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
        }

        mTabLayout.addView(tabView, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        mTabs.add(tabView);

        if (includeDivider) {
            PLDivider divider = new PLDivider(getContext());
            mTabLayout.addView(divider, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * The scroll is posted rather than run now so tab positions come from a finished layout.
     * Example: tab left 300, tab width 100, strip width 500 gives 300 - (500 - 100) / 2 = 100.
     */
    private void animateToTab(final int position) {
        final PLTabView tabView = mTabs.get(position);

        if (mTabSelector != null) {
            removeCallbacks(mTabSelector);
        }

        mTabSelector = new Runnable() {
            public void run() {
                final int scrollPos = tabView.getLeft()
                        - (getWidth() - tabView.getWidth()) / 2;
                smoothScrollTo(scrollPos, 0);
                mTabSelector = null;
            }
        };
        post(mTabSelector);
    }

    private int getColor(int colorId) {
        return getContext().getResources().getColor(colorId);
    }

    /**
     * Tabs are rebuilt from scratch. A null title becomes an empty one, icons are used only when
     * the adapter implements PLIconPagerAdapter, and a divider follows every tab but the last. A
     * selected index past the end is clamped to the last page; with no pages it becomes -1 and no
     * tab is marked selected.
     */
    public void notifyDataSetChanged() {
        mTabs.clear();
        mTabLayout.removeAllViews();

        final PagerAdapter adapter = mViewPager.getAdapter();
        final PLIconPagerAdapter iconAdapter = (adapter instanceof PLIconPagerAdapter)
                ? (PLIconPagerAdapter) adapter : null;
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            if (title == null) {
                title = EMPTY_TITLE;
            }

            int iconResId = 0;
            if (iconAdapter != null) {
                iconResId = iconAdapter.getIconResId(i);
            }

            addTab(i, title, iconResId, i < count - 1);
        }

        if (mSelectedTabIndex >= count) {
            mSelectedTabIndex = count - 1;
        }
        setCurrentItem(mSelectedTabIndex);
        requestLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mTabSelector != null) {
            post(mTabSelector);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mTabSelector != null) {
            removeCallbacks(mTabSelector);
        }
    }

    /**
     * An exact width turns on fill-viewport so weighted tabs stretch across the whole strip. With
     * more than one tab and a bounded width, tabs are capped at 40% of the width when there are
     * more than two (1000px gives 400) or half when there are two (500); otherwise there is no
     * cap.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final boolean lockedExpanded = widthMode == MeasureSpec.EXACTLY;
        setFillViewport(lockedExpanded);

        final int count = mTabs.size();
        if (count > 1 && (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
            if (count > 2) {
                mMaxTabWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.4f);
            } else {
                mMaxTabWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
            }
        } else {
            mMaxTabWidth = -1;
        }

        // The first pass finds the natural height with zero-height dividers; the height is then
        // fixed and the strip measured again so dividers span it.
        mMeasureDividers = false;

        final int oldWidth = getMeasuredWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int newWidth = getMeasuredWidth();

        final int measuredHeight = getMeasuredHeight();
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
        mMeasureDividers = true;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // When an exactly sized strip changes width, the selected tab is centred again for the new
        // width.
        if (lockedExpanded && oldWidth != newWidth) {
            setCurrentItem(mSelectedTabIndex);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Tabs are updated before the outside listener hears of the change.
        setCurrentItem(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    /**
     * Also moves the pager without animation. An index with no matching tab deselects every tab
     * and schedules no scroll; only the selected tab triggers animateToTab.
     */
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mSelectedTabIndex = item;
        mViewPager.setCurrentItem(item, false);

        final int tabCount = mTabs.size();
        for (int i = 0; i < tabCount; i++) {
            final PLTabView child = mTabs.get(i);
            final boolean isSelected = i == item;
            child.setSelected(isSelected);
            if (isSelected) {
                animateToTab(item);
            }
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        mTabReselectedListener = listener;
    }

    /**
     * Binding rebuilds the tabs first, so the initial position is applied to the new tabs.
     */
    public void setViewPager(ViewPager viewPager, int initialPosition) {
        setViewPager(viewPager);
        setCurrentItem(initialPosition);
    }

    /**
     * Binding the same pager again does nothing and skips the rebuild. The pager's single
     * page-change listener is replaced by this view, and the previous pager's is cleared. A pager
     * with no adapter throws before any field changes.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            // clean up previous value
            mViewPager.setOnPageChangeListener(null);
        }
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException(
                    "ViewPager does not have an adapter instance.");
        }
        mViewPager = viewPager;
        viewPager.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /**
     * Non-static, so it reads the enclosing indicator's style and width cap and can only be built
     * through an indicator.
     */
    public class PLTabView extends TextView {
        private int mTabIndex;
        private int mPosition;

        public PLTabView(Context context) {
            this(context, null);
        }

        public PLTabView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setGravity(Gravity.CENTER);
            // Two dips on the sides and bottom, four on top.
            final int padding = PLUtil.dipsToPixels(context, 2.0f);
            setPadding(padding, padding * 2, padding, padding);

            // Either the theme's action-bar item background, which gives pressed feedback, or a
            // transparent background.
            if (mTabItemStyle.changeBackground) {
                Drawable drawable = PLUtil.getContextDrawableFromAttr(context,
                        android.R.attr.actionBarItemBackground);
                // setBackground exists only from API 16; older releases use the older setter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    setBackground(drawable);
                } else {
                    setBackgroundDrawable(drawable);
                }
            } else {
                setBackgroundColor(getColor(android.R.color.transparent));
            }

            if (mTabItemStyle.changeTextColor) {
                setTextColor(mTabItemStyle.textColor);
            }
        }

        /**
         * Measures normally first, and only when the result is wider than the cap measures again
         * at exactly the cap width.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            if (mMaxTabWidth > 0 && getMeasuredWidth() > mMaxTabWidth) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(mMaxTabWidth,
                        MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        }

        /**
         * Runs on every selection change from setCurrentItem, so bolding follows the selected tab.
         */
        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            if (mTabItemStyle.boldWhenSelected) {
                setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            }
        }
    }

    /**
     * A one-pixel-wide line drawn between tabs.
     */
    public class PLDivider extends View {
        public PLDivider(Context context) {
            this(context, null);
        }

        public PLDivider(Context context, AttributeSet attrs) {
            super(context, attrs);
            setBackgroundColor(context.getResources().getColor(
                    R.color.LightGrey));
        }

        /**
         * Height is zero on the first pass of the strip's measure and the full given height on the
         * second; width is always one pixel.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (mMeasureDividers) {
                int height = MeasureSpec.getSize(heightMeasureSpec);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height,
                        MeasureSpec.EXACTLY);
            } else {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(0,
                        MeasureSpec.EXACTLY);
            }

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
