package com.prinolor.live.app.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.squareup.okhttp.Request;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.activity.WebViewActivity;
import com.prinolor.live.app.adapter.ReadArticleAdaptar;
import com.prinolor.live.app.bean.ArticleInfo;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.engine.ReadEngine;
import com.prinolor.live.app.interfaces.WcyCallback;

import java.io.IOException;
import java.util.List;

/**
 * Search results for articles, paged the same way as the recommend list: page 0 replaces, later
 * pages append with the stored refresh time.
 */
public class SearchArticleFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    private int currentPage;
    private int page;
    private int time;
    private String searchContent = "";
    private ReadEngine readEngine;
    private ReadArticleAdaptar adaptar;

    @Override
    public void initData() {
        adaptar = new ReadArticleAdaptar(getActivity());
        mListView.setAdapter(adaptar);
        mListView.setOnItemClickListener(this);
        // Refresh and load-more stay closed until the first search starts.
        mEmptyLayout.setOnClickListener(this);
        readEngine=new ReadEngine();
        currentPage = 0;
        page = 0;
        time = 0;
        closeRefresh();
        closeLoadMore();
    }

    public void doSearch(String content) {
        // Repeating the same query does nothing. The first search with empty content is also
        // ignored, because searchContent starts as "".
        if (!searchContent.equals(content)) {
            searchContent = content;
            hideEmptyView();
            startRefresh();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mEmptyLayout) {
            // Tapping retries only when the no-network view is the one showing, not for the
            // no-data view.
            if (mEmptyLayout.getNetworkView().getVisibility() == View.VISIBLE) {
                hideEmptyView();
                startRefresh();
            }
        }

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArticleInfo articleInfo= (ArticleInfo) adaptar.getItem(position);
        Intent intent=new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("article_info",articleInfo);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        page = 0;
        time = 0;
        getData();
    }

    @Override
    public void onLoad() {
        page = currentPage + 1;
        getData();
    }

    private void getData() {
        // The reply is read against the page and query it was asked for.
        final int page = this.page;
        final String content = searchContent;
        readEngine.getSearchArticleList(searchContent,page, time, new WcyCallback<ResponseInfo>() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Callbacks are posted to mHandler before touching views, so they run on the
                // handler's thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showError();
                    }
                });

            }

            @Override
            public void onResponse(final ResponseInfo response) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A reply to an earlier query is dropped.
                        if (!content.equals(searchContent)) {
                            return;
                        }
                        if (response.getCode() == BaseEngine.HTTP_RESULT_OK) {
                            // Only a successful response advances currentPage, so a failed
                            // load-more asks for the same page again.
                            currentPage = page;
                            @SuppressWarnings("unchecked")
                            List<ArticleInfo> newList = (List<ArticleInfo>) response.getObject();
                            if (page == 0) {
                                adaptar.updateData(newList);
                                // 更新时间
                                time = response.getRefreshTime();
                                // 如果数据为空
                                if (newList.size() <= 0) {
                                    // 显示无数据时候画面
                                    showNoDataView();
                                }
                            } else {
                                // 加载更多
                                if (newList.size() > 0) {
                                    adaptar.addData(newList);
                                }
                            }
                            // Here the load-more state is updated for every page, including page
                            // 0.
                            if (response.isLoadMore()) {
                                // 设置是否加载更多
                                openLoadMore();
                            } else {
                                // 关闭加载更多
                                closeLoadMore();
                            }
                            // 结束刷新或者加载更多
                            loadOver();

                        } else {
                            showError();
                        }
                    }
                });

            }
        });

    }

    // 显示错误信息
    private void showError() {
        loadOver();
        // A list that already has items keeps them and shows a toast. An empty list shows the
        // no-network view.
        if (adaptar.getCount() > 0) {
            AppContext.showToast(R.string.toast_network_error);
        } else {
            showNoNetworkView();
        }
    }
}
