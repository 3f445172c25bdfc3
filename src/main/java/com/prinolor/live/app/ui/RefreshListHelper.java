package com.prinolor.live.app.ui;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.prinolor.live.app.R;

/**
 * 列表基类（BaseListActivity、BaseListFragment）共用的下拉刷新和滑到底部加载更多，
 * 使用布局 base_list 中的 base_swipe_refresh、base_list_view 和底部加载栏 base_list_footer。
 * 一次刷新或加载结束后调用 loadOver()。
 */
public class RefreshListHelper {

    public interface Callback {
        /**
         * 刷新数据（第一页）
         */
        void onRefresh();

        /**
         * 加载下一页
         */
        void onLoad();
    }

    private final SwipeRefreshLayout mSwipeRefreshLayout;
    private final ListView mListView;
    private final View mFooterContent;
    private final Callback mCallback;
    private boolean mIsLoadMoreOpen = true;
    private boolean mIsLoading;

    public RefreshListHelper(View root, LayoutInflater inflater, Callback callback) {
        mCallback = callback;
        mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.base_swipe_refresh);
        mListView = (ListView) root.findViewById(R.id.base_list_view);

        // Inflated with the list view as parent but not attached, so the footer gets list layout
        // params before being added below.
        View footer = inflater.inflate(R.layout.base_list_footer, mListView, false);
        mFooterContent = footer.findViewById(R.id.base_footer_content);
        // The footer is added once as a non-selectable item and stays in the list. Only its
        // content is shown or hidden, so the footer count seen in onScroll never changes.
        mListView.addFooterView(footer, null, false);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mCallback.onRefresh();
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
                // totalItemCount includes headers and the footer. Without subtracting them, an
                // empty list would trigger a load: 0 rows plus 1 footer gives a total of 1 but
                // dataCount 0.
                int dataCount = totalItemCount - mListView.getHeaderViewsCount()
                        - mListView.getFooterViewsCount();
                // onScroll fires repeatedly while the last item is visible. The mIsLoading guard
                // in startLoad keeps onLoad from being called again until loadOver().
                if (dataCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    startLoad();
                }
            }
        });
    }

    public ListView getListView() {
        return mListView;
    }

    private void startLoad() {
        // No page load while one is running, while load-more is off, or during a pull refresh.
        if (!mIsLoadMoreOpen || mIsLoading || mSwipeRefreshLayout.isRefreshing()) {
            return;
        }
        mIsLoading = true;
        mFooterContent.setVisibility(View.VISIBLE);
        mCallback.onLoad();
    }

    /**
     * 允许或禁止下拉刷新
     */
    public void setRefreshEnabled(boolean enabled) {
        mSwipeRefreshLayout.setEnabled(enabled);
    }

    /**
     * 显示刷新状态并刷新数据
     */
    public void startRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        mCallback.onRefresh();
    }

    /**
     * 允许或禁止滑到底部加载更多
     */
    public void setLoadMoreEnabled(boolean enabled) {
        mIsLoadMoreOpen = enabled;
    }

    /**
     * 刷新或加载更多结束
     */
    public void loadOver() {
        // Ends both a refresh and a page load, so one call after either callback is enough. If it
        // is never called, no further page loads start.
        mSwipeRefreshLayout.setRefreshing(false);
        mIsLoading = false;
        mFooterContent.setVisibility(View.GONE);
    }
}
