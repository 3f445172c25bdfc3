package com.prinolor.live.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * ViewPager 上方的标签栏：每个标签平分宽度，点击切换页面，
 * 当前标签下方画一条随页面滑动的滑块（宽度由 setSlidingWidth 设置）。
 */
public class TabPageIndicator extends LinearLayout {

    private static final int SLIDING_COLOR = 0xFFE53935;

    private ViewPager mViewPager;
    private Paint mSlidingPaint;
    private int mSlidingWidth;
    private int mSlidingHeight;
    private int mCurrentPosition;
    private float mPositionOffset;

    public TabPageIndicator(Context context) {
        super(context);
        init();
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        mSlidingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSlidingPaint.setColor(SLIDING_COLOR);
        // Two dp rounded to the nearest pixel: 6px at density 3.0, 3px at density 1.5.
        mSlidingHeight = (int) (2 * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 添加一个标签，按添加顺序对应 ViewPager 的页面
     */
    public void addTab(View tab) {
        // The index this tab will get, captured before addView. Tabs must be added in page order
        // for clicks to open the matching page.
        final int position = getChildCount();
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(position);
                }
            }
        });
        // Width 0 with weight 1 gives every tab an equal share of the bar.
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        // Marks the new tab as selected if its index equals the current page.
        updateSelected();
    }

    /**
     * 滑块宽度（像素）
     */
    public void setSlidingWidth(int width) {
        mSlidingWidth = width;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                // position is the page on the left of the swipe and positionOffset is its fraction
                // toward the next page, so the slider is drawn between those two tabs.
                mCurrentPosition = position;
                mPositionOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPosition = position;
                mPositionOffset = 0;
                updateSelected();
                invalidate();
            }
        });
        // Starts from the pager's current page so the slider sits under the right tab before any
        // scroll.
        mCurrentPosition = viewPager.getCurrentItem();
        mPositionOffset = 0;
        updateSelected();
        invalidate();
    }

    private void updateSelected() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == mCurrentPosition);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (getChildCount() == 0) {
            return;
        }
        // When the pager has more pages than there are tabs, getChildAt returns null and no slider
        // is drawn.
        View tab = getChildAt(mCurrentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        // Moves both edges toward the next tab. Tabs at 0–100 and 100–200 with offset 0.25 give
        // 25–125, centre 75.
        View next = getChildAt(mCurrentPosition + 1);
        if (mPositionOffset > 0 && next != null) {
            left += (next.getLeft() - left) * mPositionOffset;
            right += (next.getRight() - right) * mPositionOffset;
        }
        float center = (left + right) / 2;
        // The default width of 0 makes the slider as wide as the tab under it.
        float width = mSlidingWidth > 0 ? mSlidingWidth : right - left;
        // Drawn along the bottom edge after the children, so it lies on top of them.
        canvas.drawRect(center - width / 2, getHeight() - mSlidingHeight, center + width / 2,
                getHeight(), mSlidingPaint);
    }
}
