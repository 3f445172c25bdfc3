package com.prinolor.live.app.fragment;

import android.view.View;

import com.squareup.okhttp.Request;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.adapter.AppointmentAdaptar;
import com.prinolor.live.app.bean.AppointmentInfo;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.engine.AppointmentEngine;
import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.interfaces.WcyCallback;

import java.io.IOException;
import java.util.List;

public class UnAppointmentFragment extends BaseListFragment {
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
        adaptar = new AppointmentAdaptar(this, AppointmentAdaptar.TYPE_UNAPPOINTMENT);
        mListView.setAdapter(adaptar);

        closeRefresh();
        showWaitDialog();
        loadData();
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
        page = 0;
        time = 0;
        loadData();
    }

    @Override
    public void onLoad() {
        // Builds on currentPage, which only changes after a successful response, so a failed
        // load-more retries the same page.
        page = currentPage + 1;
        loadData();
    }

    private void loadData() {
        // Assumes a logged-in user; uid and token are read fresh on every request.
        final String uid = AppContext.getInstance().getUserInfo().getUid();
        String token = AppContext.getInstance().getUserInfo().getToken();

        appointmentEngine.getNotSubscribedChannels(page, time, uid, token, new WcyCallback<ResponseInfo>() {
            @Override
            public void onFailure(Request request, IOException e) {
                showError();
            }

            @Override
            public void onResponse(ResponseInfo response) {
                // Pull-to-refresh stays closed until the first response, so the initial load runs
                // only behind the wait dialog.
                openRefresh();
                hideWaitDialog();
                if (response.getCode() == BaseEngine.HTTP_RESULT_OK) {
                    // Commits the requested page as loaded only when the server returns code 0.
                    currentPage = page;
                    @SuppressWarnings("unchecked")
                    List<AppointmentInfo> newList = (List<AppointmentInfo>) response
                            .getObject();
                    if (page == 0) {
                        adaptar.updateData(newList);
                        // The refresh time from page 0 is kept and sent with later pages;
                        // onRefresh resets it to 0.
                        time = response.getRefreshTime();
                        if (newList.size() <= 0) {
                            showNoDataView();
                        }
                    } else {
                        if (newList.size() > 0) {
                            adaptar.addAllData(newList);
                        }
                    }
                    if (response.isLoadMore()) {
                        openLoadMore();
                    } else {
                        closeLoadMore();
                    }
                    mListView.deferNotifyDataSetChanged();
                    loadOver();
                } else if (response.getCode() == BaseEngine.HTTP_RESULT_TOKEN_ERROR) {
                    // token 失效
                    loadOver();
                    AppContext.showToast(R.string.toast_token_error);
                    AppContext.getInstance().logout();
                } else {
                    showError();
                }
            }
        });
    }

    private void showError() {
        openRefresh();
        hideWaitDialog();

        loadOver();
        // Header views are included in the adapter count, so only rows beyond them count as data
        // worth keeping on error.
        if (adaptar.getCount() > mListView.getHeaderViewsCount()) {
            AppContext.showToast(R.string.toast_network_error);
        } else {
            showNoNetworkView();
        }
    }
}
