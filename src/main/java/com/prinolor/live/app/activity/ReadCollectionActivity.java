package com.prinolor.live.app.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.squareup.okhttp.Request;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.adapter.ReadArticleAdaptar;
import com.prinolor.live.app.bean.ArticleInfo;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.bean.UserInfo;
import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.engine.ReadEngine;
import com.prinolor.live.app.interfaces.WcyCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏：分页的收藏文章列表，点击打开文章；编辑模式下选中文章后批量删除。
 */
public class ReadCollectionActivity extends BaseListActivity implements AdapterView.OnItemClickListener {

    private List<ArticleInfo> articleInfoList;
    private ReadArticleAdaptar adaptar;
    private View mDeleteView;
    private ReadEngine readEngine;
    /**
     * page 是正在请求的页，currentPage 是最后一次成功的页，time 是第0页返回的刷新时间
     */
    private int currentPage, page, time;

    @Override
    public void initData() {
        // 收藏属于登录用户，未登录时先去登录
        if (!AppContext.isLogin) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        mLeftImg.setImageResource(R.mipmap.img_back_red);
        mMiddleTxt.setText(R.string.txt_mine_collection);
        mRightTxt.setText(R.string.collection_edit);
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);
        addOnEmptyImgClickListener(this);

        mDeleteView = mInflater.inflate(R.layout.activity_read_collection, mBottomView, false);
        mDeleteView.findViewById(R.id.btn_collection_delete).setOnClickListener(this);
        mBottomView.addView(mDeleteView);

        articleInfoList = new ArrayList<>();
        adaptar = new ReadArticleAdaptar(this, articleInfoList);
        mListView.setAdapter(adaptar);
        mListView.setOnItemClickListener(this);

        currentPage = 0;
        page = 0;
        time = 0;
        readEngine = new ReadEngine();

        // 第一次请求返回前不允许下拉刷新和加载更多
        closeLoadMore();
        closeRefresh();
        showWaitDialog();
        getData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_actionbar_left:
                finish();
                break;
            case R.id.linear_actionbar_right:
                setEditMode(!adaptar.isShowEdit());
                break;
            case R.id.btn_collection_delete:
                deleteSelected();
                break;
            case R.id.rl_empty:
                hideEmptyView();
                startRefresh();
                break;
            default:
                break;
        }
    }

    private void setEditMode(boolean isEdit) {
        adaptar.setShowEdit(isEdit);
        mRightTxt.setText(isEdit ? R.string.collection_done : R.string.collection_edit);
        mDeleteView.setVisibility(isEdit ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int index = position - mListView.getHeaderViewsCount();
        if (index < 0 || index >= adaptar.getCount()) {
            return;
        }
        if (adaptar.isShowEdit()) {
            adaptar.toggleItemSelected(view, index);
        } else {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("article_info", (ArticleInfo) adaptar.getItem(index));
            startActivity(intent);
        }
    }

    private void deleteSelected() {
        final List<String> idList = new ArrayList<>();
        for (ArticleInfo info : articleInfoList) {
            if (info.isSelected()) {
                idList.add(info.getId());
            }
        }
        if (idList.size() == 0) {
            AppContext.showToast(R.string.collection_select_null);
            return;
        }
        UserInfo userInfo = AppContext.getInstance().getUserInfo();
        showWaitDialog(R.string.collection_deleting);
        // ReadEngine 在网络线程回调，界面操作都经 mHandler 回到主线程
        readEngine.deleteCollectArticle(idList, userInfo.getUid(), userInfo.getToken(),
                new WcyCallback<ResponseInfo>() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideWaitDialog();
                                AppContext.showToast(R.string.toast_network_error);
                            }
                        });
                    }

                    @Override
                    public void onResponse(final ResponseInfo response) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideWaitDialog();
                                if (response.getCode() == BaseEngine.HTTP_RESULT_OK) {
                                    adaptar.deleteData(idList);
                                    setEditMode(false);
                                    AppContext.showToast(R.string.collection_delete_success);
                                    if (adaptar.getCount() == 0) {
                                        showNoDataView();
                                    }
                                } else if (response.getCode() == BaseEngine.HTTP_RESULT_TOKEN_ERROR) {
                                    AppContext.showToast(R.string.toast_token_error);
                                    AppContext.getInstance().logout();
                                    finish();
                                } else {
                                    AppContext.showToast(R.string.toast_network_error);
                                }
                            }
                        });
                    }
                });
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
        String uid = AppContext.getInstance().getUserInfo().getUid();
        readEngine.getCollectArticleList(page, time, uid, new WcyCallback<ResponseInfo>() {
            @Override
            public void onFailure(Request request, IOException e) {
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
                        openRefresh();
                        hideWaitDialog();
                        if (response.getCode() == BaseEngine.HTTP_RESULT_OK) {
                            currentPage = page;
                            @SuppressWarnings("unchecked")
                            List<ArticleInfo> newList = (List<ArticleInfo>) response.getObject();
                            if (page == 0) {
                                adaptar.updateData(newList);
                                time = response.getRefreshTime();
                                if (newList.size() <= 0) {
                                    showNoDataView();
                                } else {
                                    hideEmptyView();
                                }
                            } else {
                                adaptar.addData(newList);
                            }
                            if (response.isLoadMore()) {
                                openLoadMore();
                            } else {
                                closeLoadMore();
                            }
                            loadOver();
                        } else if (response.getCode() == BaseEngine.HTTP_RESULT_TOKEN_ERROR) {
                            AppContext.showToast(R.string.toast_token_error);
                            AppContext.getInstance().logout();
                            finish();
                        } else {
                            showError();
                        }
                    }
                });
            }
        });
    }

    private void showError() {
        openRefresh();
        hideWaitDialog();
        loadOver();
        // 已有数据时只提示，没有数据时显示无网络画面
        if (adaptar.getCount() > 0) {
            AppContext.showToast(R.string.toast_network_error);
        } else {
            showNoNetworkView();
        }
    }
}
