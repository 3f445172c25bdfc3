package com.prinolor.live.app.activity;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prinolor.live.app.R;
import com.prinolor.live.app.ui.EmptyLayout;

/**
 * 列表界面基类：下拉刷新（onRefresh）和滑到底部加载更多（onLoad）。
 * 一次刷新或加载结束后子类调用 loadOver()。
 */
public abstract class BaseListActivity extends BaseActivity {

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected ListView mListView;
    /**
     * 列表下方的区域，子类可放入输入栏等
     */
    protected LinearLayout mBottomView;
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    private View mFooterContent;
    private boolean mIsLoadMoreOpen = true;
    private boolean mIsLoading;

    @Override
    protected int getLayoutId() {
        return R.layout.base_list;
    }

    @Override
    public void initView() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.base_swipe_refresh);
        mListView = (ListView) findViewById(R.id.base_list_view);
        mBottomView = (LinearLayout) findViewById(R.id.base_bottom_view);
        setEmptyView((EmptyLayout) findViewById(R.id.empty_view));

        View footer = mInflater.inflate(R.layout.base_list_footer, mListView, false);
        mFooterContent = footer.findViewById(R.id.base_footer_content);
        mListView.addFooterView(footer, null, false);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                BaseListActivity.this.onRefresh();
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 是否加载更多由 onScroll 判断（滑到最后一项时）
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                int dataCount = totalItemCount - mListView.getHeaderViewsCount()
                        - mListView.getFooterViewsCount();
                if (dataCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    startLoad();
                }
            }
        });
    }

    /**
     * 刷新数据（第一页）
     */
    public abstract void onRefresh();

    /**
     * 加载下一页
     */
    public abstract void onLoad();

    private void startLoad() {
        if (!mIsLoadMoreOpen || mIsLoading || mSwipeRefreshLayout.isRefreshing()) {
            return;
        }
        mIsLoading = true;
        mFooterContent.setVisibility(View.VISIBLE);
        onLoad();
    }

    /**
     * 允许下拉刷新
     */
    public void openRefresh() {
        mSwipeRefreshLayout.setEnabled(true);
    }

    /**
     * 禁止下拉刷新
     */
    public void closeRefresh() {
        mSwipeRefreshLayout.setEnabled(false);
    }

    /**
     * 显示刷新状态并刷新数据
     */
    public void startRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    public void openLoadMore() {
        mIsLoadMoreOpen = true;
    }

    public void closeLoadMore() {
        mIsLoadMoreOpen = false;
    }

    /**
     * 刷新或加载更多结束
     */
    public void loadOver() {
        mSwipeRefreshLayout.setRefreshing(false);
        mIsLoading = false;
        mFooterContent.setVisibility(View.GONE);
    }

    public void addOnEmptyImgClickListener(View.OnClickListener listener) {
        mEmptyLayout.addOnClickListener(listener);
    }
}
