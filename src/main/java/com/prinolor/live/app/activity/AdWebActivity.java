package com.prinolor.live.app.activity;

import android.view.View;

import com.prinolor.live.app.R;
import com.prinolor.live.app.ui.WcyWebView;

/**
 * 广告页：在应用内网页中打开广告链接（extra url）。
 */
public class AdWebActivity extends BaseActivity {

    private WcyWebView webView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ad_web;
    }

    @Override
    public void initView() {
        mLeftImg.setImageResource(R.mipmap.img_back_red);
        mMiddleTxt.setText(getString(R.string.title_ad));
        mLeftBtn.setOnClickListener(this);
        webView = (WcyWebView) findViewById(R.id.webview);
    }

    @Override
    public void initData() {
        webView.loadUrl(getIntent().getStringExtra("url"));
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
    protected void onResume() {
        // Forwards the lifecycle so the page pauses and resumes with the screen.
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onDestroy() {
        // Loading about:blank after stopLoading ends the ad page's scripts and media once the
        // screen is closed.
        super.onDestroy();
        webView.stopLoading();
        webView.loadUrl("about:blank");
    }
}
