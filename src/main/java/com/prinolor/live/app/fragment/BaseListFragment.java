package com.prinolor.live.app.fragment;

import android.view.View;
import android.widget.ListView;

import com.prinolor.live.app.R;
import com.prinolor.live.app.ui.EmptyLayout;
import com.prinolor.live.app.ui.RefreshListHelper;

/**
 * 列表 Fragment 基类：下拉刷新（onRefresh）和滑到底部加载更多（onLoad），由 RefreshListHelper 实现。
 * 一次刷新或加载结束后子类调用 loadOver()。
 */
public abstract class BaseListFragment extends BaseFragment implements RefreshListHelper.Callback {

    protected ListView mListView;

    private RefreshListHelper mListHelper;

    @Override
    protected int getLayoutId() {
        return R.layout.base_list;
    }

    @Override
    public void initView(View view) {
        // mInflater is set in onCreateView before initView runs, so it is available here.
        mListHelper = new RefreshListHelper(view, mInflater, this);
        mListView = mListHelper.getListView();
        // Must come before any call to addOnEmptyImgClickListener, which uses mEmptyLayout.
        setEmptyView((EmptyLayout) view.findViewById(R.id.empty_view));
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
     * Call after every load, success or failure, to end the refresh or load-more state.
     */
    public void loadOver() {
        mListHelper.loadOver();
    }

    public void addOnEmptyImgClickListener(View.OnClickListener listener) {
        mEmptyLayout.addOnClickListener(listener);
    }
}
