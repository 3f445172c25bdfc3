package com.prinolor.live.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinolor.live.app.R;

/**
 * 应用内网页控件：开启 JavaScript，链接在本控件内打开；
 * setIsShowDialog(true)（默认）时页面加载期间显示等待对话框。
 */
public class WcyWebView extends WebView {

    private boolean mIsShowDialog = true;
    private ProgressDialog mDialog;

    public WcyWebView(Context context) {
        super(context);
        init();
    }

    public WcyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps link navigation inside this view.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showDialog();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideDialog();
            }
        });
    }

    /**
     * 页面加载时是否显示等待对话框
     */
    public void setIsShowDialog(boolean isShowDialog) {
        mIsShowDialog = isShowDialog;
        // Switching it off also closes a dialog that is already showing.
        if (!isShowDialog) {
            hideDialog();
        }
    }

    private void showDialog() {
        if (!mIsShowDialog) {
            return;
        }
        Context context = getContext();
        // Skipped while the activity is finishing, since its window may already be going away.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        // One dialog is created lazily and reused for every page load.
        if (mDialog == null) {
            mDialog = new ProgressDialog(context);
            mDialog.setMessage(context.getString(R.string.base_loading));
            mDialog.setCanceledOnTouchOutside(false);
        }
        mDialog.show();
    }

    private void hideDialog() {
        // Does nothing when no dialog was created or it is not showing.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismissed before detaching so the dialog does not outlive the view's window.
        hideDialog();
        super.onDetachedFromWindow();
    }
}
