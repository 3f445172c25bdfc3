package com.prinolor.live.app.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.okhttp.Request;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.activity.ImgTxtLiveActivity;
import com.prinolor.live.app.activity.SearchActivity;
import com.prinolor.live.app.bean.VideoInfo;
import com.prinolor.live.app.bean.req.ReqSearchInfo;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.prinolor.live.app.utils.StringUtils;
import com.prinolor.live.app.utils.ViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Search results for image-text lives. Paging is driven by ReqSearchInfo with a fixed page size of
 * 20.
 */
public class SearchTxtLiveFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    private int page;
    private ReqSearchInfo reqSearchInfo;
    private SearchTxtLiveAdapter searchTxtLiveAdapter;
    private List<VideoInfo> videoInfos;

    @Override
    public void initData() {
        videoInfos = new ArrayList<>();
        reqSearchInfo = new ReqSearchInfo();
        reqSearchInfo.setCurrentPage(0);
        reqSearchInfo.setLastTime(0);
        // The page size also decides load-more: a full page of 20 means more may follow.
        reqSearchInfo.setSize(20);
        page = 0;
        searchTxtLiveAdapter = new SearchTxtLiveAdapter();
        mListView.setAdapter(searchTxtLiveAdapter);
        mListView.setOnItemClickListener(this);
        mEmptyLayout.setOnClickListener(this);
        closeRefresh();
        closeLoadMore();
    }

    public void doSearch(String content) {
        // Empty queries and repeats of the current query are ignored.
        if (!StringUtils.isEmpty(content) && !content.equals(reqSearchInfo.getQuery())) {
            reqSearchInfo.setQuery(content);
            hideEmptyView();
            startRefresh();
        }
    }

    private void getData() {
        // The reply is read against the page and query it was asked for.
        final int currentPage = reqSearchInfo.getCurrentPage();
        final String query = reqSearchInfo.getQuery();
        ((SearchActivity) getActivity()).searchEngine.searchTexts(reqSearchInfo, new WcyCallback<List<VideoInfo>>() {
            @Override
            public void onFailure(Request request, IOException e) {
                showError();
            }

            @Override
            public void onResponse(List<VideoInfo> response) {
                // A null response is treated as a failure, while an empty list means no results.
                // A reply to an earlier query is dropped.
                if (!query.equals(reqSearchInfo.getQuery())) {
                    return;
                }
                if (response == null) {
                    showError();
                } else {
                    // The page is read back from the request, so onLoad continues from the last
                    // page that succeeded.
                    page = currentPage;
                    if (currentPage == 0) {
                        videoInfos.clear();
                        videoInfos.addAll(response);
                        if (response.size() == 0) {
                            showNoDataView();
                        }
                    } else {
                        videoInfos.addAll(response);
                    }
                    // A short page, for example 7 of 20, closes load-more. An exact 20 opens it,
                    // even if the next page turns out to be empty.
                    if (response.size() == reqSearchInfo.getSize()) {
                        // 设置是否加载更多
                        openLoadMore();
                    } else {
                        // 关闭加载更多
                        closeLoadMore();
                    }
                    searchTxtLiveAdapter.notifyDataSetChanged();
                    loadOver();
                }
            }
        });
    }

    // 显示错误信息
    private void showError() {
        loadOver();
        if (searchTxtLiveAdapter.getCount() > 0) {
            AppContext.showToast(R.string.toast_network_error);
        } else {
            showNoNetworkView();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mEmptyLayout) {
            if (mEmptyLayout.getNetworkView().getVisibility() == View.VISIBLE) {
                hideEmptyView();
                startRefresh();
            }
        }

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is used directly as the index, so this list must never get a header view.
        VideoInfo info = videoInfos.get(position);
        int type = info.getType();
        Intent intent = new Intent(getApplication(), ImgTxtLiveActivity.class);
        intent.putExtra(ImgTxtLiveActivity.TYPE, ImgTxtLiveActivity.NORMAL);
        intent.putExtra("chan_id", info.getId());
        intent.putExtra("title", info.getTitle());
        // Type 3 counts people watching now, and other types use the total watch count. The same
        // split is used in getView.
        if (type == 3) {
            intent.putExtra("num", info.getActiveNum());
        } else {
            intent.putExtra("num", info.getTotalWatchNum());
        }
        intent.putExtra("image_url", info.getImageUrl());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        reqSearchInfo.setCurrentPage(0);
        reqSearchInfo.setLastTime(0);
        getData();
    }

    @Override
    public void onLoad() {
        // lastTime stays 0 for both refresh and load, so paging depends only on the page number.
        reqSearchInfo.setCurrentPage(page + 1);
        reqSearchInfo.setLastTime(0);
        getData();
    }

    public class SearchTxtLiveAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return videoInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_live_01, null);
            }

            VideoInfo info = videoInfos.get(position);
            int type = info.getType();
            ImageView iv_back_play = ViewHolder.get(convertView, R.id.iv_back_play);
            SimpleDraweeView simpleDraweeView = ViewHolder.get(convertView, R.id.sdv_image);
            TextView tv_title = ViewHolder.get(convertView, R.id.tv_title);
            TextView tv_sum = ViewHolder.get(convertView, R.id.tv_sum);
            if (type == 3) {
                iv_back_play.setImageResource(R.drawable.live_label);
                tv_sum.setText(info.getActiveNum() + "人正在看");
            } else {
                iv_back_play.setImageResource(R.drawable.live_replay);
                tv_sum.setText(info.getTotalWatchNum() + "人看过");

            }
            tv_title.setText(info.getTitle());
            simpleDraweeView.setImageURI(Uri.parse(info.getImageUrl()));
            return convertView;
        }
    }
}
