package com.prinolor.live.app.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import com.prinolor.live.app.R;
import com.prinolor.live.app.interfaces.WaitDialogInterface;

/**
 * 不带公共标题栏的界面基类：提供等待对话框和前台状态 mIsVisible。
 * 视频界面（直播、观看直播、回放）直接继承它，自己画标题栏、设置自己的布局；
 * BaseActivity 在它之上加公共标题栏。
 */
public abstract class BaseVideoActivity extends AppCompatActivity implements
        View.OnClickListener, WaitDialogInterface {

    /**
     * 界面是否在前台（onResume 与 onPause 之间）
     */
    protected boolean mIsVisible;

    private ProgressDialog mWaitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, which subclasses call after super.onCreate.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsVisible = false;
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the activity goes away so the dialog window does not outlive it.
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
        super.onDestroy();
    }

    /* 等待对话框，可在任意线程调用 */

    @Override
    public ProgressDialog showWaitDialog() {
        return showWaitDialog(R.string.base_loading);
    }

    @Override
    public ProgressDialog showWaitDialog(int resId) {
        return showWaitDialog(getString(resId));
    }

    @Override
    public ProgressDialog showWaitDialog(final String message) {
        // Off the main thread the call is reposted, and the dialog returned may be null or still
        // show the old message.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showWaitDialog(message);
                }
            });
            return mWaitDialog;
        }
        // A finishing activity can no longer show a new window.
        if (isFinishing()) {
            return mWaitDialog;
        }
        // One dialog is reused, so later calls only change its message.
        if (mWaitDialog == null) {
            mWaitDialog = new ProgressDialog(this);
            // Touches outside do not close it; the back key still can.
            mWaitDialog.setCanceledOnTouchOutside(false);
        }
        mWaitDialog.setMessage(message);
        mWaitDialog.show();
        return mWaitDialog;
    }

    @Override
    public void hideWaitDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideWaitDialog();
                }
            });
            return;
        }
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
    }
}
