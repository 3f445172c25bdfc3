package com.prinolor.live.app.activity;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prinolor.live.app.R;
import com.prinolor.live.app.ui.EmptyLayout;
import com.prinolor.live.app.ui.RefreshListHelper;

/**
 * 列表界面基类：下拉刷新（onRefresh）和滑到底部加载更多（onLoad），由 RefreshListHelper 实现。
 * 一次刷新或加载结束后子类调用 loadOver()。
 */
public abstract class BaseListActivity extends BaseActivity implements RefreshListHelper.Callback {

    protected ListView mListView;
    /**
     * 列表下方的区域，子类可放入输入栏等
     */
    protected LinearLayout mBottomView;
    /**
     * Bound to the main looper, so work posted here runs on the UI thread.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    private RefreshListHelper mListHelper;

    @Override
    protected int getLayoutId() {
        return R.layout.base_list;
    }

    @Override
    public void initView() {
        // base_list was already inflated into base_content by BaseActivity.onCreate; the helper
        // takes its list from there.
        mListHelper = new RefreshListHelper(findViewById(R.id.base_content), mInflater, this);
        mListView = mListHelper.getListView();
        mBottomView = (LinearLayout) findViewById(R.id.base_bottom_view);
        // Subclasses that override initView must call super, or the list and empty-view fields
        // stay null.
        setEmptyView((EmptyLayout) findViewById(R.id.empty_view));
    }

    public void openRefresh() {
        mListHelper.setRefreshEnabled(true);
    }

    public void closeRefresh() {
        mListHelper.setRefreshEnabled(false);
    }

    public void startRefresh() {
        mListHelper.startRefresh();
    }

    public void openLoadMore() {
        mListHelper.setLoadMoreEnabled(true);
    }

    public void closeLoadMore() {
        mListHelper.setLoadMoreEnabled(false);
    }

    /**
     * Call after every refresh or load-more, whether it succeeds or fails, so the helper ends its
     * loading state.
     */
    public void loadOver() {
        mListHelper.loadOver();
    }

    public void addOnEmptyImgClickListener(View.OnClickListener listener) {
        // Only valid after initView, which sets mEmptyLayout.
        mEmptyLayout.addOnClickListener(listener);
    }
}
