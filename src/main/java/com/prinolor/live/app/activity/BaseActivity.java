package com.prinolor.live.app.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinolor.live.app.R;
import com.prinolor.live.app.enums.EmptyType;
import com.prinolor.live.app.interfaces.BaseViewInterface;
import com.prinolor.live.app.ui.EmptyLayout;
import com.prinolor.live.app.ui.EmptyViewHelper;

/**
 * 界面基类：在 BaseVideoActivity（等待对话框、前台状态）之上加公共标题栏和空数据视图。
 * 子类提供布局 getLayoutId()，该布局放在标题栏下方，随后依次调用 initView() 和 initData()。
 */
public abstract class BaseActivity extends BaseVideoActivity implements BaseViewInterface {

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
    public View mSplitView;

    protected LayoutInflater mInflater;
    protected EmptyLayout mEmptyLayout;

    /**
     * This layout is inflated into base_content, below the title bar, before initView() runs.
     */
    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 标题栏由本类自己的布局提供（父类已去掉系统标题栏）
        super.onCreate(savedInstanceState);
        mInflater = getLayoutInflater();
        // setContentView must come before initActionBar and the findViewById call below, which
        // find nothing until it has run.
        setContentView(R.layout.base_activity);
        initActionBar();
        ViewGroup content = (ViewGroup) findViewById(R.id.base_content);
        // The subclass layout is attached before initView so subclasses can find their own views
        // there.
        mInflater.inflate(getLayoutId(), content, true);
        // initView runs before initData, so data setup can use the views it found.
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
        mSplitView = findViewById(R.id.view_actionbar_spilt);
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
        // The id must be in the current layout; a missing view fails here with a
        // NullPointerException.
        View view = findViewById(id);
        view.setOnClickListener(listener);
        return view;
    }

    /* 空数据视图 */

    public void setEmptyView(EmptyLayout emptyLayout) {
        // Must be called before the show and hide methods below, which use mEmptyLayout.
        mEmptyLayout = emptyLayout;
    }

    public void showNoDataView() {
        EmptyViewHelper.show(mEmptyLayout, EmptyType.NO_DATA);
    }

    public void showNoNetworkView() {
        EmptyViewHelper.show(mEmptyLayout, EmptyType.NETWORK_ERROR);
    }

    public void hideEmptyView() {
        EmptyViewHelper.hide(mEmptyLayout);
    }
}
