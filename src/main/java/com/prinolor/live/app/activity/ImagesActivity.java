package com.prinolor.live.app.activity;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.ui.GalleryViewPager;
import com.prinolor.live.app.ui.TouchImageView;

/**
 * 图片浏览：extra images（String[]）逐页显示在 GalleryViewPager 中，可缩放，标题显示"n/总数"。
 */
public class ImagesActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private GalleryViewPager mViewPager;
    private String[] mImages;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_images;
    }

    @Override
    public void initView() {
        mLeftImg.setImageResource(R.mipmap.img_back_red);
        mLeftBtn.setOnClickListener(this);
        mViewPager = (GalleryViewPager) findViewById(R.id.vp_images);
    }

    @Override
    public void initData() {
        // The "images" extra must be present. getCount and showIndex read its length without a
        // null check.
        mImages = getIntent().getStringArrayExtra("images");
        mViewPager.setAdapter(new ImagesAdapter());
        mViewPager.addOnPageChangeListener(this);
        // ViewPager does not call onPageSelected for the first page, so its index is shown by
        // hand.
        showIndex(0);
    }

    private void showIndex(int position) {
        // Example: position 2 of 5 images passes 3 and 5.
        mMiddleTxt.setText(getString(R.string.images_index, position + 1, mImages.length));
    }

    /**
     * 通过 Fresco 取图，结果位图复制一份交给页面（Fresco 的位图只在回调中有效）
     */
    private void loadImage(final TouchImageView imageView, String url) {
        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline()
                .fetchDecodedImage(ImageRequest.fromUri(url), this);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                if (bitmap != null) {
                    // The copy costs 4 bytes per pixel; for example, 1080 x 1920 takes 8294400
                    // bytes.
                    imageView.setImageBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, false));
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // Shown once for each page whose image fails.
                AppContext.showToast(R.string.images_load_failed);
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_actionbar_left:
                finish();
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // 只在选中页变化时更新页码
    }

    @Override
    public void onPageSelected(int position) {
        showIndex(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 只在选中页变化时更新页码
    }

    private class ImagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TouchImageView imageView = new TouchImageView(ImagesActivity.this);
            // The pager creates neighbouring pages ahead of time, so their images start loading
            // before they are shown.
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            loadImage(imageView, mImages[position]);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * GalleryViewPager 每次触摸都读当前页的缩放状态
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Called again on every page change, so mCurrentView follows the selected page.
            super.setPrimaryItem(container, position, object);
            ((GalleryViewPager) container).mCurrentView = (TouchImageView) object;
        }
    }
}
