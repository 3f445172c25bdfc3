package com.prinolor.live.app.fragment;

import android.view.View;

import com.squareup.okhttp.Request;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.activity.AppointmentActivity;
import com.prinolor.live.app.adapter.AppointmentAdaptar;
import com.prinolor.live.app.bean.AppointmentInfo;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.engine.AppointmentEngine;
import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.interfaces.WcyCallback;

import java.io.IOException;
import java.util.List;

/**
 * 已预约的直播列表：未开播 / 观看 / 回放。预约成功（AppointmentActivity.isRefreshSubData）后，
 * 下次显示时重新加载。
 */
public class AppointmentFragment extends BaseListFragment {
    /**
     * currentPage is the last page loaded successfully, page is the one being requested, and time
     * is the refresh time from page 0, sent with later pages.
     */
    private int currentPage;
    private int page;
    private int time;
    private AppointmentAdaptar adaptar;
    private AppointmentEngine appointmentEngine;

    @Override
    public void initData() {
        currentPage = 0;
        page = 0;
        time = 0;
        appointmentEngine = new AppointmentEngine();
        addOnEmptyImgClickListener(this);
        adaptar = new AppointmentAdaptar(this, AppointmentAdaptar.TYPE_APPOINTMENT);
        mListView.setAdapter(adaptar);

        // 首次加载已取到最新数据
        AppointmentActivity.isRefreshSubData = false;
        // Triggers onRefresh through the list helper, which loads page 0.
        startRefresh();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // mListView is null until the view is created. The hint can arrive earlier, and initData
        // then loads anyway.
        if (isVisibleToUser && AppointmentActivity.isRefreshSubData && mListView != null) {
            AppointmentActivity.isRefreshSubData = false;
            hideEmptyView();
            startRefresh();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_empty:
                hideEmptyView();
                startRefresh();
                break;
        }
    }

    @Override
    public void onRefresh() {
        // A refresh restarts paging and clears time, so page 0 gets a new refresh time.
        page = 0;
        time = 0;
        loadData();
    }

    @Override
    public void onLoad() {
        // Based on currentPage, not page, so a failed load retries the same page next time.
        page = currentPage + 1;
        loadData();
    }

    private void loadData() {
        // 未登录时没有已预约的直播
        if (!AppContext.isLogin) {
            loadOver();
            adaptar.removeAllData();
            showNoDataView();
            return;
        }
        String uid = AppContext.getInstance().getUserInfo().getUid();
        String token = AppContext.getInstance().getUserInfo().getToken();

        appointmentEngine.getSubscribedChannels(page, time, uid, token, new WcyCallback<ResponseInfo>() {
            @Override
            public void onFailure(Request request, IOException e) {
                showError();
            }

            @Override
            public void onResponse(ResponseInfo response) {
                if (response.getCode() == BaseEngine.HTTP_RESULT_OK) {
                    // The page is committed only on success, so later loads continue from it.
                    currentPage = page;
                    @SuppressWarnings("unchecked")
                    List<AppointmentInfo> newList = (List<AppointmentInfo>) response.getObject();
                    if (page == 0) {
                        adaptar.updateData(newList);
                        // Later pages send this time so they stay tied to this refresh.
                        time = response.getRefreshTime();
                        if (newList.size() <= 0) {
                            showNoDataView();
                        }
                    } else {
                        // An empty later page adds nothing. The load-more flag below decides
                        // whether to keep trying.
                        if (newList.size() > 0) {
                            adaptar.addAllData(newList);
                        }
                    }
                    if (response.isLoadMore()) {
                        openLoadMore();
                    } else {
                        closeLoadMore();
                    }
                    loadOver();
                } else if (response.getCode() == BaseEngine.HTTP_RESULT_TOKEN_ERROR) {
                    // token 失效
                    loadOver();
                    // Loading ends and the user is logged out, but the list is not cleared here.
                    AppContext.showToast(R.string.toast_token_error);
                    AppContext.getInstance().logout();
                } else {
                    showError();
                }
            }
        });
    }

    /**
     * Existing rows stay visible with only a toast. The full error view appears only when the list
     * is empty.
     */
    private void showError() {
        loadOver();
        if (adaptar.getCount() > 0) {
            AppContext.showToast(R.string.toast_network_error);
        } else {
            showNoNetworkView();
        }
    }
}
