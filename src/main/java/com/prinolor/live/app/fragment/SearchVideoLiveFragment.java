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
import com.prinolor.live.app.activity.SearchActivity;
import com.prinolor.live.app.activity.VideoPlayBackActivity;
import com.prinolor.live.app.activity.VideoPlayLiveActivity;
import com.prinolor.live.app.bean.VideoInfo;
import com.prinolor.live.app.bean.req.ReqSearchInfo;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.prinolor.live.app.utils.StringUtils;
import com.prinolor.live.app.utils.ViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 搜索直播
 */
public class SearchVideoLiveFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    private List<VideoInfo> videoInfos;
    private ReqSearchInfo reqSearchInfo;
    private SearchVideoLiveAdapter searchVideoLiveAdapter;
    private int page;

    @Override
    public void initData() {
        videoInfos = new ArrayList<VideoInfo>();
        reqSearchInfo = new ReqSearchInfo();
        // Paging starts at page 0 with 20 items per page; getData compares the response size
        // against this 20 to decide on load-more.
        reqSearchInfo.setCurrentPage(0);
        reqSearchInfo.setLastTime(0);
        reqSearchInfo.setSize(20);
        searchVideoLiveAdapter = new SearchVideoLiveAdapter();
        mListView.setAdapter(searchVideoLiveAdapter);
        mListView.setOnItemClickListener(this);
        mEmptyLayout.setOnClickListener(this);

        // 关闭刷新和加载更多
        closeRefresh();
        closeLoadMore();
    }

    /**
     * 更新搜索数据
     *
     * @param content 搜索内容
     */
    public void doSearch(String content) {
        // 增加有效内容判断
        if (StringUtils.isEmpty(content)) {
            return;
        }
        // Repeating the current query does nothing, so re-submitting the same text never triggers
        // a second identical request.
        if (content.equals(reqSearchInfo.getQuery())) {
            return;
        }
        reqSearchInfo.setQuery(content);
        hideEmptyView();
        startRefresh();
    }

    /**
     * 获取搜索视频和直播
     */
    private void getData() {
        // Assumes this fragment is hosted by SearchActivity, whose searchEngine performs the
        // request; any other host fails at this cast.
        // The reply is read against the page and query it was asked for.
        final int currentPage = reqSearchInfo.getCurrentPage();
        final String query = reqSearchInfo.getQuery();
        ((SearchActivity) getActivity()).searchEngine.searchVideos(reqSearchInfo, new WcyCallback<List<VideoInfo>>() {
            public void onFailure(Request request, IOException e) {
                showError();
            }

            @Override
            public void onResponse(List<VideoInfo> response) {
                // A reply to an earlier query is dropped.
                if (!query.equals(reqSearchInfo.getQuery())) {
                    return;
                }
                if (response == null) {
                    showError();
                } else {
                    // Records the page that actually came back, so onLoad asks for page + 1 of the
                    // last successful response rather than of a request that may have failed.
                    page = currentPage;
                    // Page 0 means a fresh search or refresh, so earlier results are replaced
                    // instead of appended.
                    if (currentPage == 0) {
                        videoInfos.clear();
                        videoInfos.addAll(response);
                        if (response.size() == 0) {
                            showNoDataView();
                        }
                    } else {
                        videoInfos.addAll(response);
                    }
                    // A full page of reqSearchInfo.getSize() items (20) suggests more may follow,
                    // so load-more is opened; a short page, including zero items, ends paging.
                    if (response.size() == reqSearchInfo.getSize()) {
                        openLoadMore();
                    } else {
                        closeLoadMore();
                    }
                    searchVideoLiveAdapter.notifyDataSetChanged();
                    loadOver();
                }

            }
        });
    }

    private void showError() {
        loadOver();
        // With results already shown, a failure only raises a toast so the list stays visible;
        // with none, the no-network view takes its place.
        if (searchVideoLiveAdapter.getCount() > 0) {
            AppContext.showToast(R.string.toast_network_error);
        } else {
            showNoNetworkView();
        }
    }

    @Override
    public void onClick(View v) {
        // The empty layout only retries when its network view is showing, so taps on the no-data
        // state do nothing.
        if (v == mEmptyLayout) {
            if (mEmptyLayout.getNetworkView().getVisibility() == View.VISIBLE) {
                hideEmptyView();
                startRefresh();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Position indexes videoInfos directly, which holds only while the list has no header
        // views.
        VideoInfo videoInfo = videoInfos.get(position);
        Intent intent;
        // Type 1 opens the live player with the current viewer count; any other type opens
        // playback with the total watch count.
        if (videoInfo.getType() == 1) {// 0回播1直播
            intent = new Intent(getApplication(), VideoPlayLiveActivity.class);
            intent.putExtra("num", videoInfo.getActiveNum());
        } else {
            intent = new Intent(getApplication(), VideoPlayBackActivity.class);
            intent.putExtra("num", videoInfo.getTotalWatchNum());
        }
        intent.putExtra("chan_id", videoInfo.getId());
        intent.putExtra("title", videoInfo.getTitle());
        intent.putExtra("image_url", videoInfo.getImageUrl());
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
        // Paging continues from the last page that loaded, not from the value in reqSearchInfo.
        reqSearchInfo.setCurrentPage(page + 1);
        reqSearchInfo.setLastTime(0);
        getData();
    }

    public class SearchVideoLiveAdapter extends BaseAdapter {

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
            // Views are reused, so every field below is set on each call to clear values left by
            // an earlier row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_live_02, null);
            }
            VideoInfo videoInfo = videoInfos.get(position);
            int type = videoInfo.getType();// 0回播1直播
            ImageView iv_back_play = ViewHolder.get(convertView, R.id.iv_back_play);
            SimpleDraweeView image = ViewHolder.get(convertView, R.id.sdv_image);
            TextView title = ViewHolder.get(convertView, R.id.tv_title);
            TextView totalNum = ViewHolder.get(convertView, R.id.tv_sum);

            if (type == 1) {// 直播
                iv_back_play.setImageResource(R.drawable.live_label);
                totalNum.setText(videoInfo.getActiveNum() + "人正在看");
            } else {
                iv_back_play.setImageResource(R.drawable.live_replay);
                totalNum.setText(videoInfo.getTotalWatchNum() + "人看过");
            }
            title.setText(videoInfo.getTitle());
            image.setImageURI(Uri.parse(videoInfo.getImageUrl()));
            return convertView;
        }
    }
}
