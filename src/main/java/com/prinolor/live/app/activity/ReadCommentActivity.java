package com.prinolor.live.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.bean.CommentInfo;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.engine.ReadEngine;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.prinolor.live.app.utils.TDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 阅读评论窗口
 * Screen listing an article's comments, with an input bar at the bottom for adding one. The
 * caller must pass a non-empty ARTICLE_ID, otherwise the screen closes right away.
 */
public class ReadCommentActivity extends BaseListActivity {
    public static final String ARTICLE_ID="articleId";
    public static final String IS_SHOW_EDIT = "isShowEdit";
    private String articleId;
    private boolean isShowEdit;
    private EditText commentEdt;
    private Button sendBtn;
    private List<CommentInfo> commentInfoList;
    private int sentCount;
    private ReadCommentAdaptar adaptar;

    private ReadEngine readEngine;
    /**
     * page is the page being requested, currentPage is the last page that loaded successfully, and
     * time is the refresh time the server returned with page 0, sent back on later pages.
     */
    private int currentPage,page,time;
    private AlertDialog alertDialog;
    @Override
    public void initData() {
        isShowEdit = getIntent().getBooleanExtra(IS_SHOW_EDIT,false);
        articleId=getIntent().getStringExtra(ARTICLE_ID);
        // With no article id nothing can be loaded, so the screen finishes before any view or list
        // is set up.
        if(articleId==null||"".equals(articleId) ) {
            finish();
            return;
        }
        commentInfoList=new ArrayList<>();

        mLeftImg.setImageResource(R.mipmap.img_back_red);
        mMiddleTxt.setText(getString(R.string.comment));
        mLeftBtn.setOnClickListener(this);
        mEmptyLayout.setOnClickListener(this);

        adaptar=new ReadCommentAdaptar();
        mListView.setAdapter(adaptar);

        View bottomView=mInflater.inflate(R.layout.bottom_read_comment,null);
        if(bottomView==null){
            finish();
            return;
        }
        commentEdt=(EditText)bottomView.findViewById(R.id.edt_comment);
        sendBtn=(Button)bottomView.findViewById(R.id.btn_comment_send);
        mBottomView.addView(bottomView);
        sendBtn.setOnClickListener(this);

        currentPage=0;
        page=0;
        time=0;
        readEngine=new ReadEngine();

        // The 500 ms delay lets the window be laid out before the keyboard is requested; showing
        // it too early can have no effect.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isShowEdit){
                    commentEdt.requestFocus();
                    TDevice.showSoftKeyboard(commentEdt);
                }
            }
        },500);

        // Pull-to-refresh and load-more stay off until the first response arrives, so the first
        // request can't overlap with a user-started one.
        closeLoadMore();
        closeRefresh();
        showWaitDialog();
        getData();
    }

    @Override
    public void onClick(View v) {
        if(v==mLeftBtn) {
            closeKeyBoard();
            finish();
        }else if(v==sendBtn){
            addComment(commentEdt.getText().toString());
        }else if(v==mEmptyLayout){
            hideEmptyView();
            startRefresh();
        }
    }

    private void addComment(String content){
        closeKeyBoard();
        if(checkLogin()) {
            // The keyboard is closed and login is checked before an empty comment is rejected, so
            // a logged-out user sees the login dialog even when the box is empty.
            if(content==null||"".equals(content)) {
                AppContext.showToast(R.string.toast_comment_content_error);
                return;
            }
            String uid=AppContext.getInstance().getUserInfo().getUid();
            String token=AppContext.getInstance().getUserInfo().getToken();

            showWaitDialog();
            readEngine.submitComment(articleId,content,uid,token,new WcyCallback<ResponseInfo>() {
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
                            // The new comment goes to the front of a fresh list, so the newest one
                            // shows at the top without reloading.
                            if (response.getCode() == BaseEngine.HTTP_RESULT_OK) {
                                CommentInfo commentInfo = (CommentInfo) response.getObject();
                                List<CommentInfo> list = new ArrayList<>();
                                list.add(commentInfo);
                                list.addAll(commentInfoList);
                                commentInfoList = list;
                                adaptar.notifyDataSetChanged();
                                commentEdt.setText("");
                                hideEmptyView();
                                Intent intent = new Intent();
                                // The count returned is the number of comments sent here; the
                                // article screen adds it to the article's count.
                                intent.putExtra("comment_count",++sentCount);
                                setResult(RESULT_OK, intent);
                            } else if (response.getCode() == BaseEngine.HTTP_RESULT_TOKEN_ERROR) {
                                AppContext.showToast(R.string.toast_token_error);
                                AppContext.getInstance().logout();
                            } else {
                                AppContext.showToast(R.string.toast_network_error);
                            }
                        }
                    });
                }
            });
        }
    }
    /**
     * Returns the current login state. When logged out it shows one reused dialog offering the
     * login screen, and the caller must drop the action.
     */
    private boolean checkLogin(){
        if(!AppContext.isLogin) {
            if (alertDialog == null) {
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_login_title)
                        .setMessage(R.string.dialog_login_message)
                        .setPositiveButton(R.string.dialog_login, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(ReadCommentActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.cancle, null).create();
            }
            alertDialog.show();
        }
        return AppContext.isLogin;
    }
    private void closeKeyBoard(){
        TDevice.hideSoftKeyboard(commentEdt);
    }
    @Override
    public void onRefresh() {
        page=0;
        time=0;
        getData();
    }

    @Override
    public void onLoad() {
        // Asks for the page after the last one that loaded, not after the last one requested. A
        // failed load-more then retries the same page.
        page=currentPage+1;
        getData();
    }
    private void getData(){
        // Callbacks may arrive off the main thread, so every UI change is posted through mHandler.
        readEngine.getCommentList(articleId, page, time, new WcyCallback<ResponseInfo>() {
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
                            // currentPage only moves forward on success, which keeps onLoad in
                            // step with what is actually shown.
                            currentPage = page;
                            List<CommentInfo> newList = (List<CommentInfo>) response.getObject();
                            if (page == 0) {
                                commentInfoList = newList;
                                adaptar.notifyDataSetChanged();
                                // Only page 0 updates time, so the following pages are asked for
                                // against the same refresh point.
                                time = response.getRefreshTime();
                                if (newList.size() <= 0) {
                                    showNoDataView();
                                }
                            } else {
                                // Later pages are appended, and an empty page leaves the list
                                // unchanged.
                                if (newList.size() > 0) {
                                    commentInfoList.addAll(newList);
                                    adaptar.notifyDataSetChanged();
                                }
                            }
                            if (response.isLoadMore()) {
                                openLoadMore();
                            } else {
                                closeLoadMore();
                            }

                            loadOver();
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
        // When rows are already shown, only a toast is raised so they stay visible; with nothing
        // shown, the no-network view takes their place.
        if (adaptar.getCount() > 0)
            AppContext.showToast(R.string.toast_network_error);
        else {
            showNoNetworkView();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public class ReadCommentAdaptar extends BaseAdapter{

        @Override
        public int getCount() {
            return commentInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            return commentInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row returns the id 0, so item ids can't tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if(view==null){
                view=mInflater.inflate(R.layout.item_read_comment,null);
            }
            if(null!=view){
                SimpleDraweeView iconImg=(SimpleDraweeView)view.findViewById(R.id.img_comment_icon);
                TextView nameTxt=(TextView)view.findViewById(R.id.txt_comment_name);
                TextView dateTxt=(TextView)view.findViewById(R.id.txt_comment_date);
                TextView contentTxt=(TextView)view.findViewById(R.id.txt_comment_content);

                CommentInfo commentInfo=commentInfoList.get(position);
                // Uri.parse throws on a null portrait URL.
                iconImg.setImageURI(Uri.parse(commentInfo.getPortraitUrl()));
                nameTxt.setText(commentInfo.getNickName());
                dateTxt.setText(commentInfo.getDate());
                contentTxt.setText(commentInfo.getContent());
            }
            return view;
        }
    }
}
