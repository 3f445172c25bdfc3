package com.prinolor.live.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * 可双指缩放、放大后可拖动的图片控件，用于 GalleryViewPager 的图片页。
 * 未放大时 pagerCanScroll() 为真，由 ViewPager 翻页；放大后拖到左边缘（onLeftSide）
 * 或右边缘（onRightSide）时 ViewPager 才接管翻页。
 */
public class TouchImageView extends ImageView {

    /**
     * mSaveScale is relative to the fitted size; 1 means the whole image is fitted to the view.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    /**
     * 图片左边缘已贴住控件左边
     */
    public boolean onLeftSide = true;
    /**
     * 图片右边缘已贴住控件右边
     */
    public boolean onRightSide = true;

    private Matrix mMatrix = new Matrix();
    private float[] mValues = new float[9];
    private float mSaveScale = MIN_SCALE;
    private float mViewWidth;
    private float mViewHeight;
    private float mOrigWidth;
    private float mOrigHeight;

    private ScaleGestureDetector mScaleDetector;
    private PointF mLast = new PointF();
    private PointF mStart = new PointF();
    private int mTouchSlop;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(mMatrix);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * 未放大时可以直接翻页
     */
    public boolean pagerCanScroll() {
        // The exact comparison holds because fitImage and the clamp in onScale assign MIN_SCALE
        // itself. Any zoom above 1 stops paging.
        return mSaveScale == MIN_SCALE;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // fitImage needs the view size, so an image set before layout is fitted here.
        mViewWidth = w;
        mViewHeight = h;
        fitImage();
    }

    /**
     * 图片按比例缩放到完整显示并居中，缩放倍数复位
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // mMatrix is still null when the ImageView constructor sets an image from XML before this
        // class's fields are initialised. This check returns early in that case.
        if (mMatrix == null || drawable == null || mViewWidth == 0 || mViewHeight == 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        // Drawables without a size report -1 and are left unscaled.
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }
        // Fits the whole image. A 1080×1920 view and a 400×300 image give min(2.7, 6.4) = 2.7, so
        // the image is 1080×810 and is moved down (1920−810)/2 = 555.
        float scale = Math.min(mViewWidth / drawableWidth, mViewHeight / drawableHeight);
        mOrigWidth = scale * drawableWidth;
        mOrigHeight = scale * drawableHeight;
        mSaveScale = MIN_SCALE;
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((mViewWidth - mOrigWidth) / 2, (mViewHeight - mOrigHeight) / 2);
        setImageMatrix(mMatrix);
        updateSides();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first, so the pinch state is current before drag
        // handling.
        mScaleDetector.onTouchEvent(event);
        PointF curr = new PointF(event.getX(), event.getY());
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mLast.set(curr);
                mStart.set(curr);
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags only with one finger and no pinch in progress. mLast is updated either
                // way, so the next drag does not jump.
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    float dx = getDragTrans(curr.x - mLast.x, mViewWidth, mOrigWidth * mSaveScale);
                    float dy = getDragTrans(curr.y - mLast.y, mViewHeight,
                            mOrigHeight * mSaveScale);
                    mMatrix.postTranslate(dx, dy);
                    fixTrans();
                }
                mLast.set(curr);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Resets the drag start when one of two fingers lifts, so dragging with the
                // remaining finger does not jump.
                mLast.set(curr);
                break;
            case MotionEvent.ACTION_UP:
                // A movement under the touch slop counts as a tap, so the view's click listener
                // still fires.
                if (Math.abs(curr.x - mStart.x) < mTouchSlop
                        && Math.abs(curr.y - mStart.y) < mTouchSlop) {
                    performClick();
                }
                break;
        }
        // Applied after every event, then the edge flags used by the pager are recomputed.
        setImageMatrix(mMatrix);
        updateSides();
        // Always consumes the event so the rest of the gesture comes here.
        return true;
    }

    /**
     * 内容不比控件大时不拖动
     */
    private float getDragTrans(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }

    /**
     * 把图片限制在控件内：比控件小的方向居中，比控件大的方向不露出空白
     */
    private void fixTrans() {
        mMatrix.getValues(mValues);
        float transX = mValues[Matrix.MTRANS_X];
        float transY = mValues[Matrix.MTRANS_Y];
        float fixX = getFixTrans(transX, mViewWidth, mOrigWidth * mSaveScale);
        float fixY = getFixTrans(transY, mViewHeight, mOrigHeight * mSaveScale);
        if (fixX != 0 || fixY != 0) {
            mMatrix.postTranslate(fixX, fixY);
        }
    }

    private float getFixTrans(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            // Content that is not larger than the view is centred: the offset moves trans to (view
            // − content)/2.
            return (viewSize - contentSize) / 2 - trans;
        }
        // Larger content keeps trans within [view − content, 0]. For a 1080 view and 2160 content
        // that is −1080..0, so no blank edge shows.
        float minTrans = viewSize - contentSize;
        if (trans < minTrans) {
            return minTrans - trans;
        }
        if (trans > 0) {
            return -trans;
        }
        return 0;
    }

    private void updateSides() {
        mMatrix.getValues(mValues);
        float transX = mValues[Matrix.MTRANS_X];
        float contentWidth = mOrigWidth * mSaveScale;
        // A 1px tolerance absorbs float rounding after fixTrans.
        onLeftSide = transX >= -1;
        onRightSide = transX + contentWidth <= mViewWidth + 1;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            // The old scale is kept so the factor actually applied can be recomputed when clamped.
            // At 2.5 with a factor of 1.5, the scale is capped at 3.0 and the factor becomes 1.2.
            float origScale = mSaveScale;
            mSaveScale *= factor;
            if (mSaveScale > MAX_SCALE) {
                mSaveScale = MAX_SCALE;
                factor = MAX_SCALE / origScale;
            } else if (mSaveScale < MIN_SCALE) {
                mSaveScale = MIN_SCALE;
                factor = MIN_SCALE / origScale;
            }
            // Scales around the fingers' focus point; fixTrans then re-centres or clamps the
            // result.
            mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            fixTrans();
            return true;
        }
    }
}
