package com.prinolor.live.app.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.ShareDialog;
import com.prinolor.live.app.bean.ArticleDetails;
import com.prinolor.live.app.bean.ArticleInfo;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.bean.ShareUrlInfo;
import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.engine.ReadEngine;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.prinolor.live.app.ui.WcyWebView;

import java.io.IOException;

/**
 * 阅读
 *
 */
public class WebViewActivity extends BaseActivity implements UMShareListener {
    /**
     * Key of the required serializable ArticleInfo extra.
     */
    public static final String ARTICLE_INFO = "article_info";
    /**
     * Result extra carrying the updated comment count back from the comment screen.
     */
    public static final String COMMENT_COUNT = "comment_count";
    private WcyWebView webView;
    private ImageView praiseImg;
    private TextView praiseTxt;
    private ImageView shareImg;
    private ImageView collectionImg;
    private TextView commentTxt;
    private TextView commentCountTxt;
    private ImageView commentImg;
    private ArticleInfo articleInfo;
    private ReadEngine readEngine;
    private Handler mHandler;
    private ArticleDetails articleDetails;
    private AlertDialog alertDialog;
    private ShareDialog shareDialog;
    private ShareUrlInfo shareUrlInfo;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }

    @Override
    public void initView() {
        mLeftImg.setImageResource(R.mipmap.img_back_red);
        mMiddleTxt.setText(getString(R.string.article_details));
        mLeftBtn.setOnClickListener(this);

        webView = (WcyWebView) findViewById(R.id.webview);
        praiseImg = (ImageView) findViewById(R.id.img_webview_praise);
        praiseTxt = (TextView) findViewById(R.id.txt_webview_praise);
        shareImg = (ImageView) findViewById(R.id.img_webview_share);
        collectionImg = (ImageView) findViewById(R.id.img_webview_collection);
        commentTxt = (TextView) findViewById(R.id.txt_webview_comments);
        commentCountTxt = (TextView) findViewById(R.id.txt_webview_comment_count);
        commentImg = (ImageView) findViewById(R.id.img_webview_comment);
        praiseImg.setOnClickListener(this);
        shareImg.setOnClickListener(this);
        collectionImg.setOnClickListener(this);
        commentImg.setOnClickListener(this);
        commentTxt.setOnClickListener(this);
        commentCountTxt.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // The article extra is required. Without it, or without a non-empty url and id, the screen
        // closes before any request is made.
        articleInfo = (ArticleInfo) getIntent().getSerializableExtra(ARTICLE_INFO);
        if (articleInfo == null) {
            finish();
            return;
        }

        String url = articleInfo.getUrl();
        String id = articleInfo.getId();
        if (url == null || "".equals(url)) {
            finish();
            return;
        }
        if (id == null || "".equals(id)) {
            finish();
            return;
        }
        // The handler must exist before getData, because every request callback posts to it.
        mHandler = new Handler(Looper.getMainLooper());
        readEngine = new ReadEngine();
        getData();

        webView.setIsShowDialog(false);
        webView.loadUrl(url);

        // Share content comes from the article. The shared link is the same url the web view
        // loads.
        UMImage image = new UMImage(this, articleInfo.getImageUrl());
        shareUrlInfo = new ShareUrlInfo();
        shareUrlInfo.setTitle(articleInfo.getTitle());
        shareUrlInfo.setContent(getString(R.string.txt_share_title));
        shareUrlInfo.setImage(image);
        shareUrlInfo.setUrl(url);
    }

    // 获取数据
    private void getData() {
        showWaitDialog();
        String uid = AppContext.getInstance().getUserInfo().getUid();
        // The read count is reported each time the screen is set up. Its result is not observed.
        readEngine.reportReadPlusOne(articleInfo.getId());
        readEngine.getArticleDetails(articleInfo.getId(), uid, new WcyCallback<ResponseInfo>() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Callback work is posted to the main looper because it touches views and the wait
                // dialog.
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
                        // articleDetails is assigned only here, and only on code 0. Any other code
                        // just shows the network-error toast.
                        if (response.getCode() == BaseEngine.HTTP_RESULT_OK) {

                            articleDetails = (ArticleDetails) response.getObject();
                            updateView();

                        } else {
                            AppContext.showToast(R.string.toast_network_error);
                        }
                    }
                });

            }
        });
    }

    // 根据数据更新view
    private void updateView() {
        updatePraiseView();
        updateCollectView();
        updateCommentView();
    }

    private void updatePraiseView() {
        praiseImg.setSelected(articleDetails.isPraise());
        praiseTxt.setSelected(articleDetails.isPraise());
        int praiseNum = articleDetails.getPraiseNum();
        // A zero praise count shows blank text instead of "0". For example, 3 shows "3".
        if (praiseNum == 0) {
            praiseTxt.setText("");
        } else {
            praiseTxt.setText(String.valueOf(praiseNum));
        }
    }

    private void updateCollectView() {
        collectionImg.setSelected(articleDetails.isCollect());
    }

    private void updateCommentView() {
        int commentNum = articleDetails.getCommentNum();
        // Unlike praise, a zero comment count still shows "0". Only the selected state changes
        // with the count.
        if (commentNum == 0) {
            commentCountTxt.setSelected(false);
            commentTxt.setSelected(false);
        } else {
            commentCountTxt.setSelected(true);
            commentTxt.setSelected(true);
        }
        commentCountTxt.setText(String.valueOf(commentNum));
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loading is stopped and the view is pointed at a blank page, so the article page no
        // longer runs after the activity is destroyed; then the view is released.
        webView.stopLoading();
        webView.loadUrl("about:blank");
        webView.destroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_actionbar_left:
                finish();
                break;
            case R.id.img_webview_praise:
                doPraise();
                break;
            case R.id.img_webview_share:
                // The share dialog is built once and reused. This activity is both its context and
                // its share listener.
                if (shareDialog == null) {
                    shareDialog = new ShareDialog(this, this, shareUrlInfo);
                }
                shareDialog.show();
                break;
            case R.id.img_webview_collection:
                doCollect();
                break;
            case R.id.img_webview_comment:
                // The comment icon opens comments with the edit box shown, and the comment text
                // and count open them without it. Both use request code 1 so onActivityResult
                // handles both.
                Intent editIntent = new Intent(this, ReadCommentActivity.class);
                editIntent.putExtra("articleId", articleInfo.getId());
                editIntent.putExtra("isShowEdit", true);
                startActivityForResult(editIntent, 1);
                break;
            case R.id.txt_webview_comments:
            case R.id.txt_webview_comment_count:
                Intent listIntent = new Intent(this, ReadCommentActivity.class);
                listIntent.putExtra("articleId", articleInfo.getId());
                listIntent.putExtra("isShowEdit", false);
                startActivityForResult(listIntent, 1);
                break;
        }
    }

    /**
     * Adds or removes praise depending on the locally held state. On code 0 the local count is
     * adjusted by one rather than fetched again, e.g. 5 becomes 6 on add or 4 on remove. Code 9
     * means the token was rejected: the user is logged out with a toast.
     */
    private void doPraise() {
        if (!checkLogin()) {
            return;
        }
        // Without the article's details there is no state to toggle.
        if (articleDetails == null) {
            AppContext.showToast(R.string.toast_network_error);
            return;
        }
        String uid = AppContext.getInstance().getUserInfo().getUid();
        String token = AppContext.getInstance().getUserInfo().getToken();
        showWaitDialog();
        if (articleDetails.isPraise()) {
            readEngine.removePraise(articleInfo.getId(), uid, token, new WcyCallback<ResponseInfo>() {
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
                public void onResponse(ResponseInfo response) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideWaitDialog();
                            if (response.getCode() == BaseEngine.HTTP_RESULT_OK) {
                                articleDetails.setPraise(false);
                                articleDetails.setPraiseNum(articleDetails.getPraiseNum() - 1);
                                updatePraiseView();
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
        } else {
            readEngine.addPraise(articleInfo.getId(), uid, token, new WcyCallback<ResponseInfo>() {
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
                public void onResponse(ResponseInfo response) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideWaitDialog();
                            if (response.getCode() == BaseEngine.HTTP_RESULT_OK) {
                                articleDetails.setPraise(true);
                                articleDetails.setPraiseNum(articleDetails.getPraiseNum() + 1);
                                updatePraiseView();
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
     * Same flow as doPraise for the collect flag: toggled locally on code 0, logout on code 9, and
     * a network toast otherwise.
     */
    private void doCollect() {
        if (!checkLogin()) {
            return;
        }
        // Without the article's details there is no state to toggle.
        if (articleDetails == null) {
            AppContext.showToast(R.string.toast_network_error);
            return;
        }
        String uid = AppContext.getInstance().getUserInfo().getUid();
        String token = AppContext.getInstance().getUserInfo().getToken();
        showWaitDialog();
        if (articleDetails.isCollect()) {
            readEngine.removeCollect(articleInfo.getId(), uid, token, new WcyCallback<ResponseInfo>() {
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
                public void onResponse(ResponseInfo response) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideWaitDialog();
                            if (response.getCode() == BaseEngine.HTTP_RESULT_OK) {
                                articleDetails.setCollect(false);
                                updateCollectView();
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
        } else {
            readEngine.addCollect(articleInfo.getId(), uid, token, new WcyCallback<ResponseInfo>() {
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
                public void onResponse(ResponseInfo response) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideWaitDialog();
                            if (response.getCode() == BaseEngine.HTTP_RESULT_OK) {
                                articleDetails.setCollect(true);
                                updateCollectView();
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
     * When not logged in, shows the login dialog and returns false at once. The dialog is built
     * once and reused. Logging in from it does not retry the praise or collect that was tapped.
     */
    private boolean checkLogin() {
        if (!AppContext.isLogin) {
            if (alertDialog == null) {
                alertDialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_login_title)
                        .setMessage(R.string.dialog_login_message)
                        .setPositiveButton(R.string.dialog_login, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(WebViewActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }
                        }).setNegativeButton(R.string.cancle, null).create();
            }
            alertDialog.show();
        }
        return AppContext.isLogin;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded for every request code so the share SDK receives its own activity results.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // Only a request code 1 result with RESULT_OK updates the comment count.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The count is of the comments sent there; -1 marks a result with no count, and the
            // current count is then kept. Without the article's details there is no count to add to.
            int count = data.getIntExtra(COMMENT_COUNT, -1);
            if (count != -1 && articleDetails != null) {
                articleDetails.setCommentNum(articleDetails.getCommentNum() + count);
                updateCommentView();
            }
        }
    }

    @Override
    public void onResult(SHARE_MEDIA share_media) {
        // Only a completed share is reported to the server. Errors and cancels just show a toast.
        readEngine.reportSharePlusOne(articleInfo.getId());
    }

    @Override
    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
        AppContext.showToast(R.string.toast_share_failed);
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media) {
        AppContext.showToast(R.string.toast_share_cancel);
    }
}
