package com.prinolor.live.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.qiniu.android.storage.UpCompletionHandler;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.LameActivity;
import com.prinolor.live.app.R;
import com.prinolor.live.app.ShareDialog;
import com.prinolor.live.app.bean.AttachmentInfo;
import com.prinolor.live.app.bean.ChanCommentInfo;
import com.prinolor.live.app.bean.PostInfo;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.bean.ShareUrlInfo;
import com.prinolor.live.app.bean.TxtDexInfo;
import com.prinolor.live.app.bean.TxtItemInfo;
import com.prinolor.live.app.bean.req.ReqCommentInfo;
import com.prinolor.live.app.bean.req.ReqTxtInfo;
import com.prinolor.live.app.bean.req.ReqTxtSubmitInfo;
import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.engine.CommentEngine;
import com.prinolor.live.app.engine.TxtEngine;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.prinolor.live.app.ui.EmptyLayout;
import com.prinolor.live.app.utils.DialogHelp;
import com.prinolor.live.app.utils.FileSizeUtil;
import com.prinolor.live.app.utils.StringUtils;
import com.prinolor.live.app.utils.TDevice;
import com.prinolor.live.app.utils.ViewHolder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ImgTxtLiveActivity extends BaseActivity implements UMShareListener, AbsListView.OnScrollListener {

    private TextView txt_actionbar_middle;
    private int screenType;

    private View rl_bottom_control;

    public static final String CHAN_ID = "chan_id";
    // 第一次进直播间传 0  举报传 3
    public static final String TYPE = "type";
    public static final int NORMAL = 0;
    public static final int REPORT = 3;
    public static final int LIVE = 2;

    public static final String TITLE = "title";
    public static final String NUM = "num";
    public static final String IMAGE_URL = "image_url";
    private List<TxtItemInfo> itemInfos;
    // 直播间id
    private int chanId;
    private TxtEngine txtEngine;
    private ReqTxtInfo reqTxtInfo;
    private CommentEngine commentEngine;
    private ReqCommentInfo reqCommentInfo;
    private EditText mEtCommit;
    private List<PostInfo> mComments;
    private BaseAdapter mAdapter;
    private BaseAdapter mReportAdapter;
    private ListView mLvCommits;
    private View include_input;
    private View rl_report;

    private ListView mLvReportContent;
    private String title;
    private String num;
    private String imageUrl;
    private String shareUrl;
    private ShareUrlInfo shareUrlInfo;
    private View iv_input_txt;
    private ImageView iv_convert;
    private int lastTime;
    private int lastItemId;
    private int toItemId;
    private boolean isActive = true;


    private ShareDialog shareDialog;
    private android.app.AlertDialog mDialog;


    private ImageView audioBtn;
    private TextView audioSendBtn;
    private TextView audioCancleBtn;
    private TextView audioTitleTxt;
    private RelativeLayout rl_audio;
    private View audioPlayView;

    private boolean isRecording = false;
    private boolean isPlayRecord = false;
    private boolean isFinishRecord = false;
    private boolean isDescending = true;
    private boolean isFrist = true;
    private boolean isPlayAudio = false;

    private Timer recordTimer;
    private final int RECORD_UPDATE_VIEW = 11;
    private final int RECORD_STOP_UPDATE_VIEW = 12;
    private final int MAX_RECORD_TIME = 6 ;
    private LameActivity lameUtils;
    private View v_transparent;

    private AlertDialog alertDialog;
    private AlertDialog cancelDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_img_txt_live;
    }

    @Override
    public void initView() {
        mLeftBtn.setOnClickListener(this);
        mEtCommit = (EditText) findViewById(R.id.et_commit);
        mLvCommits = (ListView) findViewById(R.id.lv_commits);
        include_input = findViewById(R.id.include_input);
        rl_report = findViewById(R.id.rl_report);
        iv_input_txt = findViewById(R.id.iv_input_txt);
        iv_convert = (ImageView) findViewById(R.id.iv_convert);
        txt_actionbar_middle = (TextView) findViewById(R.id.txt_actionbar_middle_txt);
        txt_actionbar_middle_small = (TextView) findViewById(R.id.txt_actionbar_middle_small_txt);
        rl_bottom_control = findViewById(R.id.rl_bottom_control);
        mLvReportContent = (ListView) findViewById(R.id.lv_report_content);
        // 注册监听
        find(R.id.linear_actionbar_left_live, this);
        find(R.id.linear_actionbar_right_txt, this);
        find(R.id.tv_send, this);
        find(R.id.ll_commit, this);
        find(R.id.iv_input_txt, this);
        find(R.id.iv_convert, this);
        find(R.id.iv_commit_txt,this);
        find(R.id.iv_select_picture,this);
        find(R.id.iv_video,this);
        find(R.id.iv_audio,this);
        setEmptyView((EmptyLayout) findViewById(R.id.empty_view));
        rl_audio = (RelativeLayout) find(R.id.rl_audio, this);
        audioTitleTxt = (TextView) findViewById(R.id.txt_audio_title);
        audioBtn = (ImageView) find(R.id.btn_audio, this);
        audioCancleBtn = (TextView) find(R.id.txt_audio_cancle, this);
        audioSendBtn = (TextView) find(R.id.txt_audio_send, this);
        v_transparent = findViewById(R.id.v_transparent);
        v_transparent.setOnClickListener(this);
        // Enter on key-down adds a newline at the cursor end instead of acting as an editor
        // action.
        mEtCommit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                boolean handleEnter = false;
                if (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        v.setText(v.getText() + "\n");
                        mEtCommit.setSelection(v.getText().length());
                        handleEnter = true;
                    }
                }
                return handleEnter;
            }
        });

        mLvCommits.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 and 1 are the fixed notice rows, which cannot be reported.
                if (position>1) {
                    final PostInfo postInfo = mComments.get(position);
                    if (postInfo != null) {
                        DialogHelp.getReportDialog(ImgTxtLiveActivity.this,
                                postInfo.getContent(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        commentEngine.reportComment(postInfo.getComment_id(),
                                                new WcyCallback<Integer>() {
                                                    @Override
                                                    public void onFailure(Request request, IOException e) {

                                                    }

                                                    @Override
                                                    public void onResponse(Integer status) {
                                                        // Only status 0 gets feedback. Other statuses and
                                                        // failures are silent.
                                                        if(status == BaseEngine.HTTP_RESULT_OK){
                                                            AppContext.showToast("举报成功，系统会尽快处理");
                                                        }
                                                    }
                                                });
                                    }
                                })
                                .show();
                    }
                }
            }
        });

        mLvReportContent.setOnScrollListener(this);
    }

    @Override
    public void initData() {
        hideActionBar();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        txtEngine = new TxtEngine();
        commentEngine = new CommentEngine();
        screenType = getIntent().getIntExtra(TYPE, 0);
        chanId = getIntent().getIntExtra(CHAN_ID, 0);
        title = getIntent().getStringExtra(TITLE);
        num = getIntent().getStringExtra(NUM);
        imageUrl = getIntent().getStringExtra(IMAGE_URL);
        // Report screens show the publishing bar and hide the comment input and the order toggle.
        if(screenType == REPORT){
            rl_report.setVisibility(View.VISIBLE);
            iv_input_txt.setVisibility(View.GONE);
            iv_convert.setVisibility(View.GONE);
        }else{
            rl_report.setVisibility(View.GONE);
            iv_input_txt.setVisibility(View.VISIBLE);
            iv_convert.setVisibility(View.VISIBLE);
        }
        if (StringUtils.isEmpty(title)) {
            title = getString(R.string.live_room);
        }
        txt_actionbar_middle.setText(title);
        String str_num;
        // Report and live screens label the count as active users; other screens use participants.
        // A missing count shows as 0.
        if(screenType == REPORT || screenType == LIVE){
            str_num = getString(R.string.active_num);
        }else{
            str_num = getString(R.string.participate_num);
        }
        if (!StringUtils.isEmpty(num)) {
            str_num = num + str_num;
        } else {
            str_num = "0" + str_num;
        }
        txt_actionbar_middle_small.setText(str_num);

        // Without a valid channel id, nothing is requested and the empty view is shown.
        if (chanId <= 0) {
            showNoDataView();
        } else {

            showCommentItem();
        }
    }

    private TextView txt_actionbar_middle_small;

    /**
     * Report and live screens always reload on resume. A NORMAL screen only reloads when it has no
     * entries yet. Comment polling restarts here in every mode.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(screenType != NORMAL || (itemInfos == null || itemInfos.size() ==0)) {
            loadData(true,0);
        }
        mHandler.sendEmptyMessage(MSG_COMMENT);
        MobclickAgent.onResume(this);
    }

    /**
     * Only polling screens have load messages to remove. Pending comment polls are always dropped
     * while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(screenType != NORMAL) {
            mHandler.removeMessages(MSG_LOAD_DATA);
        }
        mHandler.removeMessages(MSG_COMMENT);
        MobclickAgent.onPause(this);
    }

    /**
     * The handler is nulled here. Any code that posts to it later, such as a late network callback,
     * must run before this; the record timer and the player are stopped here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRecordTimer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        txtEngine.reportLeaveLive(chanId);
        // Cleared so that a comment callback arriving later does not reschedule.
        isActive = false;
        mHandler = null;
    }

    private static final int MSG_LOAD_DATA = 4;

    private static final int MSG_COMMENT = 2;

    private Handler mHandler = null;


    /**
     * The handler is built in the constructor on the looper of the creating thread. An Activity is
     * constructed on the main thread, so handleMessage can touch views. Timer threads post here to
     * update the record UI.
     */
    public ImgTxtLiveActivity() {
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOAD_DATA:
                        loadData(false,0);
                        break;
                    case MSG_COMMENT:
                        loadComments();
                        break;
                    // Both record messages redraw the elapsed time as mm:ss. For example,
                    // currentRecordMin 1 and currentRecordSecond 5 give "01:05".
                    case RECORD_UPDATE_VIEW:
                    case RECORD_STOP_UPDATE_VIEW:
                        String time =String.format("%02d",currentRecordMin) + ":" + String.format("%02d", currentRecordSecond);
                        audioTitleTxt.setEnabled(false);
                        audioTitleTxt.setText(time);
                        // The stop message simulates a tap on the record button. With isRecording
                        // true, that routes to stopRecord, so the time limit ends a recording the
                        // same way the user does.
                        if(msg.what == RECORD_STOP_UPDATE_VIEW){
                            audioBtn.performClick();
                        }
                        break;
                }
            }
        };
    }

    /**
     * Fetches live entries. In descending mode (isDescending, newest first) it asks for "desc"
     * order: a plain refresh uses fromId = lastItemId, the newest id held, and prepends what comes
     * back; a "load more" call (toId > 0) uses fromId 0 up to toId and appends. In the other mode
     * it asks for "asc" order from lastItemId up to Integer.MAX_VALUE. That mode only runs while
     * isFrist is true, so it loads once per switch.
     */
    private void loadData(boolean isShowDialog, final int toId) {
        // Outside descending mode, only the first call after a switch gets through. Later polls
        // and scroll loads do nothing until iv_convert sets isFrist again.
        if(isDescending || isFrist) {
            isFrist = false;
            if(isShowDialog) {
                showWaitDialog();
            }
            // The request is built once and then reused. Its chanId, userId and page size of 20
            // stay fixed for the life of the screen, and only sort, fromId and toId change per
            // call.
            if(reqTxtInfo == null) {
                reqTxtInfo = new ReqTxtInfo();
                reqTxtInfo.chanId = chanId;
                reqTxtInfo.userId = AppContext.getInstance().getUserInfo().getUid();
                reqTxtInfo.size = 20;
            }
            if(isDescending) {
                reqTxtInfo.sort = "desc";
                if(toId > 0){
                    // 加载更多
                    reqTxtInfo.fromId = 0;
                }else{
                    reqTxtInfo.fromId = lastItemId;
                }
                reqTxtInfo.toId = toId;
            }else{
                reqTxtInfo.sort = "asc";
                reqTxtInfo.toId = Integer.MAX_VALUE;
                reqTxtInfo.fromId = lastItemId;
            }
            txtEngine.fetchItems(reqTxtInfo, new WcyCallback<TxtDexInfo>() {
                @Override
                public void onFailure(Request request, IOException e) {
                    mOnLoading = false;
                    hideWaitDialog();
                    if(itemInfos == null || itemInfos.size() <= 0) {
                        showNoDataView();
                    }
                }

                @Override
                public void onResponse(TxtDexInfo response) {
                    mOnLoading = false;
                    hideWaitDialog();
                    if (response != null) {
                        shareUrl = response.getShareLink();

                        // Empty or null item lists leave itemInfos unchanged. A poll with nothing
                        // new therefore keeps the current rows.
                        if(response.getItems()!=null && response.getItems().size()>0) {
                            if(itemInfos == null){
                                itemInfos = response.getItems();
                            }else {
                                // Paged results are older entries and go at the end. Refresh
                                // results are newer and go at the front, so the list stays
                                // newest-first in descending mode.
                                if(toId > 0) {
                                    itemInfos.addAll(response.getItems());
                                }else{
                                    itemInfos.addAll(0,response.getItems());
                                }
                            }
                        }

                        // Records the paging bounds after each merge. In descending mode, index 0
                        // holds the newest id, used for the next refresh, and the last index holds
                        // the oldest, used for the next page. Ascending mode keeps only the last
                        // id, as the point to continue from.
                        if (itemInfos != null && itemInfos.size() > 0) {
                            hideEmptyView();
                            int size = itemInfos.size();
                            if(isDescending) {
                                lastItemId = itemInfos.get(0).getId();
                                toItemId = itemInfos.get(size -1).getId();
                            }else{
                                lastItemId = itemInfos.get(size -1).getId();
                            }
                            // The adapter is created on the first non-empty result. After that the
                            // existing adapter is only notified, and only when this response added
                            // rows.
                            if (mReportAdapter == null) {
                                showItem();
                            } else {
                                if(response.getItems() != null &&response.getItems().size() >0){
                                    mReportAdapter.notifyDataSetChanged();

                                }
                            }
                        } else {
                            showNoDataView();
                        }
                    }
                }
            });
            // Only the auto-refresh path reschedules. Report and live screens poll every 3000 ms,
            // while NORMAL screens and paging calls never do. The old message is removed first so
            // at most one poll is pending.
            if(screenType != NORMAL && toId == 0) {
                mHandler.removeMessages(MSG_LOAD_DATA);
                mHandler.sendEmptyMessageDelayed(MSG_LOAD_DATA, 3000);
            }
        }

    }

    /**
     * Polls comments newer than lastTime. The request is built once with page 0 and size 20;
     * lastTime and the user logged in now are set per call.
     */
    private void loadComments() {

        if (reqCommentInfo == null) {
            reqCommentInfo = new ReqCommentInfo();
            reqCommentInfo.chanId = chanId;
            reqCommentInfo.currentPage = 0;
            reqCommentInfo.size = 20;
        }
        reqCommentInfo.setToken(AppContext.getInstance().getUserInfo().getToken());
        reqCommentInfo.setUid(AppContext.getInstance().getUserInfo().getUid());
        reqCommentInfo.lastTime = lastTime;
        commentEngine.fetchComments(reqCommentInfo, new WcyCallback<ChanCommentInfo>() {
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onResponse(ChanCommentInfo response) {
                // Live screens show the active count; every other type shows the total watch
                // count.
                if (response != null) {
                    if(screenType != LIVE) {
                        txt_actionbar_middle_small.setText(response.getTotalWatchNum() + getString(R.string.participate_num));
                    }else{
                        txt_actionbar_middle_small.setText(response.getActiveNum() + getString(R.string.active_num));
                    }
                    if (response.getPostInfos() != null && response.getPostInfos().size() > 0) {
                        // The next poll starts from the creation time of the last returned post.
                        // This assumes the server returns posts oldest-first.
                        lastTime = response.getPostInfos().get(response.getPostInfos().size() -1).getCreateTime();
                        mComments.addAll(response.getPostInfos());
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // Reschedules only while the comment list is shown and the screen is visible.
                // Failures never reschedule, so a network error stops comment polling until
                // onResume or the toggle restarts it.
                if (isActive && mIsVisible){
                    mHandler.removeMessages(MSG_COMMENT);
                    mHandler.sendEmptyMessageDelayed(MSG_COMMENT, 3000);

                }
            }
        });
    }

    /**
     * The comment list always starts with two fixed notice rows, so the first real comment sits at
     * index 2. loadComments appends to this list, and the list is never cleared.
     */
    private void showCommentItem() {
        mComments = new ArrayList<PostInfo>();
        PostInfo commentInfo1 = new PostInfo();
        PostInfo commentInfo2 = new PostInfo();
        commentInfo1.setContent(getString(R.string.comment_item1));
        commentInfo2.setContent(getString(R.string.comment_item2));
        mComments.add(commentInfo1);
        mComments.add(commentInfo2);
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mComments.size();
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
                if (convertView == null)
                    convertView = View.inflate(getApplicationContext(), R.layout.item_commit_live, null);
                final TextView tv_content = ViewHolder.get(convertView, R.id.tv_content);
                PostInfo info = mComments.get(position);
                if (info != null) {
                    String content = info.getContent();
                    String name = info.getNickName();
                    if(!TextUtils.isEmpty(info.getHost()) && info.getHost().equals("1")){
                       name += getString(R.string.anchor);
                    }
                    if (!StringUtils.isEmpty(name)) {
                        content = name + ": " + content;
                    }
                    tv_content.setText(content);
                }

                return convertView;
            }

        };
        mLvCommits.setAdapter(mAdapter);
    }

    /**
     * Builds the entry adapter. Each row shows text, a 1 to 9 image grid, a video thumbnail or an
     * audio bar, chosen by item type.
     */
    private void showItem() {
        mReportAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return itemInfos.size();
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
                    convertView = mInflater.inflate(R.layout.item_txt_live, null);
                }
                final TextView tv_date = ViewHolder.get(convertView, R.id.tv_date);
                TextView tv_desc = ViewHolder.get(convertView, R.id.tv_desc);
                SimpleDraweeView sdv_image = ViewHolder.get(convertView, R.id.sdv_image);
                TextView tv_name = ViewHolder.get(convertView, R.id.tv_name);
                View ll_images = ViewHolder.get(convertView, R.id.ll_images);
                View ll_l1 = ViewHolder.get(convertView, R.id.ll_l1);
                final SimpleDraweeView sdv_l1_r1 = ViewHolder.get(convertView, R.id.sdv_l1_r1);
                final SimpleDraweeView sdv_l1_r2 = ViewHolder.get(convertView, R.id.sdv_l1_r2);
                final SimpleDraweeView sdv_l1_r3 = ViewHolder.get(convertView, R.id.sdv_l1_r3);
                View ll_l2 = ViewHolder.get(convertView, R.id.ll_l2);
                final SimpleDraweeView sdv_l2_r1 = ViewHolder.get(convertView, R.id.sdv_l2_r1);
                final SimpleDraweeView sdv_l2_r2 = ViewHolder.get(convertView, R.id.sdv_l2_r2);
                final SimpleDraweeView sdv_l2_r3 = ViewHolder.get(convertView, R.id.sdv_l2_r3);
                View ll_l3 = ViewHolder.get(convertView, R.id.ll_l3);
                final SimpleDraweeView sdv_l3_r1 = ViewHolder.get(convertView, R.id.sdv_l3_r1);
                final SimpleDraweeView sdv_l3_r2 = ViewHolder.get(convertView, R.id.sdv_l3_r2);
                final SimpleDraweeView sdv_l3_r3 = ViewHolder.get(convertView, R.id.sdv_l3_r3);

                SimpleDraweeView iv_single = ViewHolder.get(convertView, R.id.iv_single);

                RelativeLayout videoView = ViewHolder.get(convertView, R.id.rl_video);

                final SimpleDraweeView videoImg = ViewHolder.get(convertView, R.id.img_video);

                LinearLayout audioView = ViewHolder.get(convertView, R.id.rl_audio);

                final ImageView audioImg = ViewHolder.get(convertView, R.id.img_audio);
                TextView audioTxt = ViewHolder.get(convertView, R.id.txt_audio_time);

                TxtItemInfo info = itemInfos.get(position);
                sdv_image.setImageURI(Uri.parse(info.getIconUrl()));
                tv_name.setText(info.getName());
                tv_desc.setText(info.getContent());
                tv_date.setText(info.getTime());
                if(info.getContent() != null && !"".endsWith(info.getContent())) {
                    tv_desc.setVisibility(View.VISIBLE);
                }else{
                    tv_desc.setVisibility(View.GONE);
                }
                // Rows are recycled, so every optional part is hidden, cleared and stripped of
                // listeners before this item fills in its own parts.
                ll_images.setVisibility(View.GONE);
                ll_l1.setVisibility(View.GONE);
                ll_l2.setVisibility(View.GONE);
                ll_l3.setVisibility(View.GONE);
                iv_single.setVisibility(View.GONE);
                videoView.setVisibility(View.GONE);
                audioView.setVisibility(View.GONE);

                sdv_l1_r1.setImageURI(Uri.parse(""));
                sdv_l1_r2.setImageURI(Uri.parse(""));
                sdv_l1_r3.setImageURI(Uri.parse(""));
                sdv_l2_r1.setImageURI(Uri.parse(""));
                sdv_l2_r2.setImageURI(Uri.parse(""));
                sdv_l2_r3.setImageURI(Uri.parse(""));
                sdv_l3_r1.setImageURI(Uri.parse(""));
                sdv_l3_r2.setImageURI(Uri.parse(""));
                sdv_l3_r3.setImageURI(Uri.parse(""));

                // recycled rows may still have these cells hidden
                sdv_l1_r3.setVisibility(View.VISIBLE);
                sdv_l2_r2.setVisibility(View.VISIBLE);
                sdv_l2_r3.setVisibility(View.VISIBLE);
                sdv_l3_r2.setVisibility(View.VISIBLE);
                sdv_l3_r3.setVisibility(View.VISIBLE);

                iv_single.setOnClickListener(null);
                ll_images.setOnClickListener(null);
                videoView.setOnClickListener(null);
                audioView.setOnClickListener(null);

                final List<AttachmentInfo> attachmentInfoList = info.getAttachmentInfoList();
                int type = info.getType();
                // Type 0, or an item with no attachments, shows only text. Type 1 is images, 2 is
                // video and 3 is audio; video and audio use only the first attachment.
                if (attachmentInfoList.size() > 0 && type != TxtEngine.COMMIT_ROOM_CONTENT_TYPE_TEXT) {
                    final AttachmentInfo attachmentInfo;
                    if(type == TxtEngine.COMMIT_ROOM_CONTENT_TYPE_IMAGE){
                        int size = attachmentInfoList.size();
                        final String[] thumbUrls = new String[size];
                        final String[] fullUrls = new String[size];
                        for (int i = 0; i < size; i++) {
                            AttachmentInfo attachmentInfo1 = attachmentInfoList.get(i);
                            fullUrls[i] = attachmentInfo1.getUrl();
                            thumbUrls[i] = attachmentInfo1.getImageUrl();
                        }
                        // One image uses the large single view. Counts from 2 to 9 fill a
                        // three-per-row grid and hide the unused cells. Counts above 9 show no
                        // image view at all.
                        switch (size) {
                            case 1:
                                iv_single.setVisibility(View.VISIBLE);
                                loadSimpleDraweeView(iv_single, Uri.parse(thumbUrls[0]));
                                break;
                            case 2:
                                ll_images.setVisibility(View.VISIBLE);
                                ll_l1.setVisibility(View.VISIBLE);
                                loadSimpleDraweeView(sdv_l1_r1, Uri.parse(thumbUrls[0]));
                                loadSimpleDraweeView(sdv_l1_r2, Uri.parse(thumbUrls[1]));
                                sdv_l1_r3.setVisibility(View.GONE);
                                break;
                            case 3:
                                ll_images.setVisibility(View.VISIBLE);
                                ll_l1.setVisibility(View.VISIBLE);
                                loadSimpleDraweeView(sdv_l1_r1, Uri.parse(thumbUrls[0]));
                                loadSimpleDraweeView(sdv_l1_r2, Uri.parse(thumbUrls[1]));
                                loadSimpleDraweeView(sdv_l1_r3, Uri.parse(thumbUrls[2]));
                                break;
                            case 4:
                                ll_images.setVisibility(View.VISIBLE);
                                ll_l1.setVisibility(View.VISIBLE);
                                ll_l2.setVisibility(View.VISIBLE);
                                loadSimpleDraweeView(sdv_l1_r1, Uri.parse(thumbUrls[0]));
                                loadSimpleDraweeView(sdv_l1_r2, Uri.parse(thumbUrls[1]));
                                loadSimpleDraweeView(sdv_l1_r3, Uri.parse(thumbUrls[2]));
                                loadSimpleDraweeView(sdv_l2_r1, Uri.parse(thumbUrls[3]));
                                sdv_l2_r2.setVisibility(View.GONE);
                                sdv_l2_r3.setVisibility(View.GONE);
                                break;
                            case 5:
                                ll_images.setVisibility(View.VISIBLE);
                                ll_l1.setVisibility(View.VISIBLE);
                                ll_l2.setVisibility(View.VISIBLE);
                                loadSimpleDraweeView(sdv_l1_r1, Uri.parse(thumbUrls[0]));
                                loadSimpleDraweeView(sdv_l1_r2, Uri.parse(thumbUrls[1]));
                                loadSimpleDraweeView(sdv_l1_r3, Uri.parse(thumbUrls[2]));
                                loadSimpleDraweeView(sdv_l2_r1, Uri.parse(thumbUrls[3]));
                                loadSimpleDraweeView(sdv_l2_r2, Uri.parse(thumbUrls[4]));
                                sdv_l2_r3.setVisibility(View.GONE);
                                break;
                            case 6:
                                ll_images.setVisibility(View.VISIBLE);
                                ll_l1.setVisibility(View.VISIBLE);
                                ll_l2.setVisibility(View.VISIBLE);
                                loadSimpleDraweeView(sdv_l1_r1, Uri.parse(thumbUrls[0]));
                                loadSimpleDraweeView(sdv_l1_r2, Uri.parse(thumbUrls[1]));
                                loadSimpleDraweeView(sdv_l1_r3, Uri.parse(thumbUrls[2]));
                                loadSimpleDraweeView(sdv_l2_r1, Uri.parse(thumbUrls[3]));
                                loadSimpleDraweeView(sdv_l2_r2, Uri.parse(thumbUrls[4]));
                                loadSimpleDraweeView(sdv_l2_r3, Uri.parse(thumbUrls[5]));
                                break;
                            case 7:
                                ll_images.setVisibility(View.VISIBLE);
                                ll_l1.setVisibility(View.VISIBLE);
                                ll_l2.setVisibility(View.VISIBLE);
                                ll_l3.setVisibility(View.VISIBLE);
                                loadSimpleDraweeView(sdv_l1_r1, Uri.parse(thumbUrls[0]));
                                loadSimpleDraweeView(sdv_l1_r2, Uri.parse(thumbUrls[1]));
                                loadSimpleDraweeView(sdv_l1_r3, Uri.parse(thumbUrls[2]));
                                loadSimpleDraweeView(sdv_l2_r1, Uri.parse(thumbUrls[3]));
                                loadSimpleDraweeView(sdv_l2_r2, Uri.parse(thumbUrls[4]));
                                loadSimpleDraweeView(sdv_l2_r3, Uri.parse(thumbUrls[5]));
                                loadSimpleDraweeView(sdv_l3_r1, Uri.parse(thumbUrls[6]));
                                sdv_l3_r2.setVisibility(View.GONE);
                                sdv_l3_r3.setVisibility(View.GONE);
                                break;
                            case 8:
                                ll_images.setVisibility(View.VISIBLE);
                                ll_l1.setVisibility(View.VISIBLE);
                                ll_l2.setVisibility(View.VISIBLE);
                                ll_l3.setVisibility(View.VISIBLE);
                                loadSimpleDraweeView(sdv_l1_r1, Uri.parse(thumbUrls[0]));
                                loadSimpleDraweeView(sdv_l1_r2, Uri.parse(thumbUrls[1]));
                                loadSimpleDraweeView(sdv_l1_r3, Uri.parse(thumbUrls[2]));
                                loadSimpleDraweeView(sdv_l2_r1, Uri.parse(thumbUrls[3]));
                                loadSimpleDraweeView(sdv_l2_r2, Uri.parse(thumbUrls[4]));
                                loadSimpleDraweeView(sdv_l2_r3, Uri.parse(thumbUrls[5]));
                                loadSimpleDraweeView(sdv_l3_r1, Uri.parse(thumbUrls[6]));
                                loadSimpleDraweeView(sdv_l3_r2, Uri.parse(thumbUrls[7]));
                                sdv_l3_r3.setVisibility(View.GONE);
                                break;
                            case 9:
                                ll_images.setVisibility(View.VISIBLE);
                                ll_l1.setVisibility(View.VISIBLE);
                                ll_l2.setVisibility(View.VISIBLE);
                                ll_l3.setVisibility(View.VISIBLE);
                                loadSimpleDraweeView(sdv_l1_r1, Uri.parse(thumbUrls[0]));
                                loadSimpleDraweeView(sdv_l1_r2, Uri.parse(thumbUrls[1]));
                                loadSimpleDraweeView(sdv_l1_r3, Uri.parse(thumbUrls[2]));
                                loadSimpleDraweeView(sdv_l2_r1, Uri.parse(thumbUrls[3]));
                                loadSimpleDraweeView(sdv_l2_r2, Uri.parse(thumbUrls[4]));
                                loadSimpleDraweeView(sdv_l2_r3, Uri.parse(thumbUrls[5]));
                                loadSimpleDraweeView(sdv_l3_r1, Uri.parse(thumbUrls[6]));
                                loadSimpleDraweeView(sdv_l3_r2, Uri.parse(thumbUrls[7]));
                                loadSimpleDraweeView(sdv_l3_r3, Uri.parse(thumbUrls[8]));
                        }
                        // The thumbnails use getImageUrl, while the viewer receives the getUrl
                        // values for every attachment.
                        if(size>0) {
                            iv_single.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getApplication(), ImagesActivity.class);
                                    intent.putExtra("images", fullUrls);
                                    startActivity(intent);
                                }
                            });
                            ll_images.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getApplication(), ImagesActivity.class);
                                    intent.putExtra("images", fullUrls);
                                    startActivity(intent);
                                }
                            });
                        }

                    }else if(type == TxtEngine.COMMIT_ROOM_CONTENT_TYPE_VIDEO){
                        videoView.setVisibility(View.VISIBLE);
                        attachmentInfo = attachmentInfoList.get(0);
                        videoImg.setImageURI(Uri.parse(attachmentInfo.getImageUrl()));
                        videoView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                stopPlayAudio(false);
                                Intent intent = new Intent(ImgTxtLiveActivity.this, VideoPlayActivity.class);
                                intent.putExtra("url", attachmentInfo.getUrl());
                                startActivity(intent);
                            }
                        });
                    }else if(type == TxtEngine.COMMIT_ROOM_CONTENT_TYPE_AUDIO){
                        audioView.setVisibility(View.VISIBLE);
                        attachmentInfo = attachmentInfoList.get(0);
                        audioTxt.setText(attachmentInfo.getDuration());
                        audioView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the row that is already active toggles its audio.
                                // Tapping a different row stops any current playback first, then
                                // takes that row's animation from the image stored in the view tag
                                // and starts its audio.
                                if (v == audioPlayView) {
                                    if (isPlayAudio) {
                                        stopPlayAudio(false);
                                    } else {
                                        startPlayAudio(attachmentInfo.getUrl(), false);
                                    }
                                } else {
                                    audioPlayView = v;
                                    if (animationDrawable != null) {
                                        stopPlayAudio(false);
                                    }
                                    animationDrawable = (AnimationDrawable) ((View) v.getTag()).getBackground();
                                    startPlayAudio(attachmentInfo.getUrl(), false);
                                }
                            }
                        });
                        // The tag carries the audio icon so the click handler can reach its
                        // animation background.
                        audioView.setTag(audioImg);
                    }
                }

                return convertView;
            }
        };
        mLvReportContent.setAdapter(mReportAdapter);
        mLvReportContent.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (screenType == REPORT) {
                    showRemoveDialog(position);
                }
                return false;
            }
        });
    }

    /**
     * Decode size for grid images, set to the display size. It is filled in an instance
     * initializer, which runs before the constructor body.
     */
    ResizeOptions options;
    {
        int width = AppContext.getDisplaySize()[0];
        int height = AppContext.getDisplaySize()[1];
        options = new ResizeOptions(width,height);
    }
    /**
     * Reuses the view's old controller so a recycled cell swaps images instead of building a new
     * controller.
     */
    public void loadSimpleDraweeView(SimpleDraweeView simpleDraweeView,Uri uri){
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(options)
                .build();
        DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request)
                .setOldController(simpleDraweeView.getController()).build();
        simpleDraweeView.setController(controller);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_actionbar_left_live:
                if(screenType == REPORT) {
                    showStopDialog();
                }else{
                    TDevice.hideSoftKeyboard(getCurrentFocus());
                    stopPlayAudio(false);
                    finish();
                }
                break;
            case R.id.linear_actionbar_right_txt:
                share();
                break;
            case R.id.v_transparent:
                TDevice.hideSoftKeyboard(mEtCommit);
                hideInput();
                break;
            // The arrow view is found once and cached in the tag of the clicked view.
            case R.id.ll_commit:
                View iv_commit = (View) v.getTag();
                if (iv_commit == null) {
                    iv_commit = v.findViewById(R.id.iv_commit);
                    v.setTag(iv_commit);
                }
                toggleCommentList(iv_commit);
                break;
            case R.id.iv_audio:
                rl_audio.setVisibility(View.VISIBLE);
                resetRecordView();
                break;
            case R.id.iv_video:
                startVideo();
                break;
            case R.id.iv_select_picture:
            case R.id.iv_commit_txt:
                Intent intent = new Intent(getApplication(), ReportInputActivity.class);
                if(v.getId() == R.id.iv_select_picture){
                    intent.putExtra("image_type",1);
                }
                intent.putExtra(CHAN_ID,chanId);
                startActivity(intent);
                break;
            case R.id.iv_input_txt:
                if(!AppContext.isLogin) {
                    showLoginDialog();
                }else{
                    showInput();
                    TDevice.toggleSoftKeyboard();
                }
                break;
            // Switching the order clears the entries and both paging ids, then reloads from
            // scratch. Entering ascending mode sets isFrist so that loadData accepts exactly one
            // fetch.
            case R.id.iv_convert:
                lastItemId = 0;
                toItemId = 0;
                if (itemInfos != null) {
                    itemInfos.clear();
                }
                if(isDescending) {
                    iv_convert.setImageResource(R.drawable.convert_cw);
                    isDescending = false;
                    isFrist = true;
                    loadData(true,0);
                }else {
                    iv_convert.setImageResource(R.drawable.convert_ccw);
                    isDescending = true;
                    loadData(true,0);
                }
                break;
            case R.id.txt_audio_cancle:
                showAudioCancelDialog();
                break;
            case R.id.txt_audio_send:
                sendRecord();
                break;
            case R.id.btn_audio:
                onAudioBtnClicked();
                break;
            // Asks the server to stop the live session without waiting for the result, then leaves
            // the screen.
            case R.id.tv_dialog_stop:
                reqTxtInfo.setUserToken(AppContext.getInstance().getUserInfo().getToken());
                txtEngine.stopTxtLive(reqTxtInfo, new WcyCallback<Integer>() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                    }

                    @Override
                    public void onResponse(Integer status) {
                    }
                });
                if(mDialog != null){
                    mDialog.dismiss();
                }
                stopPlayAudio(false);
                finish();
                break;
            case R.id.tv_dialog_cancel:
                if(mDialog != null){
                    mDialog.dismiss();
                }
                break;
            case R.id.tv_send:
                TDevice.hideSoftKeyboard(mEtCommit);
                sendComment();
                hideInput();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the record panel to its idle state and stops any playback still running.
     */
    private void resetRecordView() {

        audioBtn.setImageResource(R.drawable.btn_audio_start);

        isFinishRecord = false;
        isRecording = false;
        isPlayRecord = false;


        audioTitleTxt.setText(R.string.click_to_start_record);
        audioTitleTxt.setEnabled(true);
        stopPlayAudio(false);
    }

    /**
     * Stops local playback before publishing, so the player releases the file and the play UI
     * resets.
     */
    private void sendRecord() {
        if(isPlayRecord){
            stopPlayAudio(true);
        }
        submit();
    }

    /**
     * First step of sending a recording: registers one type-3 item with empty content. On code 0
     * the returned id is used to ask for an upload path. Code 9 means a token error, 2 a finish
     * error and 3 a permission error; every other code is shown as a network error.
     */
    private void submit() {
        showWaitDialog();
        ReqTxtSubmitInfo reqTxtSubmitInfo = new ReqTxtSubmitInfo();
        reqTxtSubmitInfo.token = AppContext.getInstance().getUserInfo().getToken();
        reqTxtSubmitInfo.userId = AppContext.getInstance().getUserInfo().getUid();
        reqTxtSubmitInfo.chanId = chanId;
        reqTxtSubmitInfo.content = "";
        reqTxtSubmitInfo.type = TxtEngine.COMMIT_ROOM_CONTENT_TYPE_AUDIO;
        reqTxtSubmitInfo.num = 1;

        txtEngine.submitItem(reqTxtSubmitInfo, new WcyCallback<ResponseInfo>() {
            @Override
            public void onFailure(Request request, IOException e) {
                showError();
            }

            @Override
            public void onResponse(ResponseInfo response) {
                if(response.getCode() == BaseEngine.HTTP_RESULT_OK){
                    getUploadPath(response.getObject().toString());
                }else if(response.getCode() == BaseEngine.HTTP_RESULT_TOKEN_ERROR){
                    showTokenError();
                }else if(response.getCode() == BaseEngine.HTTP_RESULT_FINISH_ERROR){
                    showFinishError();
                }else if(response.getCode() == BaseEngine.HTTP_RESULT_PERMISSION_ERROR){
                    showPermissionError();
                }else{
                    showError();
                }
            }
        });
    }

    /**
     * Second step: gets upload paths for the new item id and uploads to the first one. A null or
     * empty path list counts as a failed publish. The response codes mean the same as in submit.
     */
    private void getUploadPath(String ids) {
        txtEngine.getUploadPath(ids, TxtEngine.COMMIT_ROOM_CONTENT_TYPE_AUDIO, AppContext.getInstance().getUserInfo().getUid(), AppContext.getInstance().getUserInfo().getToken(), new WcyCallback<ResponseInfo>() {
            @Override
            public void onFailure(Request request, IOException e) {
                showError();
            }

            @Override
            public void onResponse(ResponseInfo response) {
                if(response.getCode() == BaseEngine.HTTP_RESULT_OK){
                    if(response.getObject() == null){
                        showFailed();
                    }else{
                        List<String> paths = (List<String>) response.getObject();
                        if(paths.size() <= 0){
                            showFailed();
                        }else{
                            upload(paths.get(0));
                        }
                    }
                }else if(response.getCode() == BaseEngine.HTTP_RESULT_TOKEN_ERROR){
                    showTokenError();
                }else if(response.getCode() == BaseEngine.HTTP_RESULT_FINISH_ERROR){
                    showFinishError();
                }else if(response.getCode() == BaseEngine.HTTP_RESULT_PERMISSION_ERROR){
                    showPermissionError();
                }else{
                    showError();
                }
            }
        });
    }

    /**
     * Final step: uploads the local mp3 at audioPath under the given key. The wait dialog stays up
     * until this handler, or an earlier error path, hides it.
     */
    private void upload(String uploadPath) {
        if (uploadPath == null || "".endsWith(uploadPath)) {
            showFailed();
            return;
        }
        AppContext.getInstance().getUploadManager().put(audioPath, null, uploadPath, new UpCompletionHandler() {
            @Override
            public void complete(String key, com.qiniu.android.http.ResponseInfo info, JSONObject response) {
                if (!info.isOK()) {
                    showFailed();
                } else {
                    showSuccess();
                }
            }
        }, null);
    }

    private void showFailed(){
        hideWaitDialog();
        AppContext.showToast("发布失败,请重试!");

    }
    private void showError(){
        hideWaitDialog();
        AppContext.showToast(R.string.toast_network_error);

    }
    private void showFinishError(){
        hideWaitDialog();
        AppContext.showToast(R.string.toast_finish_error);
    }
    private void showPermissionError(){
        hideWaitDialog();
        AppContext.showToast(R.string.toast_permission_error);
    }
    /**
     * A token error also logs out. It closes the record panel and deletes the local file, so the
     * recording is lost.
     */
    private void showTokenError(){
        hideWaitDialog();
        AppContext.showToast(R.string.toast_token_error);
        AppContext.getInstance().logout();
        rl_audio.setVisibility(View.GONE);
        FileSizeUtil.deleteFile(audioPath);
    }

    /**
     * After a successful publish the panel closes and the local file is deleted.
     */
    private void showSuccess() {
        hideWaitDialog();
        AppContext.showToast("发布成功!");
        rl_audio.setVisibility(View.GONE);
        FileSizeUtil.deleteFile(audioPath);
    }

    private MediaPlayer mediaPlayer;

    /**
     * The record button runs a three-state cycle. Idle starts recording; recording stops it; a
     * finished recording toggles playback of the local file.
     */
    private void onAudioBtnClicked() {
        if (isFinishRecord) {
            if (isPlayRecord) {
                stopPlayAudio(true);
            } else {
                startPlayAudio(audioPath, true);
            }
        } else if (isRecording) {
            stopRecord();
        } else {
            startRecord();
        }
    }

    /**
     * Shares one MediaPlayer between local recordings and remote item audio. The player is reset
     * before each new source, and playback begins in onPrepared after prepareAsync. The completion
     * listener is replaced every call, so it always stops the current kind of playback.
     */
    private void startPlayAudio(String url, final boolean isLocalPath) {

        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayAudio(isLocalPath);
                }
            });
            mediaPlayer.reset();
            // Local playback reuses the record timer to show elapsed time.
            if (isLocalPath) {
                startRecordTimer();
                isPlayRecord = true;
                audioBtn.setImageResource(R.drawable.btn_audio_stop);
                mediaPlayer.setDataSource(url);
            } else {
                isPlayAudio = true;
                // Remote playback depends on animationDrawable, which the item click handler sets.
                // Without a network, frame 1 is shown instead of the running animation.
                if (!TDevice.isNetworkAvailable()) {
                    animationDrawable.selectDrawable(1);
                } else {
                    animationDrawable.start();
                }
                mediaPlayer.setDataSource(this, Uri.parse(url));
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            stopRecordTimer();
            AppContext.showToast(R.string.play_failed);
            if (isLocalPath) {
                isPlayRecord = false;
                isPlayAudio = false;
                audioBtn.setImageResource(R.drawable.btn_audio_play);
                resetRecordTitle();
            } else {
                isPlayAudio = false;
                if (animationDrawable != null) {
                    animationDrawable.stop();
                }
            }
        }
    }

    /**
     * Shows the saved length of the finished recording, not the running counter.
     */
    private void resetRecordTitle() {
        String time =String.format("%02d",recordMin) + ":" + String.format("%02d", recordSecond);
        audioTitleTxt.setEnabled(true);
        audioTitleTxt.setText(time);
    }

    private AnimationDrawable animationDrawable;

    /**
     * Does nothing until a player has been created. The flag picks which UI to restore: the record
     * panel for local audio, or the item animation, reset to frame 0, for remote audio.
     */
    private void stopPlayAudio(boolean isLocalPath) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            if (isLocalPath) {
                stopRecordTimer();
                isPlayRecord = false;
                audioBtn.setImageResource(R.drawable.btn_audio_play);
                resetRecordTitle();
            }else {
                isPlayAudio =false;
                if(animationDrawable !=null) {
                    if (animationDrawable.isRunning()) {
                        animationDrawable.stop();
                    }
                    animationDrawable.selectDrawable(0);
                }
            }
        }
    }

    /**
     * Keeps the final length in recordMin and recordSecond for the playback title. It then
     * finishes encoding on a background thread behind a wait dialog, so the UI thread is not
     * blocked. isFinishRecord is set before that work completes.
     */
    private void stopRecord() {
        try {
            stopRecordTimer();
            recordMin = currentRecordMin;
            recordSecond = currentRecordSecond;
            isFinishRecord = true;
            audioBtn.setImageResource(R.drawable.btn_audio_play);
            showWaitDialog(R.string.notice_record);
            new Thread(){
                @Override
                public void run() {
                    lameUtils.stop();
                    lameUtils.onDestroy();
                    hideWaitDialog();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
            AppContext.showToast(R.string.record_failed);
            FileSizeUtil.deleteFile(audioPath);
            audioTitleTxt.setText(R.string.click_to_start_record);
            audioBtn.setImageResource(R.drawable.btn_audio_start);
            if (lameUtils != null) {
                lameUtils.onDestroy();
            }
        } finally {
            isRecording = false;
            audioCancleBtn.setEnabled(true);
            audioSendBtn.setEnabled(true);
            audioTitleTxt.setEnabled(true);
        }
    }

    private SimpleDateFormat dateFormat;

    private String audioPath;

    /**
     * Starts a recording. The send and cancel buttons are disabled while it runs. The file is
     * named from the current time to the millisecond via dateFormat, so each recording gets its
     * own name. The recorder gets the path without an extension, and audioPath adds ".mp3", the
     * file later uploaded or deleted.
     */
    private void startRecord() {
        try {
            audioCancleBtn.setEnabled(false);
            audioSendBtn.setEnabled(false);
            String date = dateFormat.format(new Date());
            audioTitleTxt.setEnabled(false);
            String filePath = AppContext.getInstance().getAudioPath() + File.separator + date;
            audioPath = filePath + ".mp3";
            lameUtils = new LameActivity();
            lameUtils.start(filePath);
            startRecordTimer();
            audioBtn.setImageResource(R.drawable.btn_audio_end);
            isRecording = true;
        } catch (Exception e) {
            e.printStackTrace();
            isRecording = false;
            stopRecordTimer();
            currentRecordSecond = 0;
            currentRecordMin = 0 ;
            audioTitleTxt.setEnabled(true);
            audioCancleBtn.setEnabled(true);
            audioSendBtn.setEnabled(true);
            audioTitleTxt.setText(R.string.click_to_start_record);
            audioBtn.setImageResource(R.drawable.btn_audio_start);
            AppContext.showToast(R.string.record_failed);
            FileSizeUtil.deleteFile(audioPath);
            if (lameUtils != null) {
                lameUtils.onDestroy();
            }
        }
    }

    private int recordMin = 0;
    private int recordSecond = 0;

    private int currentRecordMin = 0;
    private int currentRecordSecond = 0;

    /**
     * Resets the counters, then ticks once per second with no initial delay. Each tick runs on the
     * Timer's own thread and only posts messages, leaving view changes to mHandler.
     */
    private void startRecordTimer() {
        currentRecordSecond = 0;
        currentRecordMin = 0 ;
        mHandler.sendEmptyMessage(RECORD_UPDATE_VIEW);
        recordTimer = new Timer();
        recordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                currentRecordSecond++;
                // Rolls seconds into minutes. After 59 comes 0 with the minute count plus one, so
                // 125 ticks read as 2 minutes 5 seconds.
                if (currentRecordSecond == 60) {
                    currentRecordSecond = 0;
                    currentRecordMin++;
                }
                // MAX_RECORD_TIME counts minutes. With 6, the stop message is first sent at 06:00,
                // 360 ticks in. The same timer also runs during playback of a recording.
                if (currentRecordMin >= MAX_RECORD_TIME) {
                    mHandler.sendEmptyMessage(RECORD_STOP_UPDATE_VIEW);
                }else{
                    mHandler.sendEmptyMessage(RECORD_UPDATE_VIEW);
                }
            }
        }, 0, 1000);
    }

    /**
     * Safe to call when no timer is running. The field is nulled so that a later start always
     * creates a fresh Timer.
     */
    private void stopRecordTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        recordTimer = null;
    }

    /**
     * A finished recording asks first. The dialog can discard the file and close the panel, or
     * discard it and reset for a new take. With nothing recorded, the panel just closes. The
     * dialog is built once and reused.
     */
    private void showAudioCancelDialog() {
        if (isFinishRecord) {
            stopPlayAudio(true);
            if (cancelDialog == null) {
                cancelDialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_login_title).setMessage(R.string.dialog_record_notice).setNeutralButton(R.string.cancle, null).setNegativeButton(R.string.dialog_record_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rl_audio.setVisibility(View.GONE);
                        FileSizeUtil.deleteFile(audioPath);
                    }
                }).setPositiveButton(R.string.dialog_record_reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FileSizeUtil.deleteFile(audioPath);
                        resetRecordView();
                    }
                }).create();
            }
            cancelDialog.show();
        }else{
            rl_audio.setVisibility(View.GONE);
        }
    }

    private void startVideo() {
        Intent intent = new Intent(this , UploadVideoActivity.class);
        intent.putExtra("chanId",chanId);
        startActivity(intent);
    }

    /**
     * Blank input is ignored. The field is cleared before the request is sent. The request object
     * may be shared with comment polling; its content and the user logged in now are set here.
     */
    private void sendComment() {
        String input = mEtCommit.getText().toString().trim();
        if (!StringUtils.isEmpty(input)) {
            mEtCommit.clearComposingText();
            mEtCommit.getEditableText().clear();
            mEtCommit.getEditableText().clearSpans();
            mEtCommit.setText(null);
            if (reqCommentInfo == null) {
                reqCommentInfo = new ReqCommentInfo();
                reqCommentInfo.setChanId(chanId);
            }
            reqCommentInfo.setToken(AppContext.getInstance().getUserInfo().getToken());
            reqCommentInfo.setUid(AppContext.getInstance().getUserInfo().getUid());
            reqCommentInfo.setContent(input);
            commentEngine.sendComment(reqCommentInfo, new WcyCallback<Integer>() {
                @Override
                public void onFailure(Request request, IOException e) {
                    AppContext.showToast("发布评论失败！");
                }

                @Override
                public void onResponse(Integer status) {
                    // Status 9 asks the user to log in again, and status 1 means the user is
                    // muted.
                    if (status == BaseEngine.HTTP_RESULT_OK) {
                        AppContext.showToast("发布评论成功！");
                    }else if(status == BaseEngine.HTTP_RESULT_TOKEN_ERROR){
                        showLoginDialog(R.string.dialog_login_message_token);
                    }else if(status == 1){
                        AppContext.showToast(R.string.dialog_shutup);
                    } else {
                        AppContext.showToast("发布评论失败！");
                    }
                }
            });
        }
    }

    private void showLoginDialog() {
        showLoginDialog(R.string.dialog_login_message);
    }

    /**
     * The dialog is built once, so the message passed on the first call stays for later calls.
     */
    private void showLoginDialog(int messageId) {
        if(alertDialog == null) {
            alertDialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_login_title).setMessage(messageId).setPositiveButton(R.string.dialog_login, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(ImgTxtLiveActivity.this,LoginActivity.class);
                    startActivity(intent);
                }
            }).setNegativeButton(R.string.cancle, null).create();
        }
        alertDialog.show();
    }

    /**
     * Removes the entry picked at this position when the server returns 0. The entry itself is
     * removed, so rows that a poll puts on top before the reply arrives do not shift it.
     */
    private void showRemoveDialog(final int position){
        final TxtItemInfo info = itemInfos.get(position);
        new AlertDialog.Builder(this).setTitle(R.string.dialog_login_title).setMessage("是否删除该条目").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                txtEngine.removeItem("" + info.getId(), AppContext.getInstance().getUserInfo().getUid(), AppContext.getInstance().getUserInfo().getToken(), new WcyCallback<Integer>() {
                    @Override
                    public void onFailure(Request request, IOException e) {

                    }

                    @Override
                    public void onResponse(Integer status) {
                        if (status == BaseEngine.HTTP_RESULT_OK) {
                            AppContext.showToast("删除条目成功");
                            itemInfos.remove(info);
                            mReportAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).setNegativeButton(R.string.cancle, null).create().show();
    }


    /**
     * Hiding the comment list also stops comment polling, and showing it restarts polling after
     * 3000 ms. The arrow's rotation is kept by fillAfter so it shows the current state.
     */
    private void toggleCommentList(View v) {
        if (mLvCommits.getVisibility() == View.VISIBLE) {
            RotateAnimation rotateAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(500);
            rotateAnimation.setFillAfter(true);
            v.startAnimation(rotateAnimation);
            int height = mLvCommits.getHeight();
            Animation translateAnimation = new TranslateAnimation(0, 0, 0, height);
            translateAnimation.setDuration(100);
            mLvCommits.startAnimation(translateAnimation);
            mLvCommits.setVisibility(View.GONE);
            isActive = false;
            mHandler.removeMessages(MSG_COMMENT);

        } else {
            RotateAnimation rotateAnimation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(500);
            rotateAnimation.setFillAfter(true);
            v.startAnimation(rotateAnimation);
            int height = mLvCommits.getHeight();
            Animation translateAnimation = new TranslateAnimation(0, 0, height, 0);
            translateAnimation.setDuration(100);
            mLvCommits.startAnimation(translateAnimation);
            mLvCommits.setVisibility(View.VISIBLE);
            isActive = true;
            mHandler.removeMessages(MSG_COMMENT);
            mHandler.sendEmptyMessageDelayed(MSG_COMMENT, 3000);
        }
    }

    private void showInput() {
        include_input.setVisibility(View.VISIBLE);
        v_transparent.setVisibility(View.VISIBLE);
        rl_bottom_control.setVisibility(View.GONE);
        mEtCommit.requestFocus();
    }


    private void hideInput() {
        v_transparent.setVisibility(View.GONE);
        include_input.setVisibility(View.GONE);
        rl_bottom_control.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog is sized after show(), since its window attributes only apply then. Its width is
     * the screen minus a sixth, so 1080 px gives 900 px.
     */
    private void showStopDialog(){
        mDialog = new android.app.AlertDialog.Builder(ImgTxtLiveActivity.this).create();
        View view = View.inflate(ImgTxtLiveActivity.this,R.layout.dialog_stop_live,null);
        view.findViewById(R.id.tv_dialog_cancel).setOnClickListener(this);
        view.findViewById(R.id.tv_dialog_stop).setOnClickListener(this);
        TextView tv_desc = (TextView) view.findViewById(R.id.tv_desc);
        tv_desc.setText(getString(R.string.confirm_finish_live));
        mDialog.setView(view,0,0,0,0);
        mDialog.show();
        int width = AppContext.getDisplaySize()[0];
        WindowManager.LayoutParams layoutParams = mDialog.getWindow().getAttributes();
        layoutParams.width=width-(width/6);
        layoutParams.height=WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity=Gravity.CENTER;
        mDialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * On report screens the back key is swallowed, so leaving has to go through the stop dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if((keyCode == KeyEvent.KEYCODE_BACK) && (screenType == REPORT)){
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * The share data is built on first use from the title, the image and the share link from the
     * latest fetch. A link that arrives later is not picked up.
     */
    private void share() {
        if (shareUrlInfo == null) {
            UMImage image = new UMImage(this, imageUrl);
            shareUrlInfo = new ShareUrlInfo();
            shareUrlInfo.setTitle("直播间: " +title);
            shareUrlInfo.setContent(getString(R.string.txt_share_title));
            shareUrlInfo.setImage(image);
            shareUrlInfo.setUrl(shareUrl);
        }
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this, this, shareUrlInfo);
        }
        shareDialog.show();

    }

    /**
     * Passes results on to the share SDK so it can finish its callbacks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResult(SHARE_MEDIA share_media) {

    }

    @Override
    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
        AppContext.showToast(R.string.toast_share_failed);
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media) {
        AppContext.showToast(R.string.toast_share_cancel);
    }

    // 滚动监听
    protected int lastTotalItemCount;
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Fires a page load once when the user reaches the bottom. The first condition compares the
     * count with the one seen at the last load, so the same count never triggers twice. mOnLoading
     * blocks overlapping requests until a callback clears it. The last condition skips lists that
     * fit on one screen. For example, with 20 rows, 8 visible and first visible row 12, 12 + 8 >=
     * 20 triggers a load, and lastTotalItemCount is stored as 20.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (lastTotalItemCount != totalItemCount
                && !mOnLoading
                && firstVisibleItem + visibleItemCount >= totalItemCount
                && totalItemCount != visibleItemCount) {
            lastTotalItemCount = totalItemCount;
            mOnLoading = true;
            onLoad();
        }
    }
    /**
     * Set when a paging request starts and cleared in both fetchItems callbacks. Any path that
     * starts a request without an ending callback would leave paging blocked.
     */
    protected boolean mOnLoading=false;
    /**
     * Loads the next page of older entries. It passes toItemId, the id of the last row at the
     * bottom of the list. A toId above zero marks the request as a "load more" call, so loadData
     * appends the results and does not reschedule polling.
     */
    private void onLoad() {
        loadData(false,toItemId);
    }
}
