package com.prinolor.live.app.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinolor.live.app.R;
import com.prinolor.live.app.enums.EmptyType;
import com.prinolor.live.app.interfaces.BaseViewInterface;
import com.prinolor.live.app.interfaces.WaitDialogInterface;
import com.prinolor.live.app.ui.EmptyLayout;

/**
 * 界面基类：公共标题栏、等待对话框和空数据视图。
 * 子类提供布局 getLayoutId()，该布局放在标题栏下方，随后依次调用 initView() 和 initData()。
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseViewInterface,
        WaitDialogInterface {

    /**
     * 标题栏
     */
    public View mActionBarView;
    public LinearLayout mLeftBtn;
    public ImageView mLeftImg;
    public TextView mLeftTxt;
    public TextView mMiddleTxt;
    public ImageView mMiddleImg;
    public LinearLayout mRightBtn;
    public ImageView mRightImg;
    public TextView mRightTxt;
    public View mSpiltView;

    protected LayoutInflater mInflater;
    /**
     * 界面是否在前台（onResume 与 onPause 之间）
     */
    protected boolean mIsVisible;
    protected EmptyLayout mEmptyLayout;

    private ProgressDialog mWaitDialog;

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 标题栏由本类自己的布局提供
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        mInflater = getLayoutInflater();
        setContentView(R.layout.base_activity);
        initActionBar();
        ViewGroup content = (ViewGroup) findViewById(R.id.base_content);
        mInflater.inflate(getLayoutId(), content, true);
        initView();
        initData();
    }

    private void initActionBar() {
        mActionBarView = findViewById(R.id.base_actionbar);
        mLeftBtn = (LinearLayout) findViewById(R.id.linear_actionbar_left);
        mLeftImg = (ImageView) findViewById(R.id.img_actionbar_left);
        mLeftTxt = (TextView) findViewById(R.id.txt_actionbar_left);
        mMiddleTxt = (TextView) findViewById(R.id.txt_actionbar_middle);
        mMiddleImg = (ImageView) findViewById(R.id.img_actionbar_middle);
        mRightBtn = (LinearLayout) findViewById(R.id.linear_actionbar_right);
        mRightImg = (ImageView) findViewById(R.id.img_actionbar_right);
        mRightTxt = (TextView) findViewById(R.id.txt_actionbar_right);
        mSpiltView = findViewById(R.id.view_actionbar_spilt);
    }

    public void showActionBar() {
        mActionBarView.setVisibility(View.VISIBLE);
    }

    public void hideActionBar() {
        mActionBarView.setVisibility(View.GONE);
    }

    /**
     * 查找控件并设置点击监听
     */
    protected View find(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        view.setOnClickListener(listener);
        return view;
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
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
        super.onDestroy();
    }

    /* 空数据视图 */

    public void setEmptyView(EmptyLayout emptyLayout) {
        mEmptyLayout = emptyLayout;
    }

    public void showNoDataView() {
        if (mEmptyLayout != null) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.setCurrentType(EmptyType.NO_DATA);
        }
    }

    public void showNoNetworkView() {
        if (mEmptyLayout != null) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.setCurrentType(EmptyType.NETWORK_ERROR);
        }
    }

    public void hintEmptyView() {
        if (mEmptyLayout != null) {
            mEmptyLayout.setVisibility(View.GONE);
        }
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
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showWaitDialog(message);
                }
            });
            return mWaitDialog;
        }
        if (isFinishing()) {
            return mWaitDialog;
        }
        if (mWaitDialog == null) {
            mWaitDialog = new ProgressDialog(this);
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
