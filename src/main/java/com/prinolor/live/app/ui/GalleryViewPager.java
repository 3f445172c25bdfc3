package com.prinolor.live.app.ui;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pages only when mCurrentView.pagerCanScroll() is true, or when it is on its right side and the
 * finger moves left, or on its left side and the finger moves right.
 */
public class GalleryViewPager extends ViewPager {
    PointF last;
    public TouchImageView mCurrentView = null;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For MOVE and UP returns the x and y offset from the last DOWN, e.g. down at (100,50) and
     * move to (60,52) gives {-40, 2}; other actions return null.
     */
    private float[] handleMotionEvent(MotionEvent ev) {
        float[] ret = null;
        int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                last = new PointF(ev.getX(0), ev.getY(0));
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                PointF curr = new PointF(ev.getX(0), ev.getY(0));
                ret = new float[]{curr.x - last.x, curr.y - last.y};
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ACTION_UP always reaches the pager here so a drag can settle even when the checks below
        // block it; it may be passed again below.
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
            super.onTouchEvent(ev);
        float[] difference = handleMotionEvent(ev);
        boolean ret = false;
        // mCurrentView must be set before any touch arrives.
        if (mCurrentView.pagerCanScroll()) {
            ret = super.onTouchEvent(ev);
        } else if (difference != null && mCurrentView.onRightSide && difference[0] < 0) {
            ret = super.onTouchEvent(ev);
        } else if (difference != null && mCurrentView.onLeftSide && difference[0] > 0) {
            ret = super.onTouchEvent(ev);
        } else if (difference == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
            ret = super.onTouchEvent(ev);
        }
        return ret;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Same rules as onTouchEvent, applied to interception.
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
            super.onInterceptTouchEvent(ev);
        float[] difference = handleMotionEvent(ev);
        boolean ret = false;
        if (mCurrentView.pagerCanScroll()) {
            ret = super.onInterceptTouchEvent(ev);
        } else if (difference != null && mCurrentView.onRightSide && difference[0] < 0) {
            ret = super.onInterceptTouchEvent(ev);
        } else if (difference != null && mCurrentView.onLeftSide && difference[0] > 0) {
            ret = super.onInterceptTouchEvent(ev);
        } else if (difference == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
            ret = super.onInterceptTouchEvent(ev);
        }
        return ret;
    }
}
