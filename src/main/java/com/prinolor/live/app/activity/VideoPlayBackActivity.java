package com.prinolor.live.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.widget.VideoView;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.Constants;
import com.prinolor.live.app.R;
import com.prinolor.live.app.ShareDialog;
import com.prinolor.live.app.bean.ChanCommentInfo;
import com.prinolor.live.app.bean.PlayInfo;
import com.prinolor.live.app.bean.PostInfo;
import com.prinolor.live.app.bean.ShareUrlInfo;
import com.prinolor.live.app.bean.VideoDesInfo;
import com.prinolor.live.app.bean.ViewInfo;
import com.prinolor.live.app.bean.req.ReqCommentInfo;
import com.prinolor.live.app.bean.req.ReqVideo;
import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.engine.CommentEngine;
import com.prinolor.live.app.engine.VideoEngine;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.prinolor.live.app.utils.DialogHelp;
import com.prinolor.live.app.utils.StringUtils;
import com.prinolor.live.app.utils.TDevice;
import com.prinolor.live.app.utils.ViewHolder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 视频回放界面
 */
public class VideoPlayBackActivity extends BaseVideoActivity implements UMShareListener {

    private SimpleDraweeView img_error;
    private View ll_error_view, rl_real_view;
    private TextView tv_current_time, tv_total_time;
    private SeekBar mSeekBar;
    private VideoView mVideoView;
    private TextView tv_error_msg;
    private ImageView iv_video_stop;
    private TextView tv_perspective;
    private TextView tv_active;
    private TextView tv_title;
    private View include_input;
    private View ll_bottom;
    private View ll_bottom_control;
    private View rl_top_control;
    private EditText mEtCommit;

    private int chanId;
    private String title;
    private String num;
    private String imageUrl;
    private String[] viewNames;
    private boolean isPraise;
    private AlertDialog mDialog;

    private VideoEngine videoEngine;
    private ReqVideo reqVideo;

    private List<ViewInfo> views;

    private ViewInfo currentViewInfo;
    private ReqCommentInfo reqCommentInfo;
    private CommentEngine commentEngine;

    private VideoDesInfo videoDesInfo;
    private long mLastPosition = 0;

    private static final int PROGRESS_INTERVAL_TIME = 1000;
    private List<PostInfo> mComments;
    private ListView mLvCommits;
    private BaseAdapter mAdapter;
    private int currentPlay = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_back_play);
        img_error = findViewById(R.id.img_error);
        ll_error_view = findViewById(R.id.ll_error_view);
        rl_real_view = findViewById(R.id.ll_bottom);
        tv_current_time = findViewById(R.id.tv_current_time);
        tv_total_time = findViewById(R.id.tv_total_time);
        mSeekBar = findViewById(R.id.sb_seek);
        mVideoView = findViewById(R.id.video_view);

        tv_error_msg = findViewById(R.id.tv_error_msg);
        iv_video_stop = findViewById(R.id.iv_video_stop);
        tv_perspective = findViewById(R.id.tv_perspective);
        tv_active = findViewById(R.id.tv_active);
        tv_title = findViewById(R.id.tv_title);

        include_input = findViewById(R.id.include_input);
        ll_bottom_control = findViewById(R.id.ll_bottom_control);
        ll_bottom = findViewById(R.id.ll_bottom);
        rl_top_control = findViewById(R.id.rl_top_control);
        iv_praise = (ImageView) findViewById(R.id.iv_praise);
        mEtCommit = (EditText) findViewById(R.id.et_commit);
        mLvCommits = (ListView) findViewById(R.id.lv_commits);

        findViewById(R.id.ll_btn_close).setOnClickListener(this);
        findViewById(R.id.ll_perspective).setOnClickListener(this);
        findViewById(R.id.ll_comment).setOnClickListener(this);
        findViewById(R.id.tv_send).setOnClickListener(this);
        findViewById(R.id.ll_video_stop).setOnClickListener(this);
        findViewById(R.id.ll_praise).setOnClickListener(this);
        findViewById(R.id.ll_share).setOnClickListener(this);
        findViewById(R.id.view).setOnClickListener(this);

        chanId = getIntent().getIntExtra("chan_id", 0);
        title = getIntent().getStringExtra("title");
        num = getIntent().getStringExtra("num");
        imageUrl = getIntent().getStringExtra("image_url");

        initBarData();

        if (chanId > 0) {
            init();
        }

        mLvCommits.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows 0 and 1 are the two fixed entries added in showCommentItem and have no
                // comment_id, so only rows from index 2 onward can be reported.
                if (position > 1) {
                    final PostInfo postInfo = mComments.get(position);
                    if (postInfo != null) {
                        DialogHelp.getReportDialog(VideoPlayBackActivity.this, postInfo.getContent(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                commentEngine.reportComment(postInfo.getComment_id(), new WcyCallback<Integer>() {
                                    @Override
                                    public void onFailure(Request request, IOException e) {

                                    }

                                    @Override
                                    public void onResponse(Integer response) {
                                        // A response of 0 means the report was accepted. Failures
                                        // and other codes are silently ignored.
                                        if (response == BaseEngine.HTTP_RESULT_OK) {
                                            AppContext.showToast("举报成功，系统会尽快处理");
                                        }
                                    }
                                });
                            }
                        }).show();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // mLastPosition is only set in onPause, so this seek-and-resume happens only when
        // returning from a pause with a nonzero position. The value is the player's position
        // inside the current segment, not the whole-view position.
        if (mVideoView != null && mLastPosition != 0) {
            mVideoView.seekTo((int) mLastPosition);
            mVideoView.start();
        }
        // Any pending message 2 is removed before a new one is sent, so only one comment poll
        // chain runs at a time.
        mHandler.removeMessages(Constants.COMMENT_REFRESH);
        mHandler.sendEmptyMessage(Constants.COMMENT_REFRESH);
    }

    @Override
    public void onPause() {
        if (mVideoView != null) {
            mLastPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
        super.onPause();
        MobclickAgent.onPause(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stops the comment poll while the activity is paused; onResume starts it again.
        mHandler.removeMessages(Constants.COMMENT_REFRESH);
    }

    private void initBarData() {
        tv_title.setText(title);
        if (StringUtils.isEmpty(this.num)) {
            this.num = "0";
        }
        tv_active.setText(this.num + "人看过");
    }

    private void init() {
        commentEngine = new CommentEngine();
        videoEngine = new VideoEngine();

        reqVideo = new ReqVideo();
        reqVideo.setChanId(chanId);
        reqVideo.setUserId(AppContext.getInstance().getUserInfo().getUid());
        reqVideo.setUserToken(AppContext.getInstance().getUserInfo().getToken());

        showLoadingTV();

        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Stops the progress tick after an error. Returning false leaves the error to the
                // player's default handling.
                mHandler.removeMessages(1);
                return false;
            }
        });
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                mHandler.removeMessages(1);
                // A view's video is a list of segments that play one after another. When one
                // finishes, the next is loaded; only after the last segment does the user see the
                // end-of-view toast.
                List<PlayInfo> playInfos = currentViewInfo.getPlayInfos();
                // The progress tick was removed above and is only restarted by onPrepared, so it
                // starts again when the next segment is loaded.
                if (currentPlay >= playInfos.size() - 1) {
                    AppContext.showToast("当前视角播放结束");
                } else {
                    currentPlay += 1;
                    mVideoView.setVideoURI(Uri.parse(playInfos.get(currentPlay).getPlayUrl()));
                }
            }
        });
        mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                return false;
            }
        });
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Message 1 is the progress tick. It is first scheduled here, once the player is
                // prepared, so updateProgress never runs against a source that isn't loaded yet.
                mHandler.sendEmptyMessageDelayed(1, PROGRESS_INTERVAL_TIME);
                hideWaitDialog();
            }
        });

        mVideoView.setMediaController(new IMediaController() {
            @Override
            public void setMediaPlayer(MediaPlayerControl mediaPlayerControl) {
            }

            @Override
            public void show() {
                // The player calls this to toggle the top bar and the bottom bar together.
                if (rl_top_control.getVisibility() == View.VISIBLE) {
                    rl_top_control.setVisibility(View.GONE);
                    ll_bottom.setVisibility(View.GONE);
                } else {
                    rl_top_control.setVisibility(View.VISIBLE);
                    ll_bottom.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void show(int timeout) {

            }

            @Override
            public void hide() {

            }

            @Override
            public boolean isShowing() {
                return false;
            }

            @Override
            public void setEnabled(boolean enabled) {

            }

            @Override
            public void setAnchorView(View view) {

            }

        });

        mEtCommit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                if (event != null) {
                    if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Enter is turned into a newline in the text and the event is consumed, so
                        // the key adds a line break instead of firing an editor action.
                        v.setText(v.getText() + "\n");
                        mEtCommit.setSelection(v.getText().length());
                        return true;
                    }
                }
                return false;
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mHandler.removeMessages(1);
                int progress = seekBar.getProgress();
                // Seek bar progress is a percentage, 0 to 100, of the whole view's total time; for
                // example, progress 40 with a total time of 600000 ms gives a target of 240000 ms.
                long currentPosition = progress * currentViewInfo.getTotalTime() / 100;
                List<PlayInfo> playInfos = currentViewInfo.getPlayInfos();
                int seekPlay = 0;
                long total = 0;
                // The segments are walked in order, summing their durations until the running
                // total passes the target, so seekPlay ends on the segment that holds it; with
                // durations 200000 and 400000 ms and a target of 240000 ms the loop stops at index
                // 1 with a total of 600000 ms. The end of the bar (progress 100) stays in the last
                // segment.
                for (; seekPlay < playInfos.size(); ++seekPlay) {
                    //计算当前定位的断点
                    PlayInfo playInfo = playInfos.get(seekPlay);
                    total += playInfo.getDuration();
                    if (currentPosition < total || seekPlay == playInfos.size() - 1) {
                        break;
                    }
                }
                // This turns the whole-view position into an offset inside the chosen segment:
                // 400000 - (600000 - 240000) = 40000 ms. Segment 0 needs no change because its
                // offset is already the whole-view position.
                if (seekPlay > 0) {
                    currentPosition =  playInfos.get(seekPlay).getDuration() - (total - currentPosition);
                }
                // currentPlay must follow the chosen segment, because both updateProgress and the
                // completion listener index the play list with it.
                currentPlay = seekPlay;
                mVideoView.setVideoURI(Uri.parse(playInfos.get(seekPlay).getPlayUrl()));
                mVideoView.seekTo(currentPosition);
            }
        });

        videoEngine.fetchVideoInfo(reqVideo, new WcyCallback<VideoDesInfo>() {
            @Override
            public void onFailure(Request request, IOException e) {
                showErrorTV();
            }

            @Override
            public void onResponse(VideoDesInfo response) {
                if (response != null) {
                    videoDesInfo = response;
                    hideTV();
                    // The server sends praise as an int, where 1 means already praised.
                    isPraise = response.getPraise() == 1;//是否已经点赞
                    if (isPraise) {
                        // already praised: the icon shows it and the next tap on ll_praise unpraises
                        iv_praise.setImageResource(R.drawable.btn_praise_selected);
                    }
                    views = response.getViews();
                    // Playback starts only when the first view has a positive total time and its
                    // first segment has a URL. Every other response, including a null one, falls
                    // through to the error state.
                    if (views.size() > 0 && views.get(0).getTotalTime() > 0
                            && !StringUtils.isEmpty(views.get(0).getPlayInfos().get(0).getPlayUrl())) {
                        currentViewInfo = views.get(0);
                        tv_perspective.setText(currentViewInfo.getViewName());
                        currentPlay = 0;
                        mVideoView.setVideoURI(Uri.parse(views.get(0).getPlayInfos().get(0).getPlayUrl()));
                        return;
                    }
                }
                showErrorTV();
            }
        });

        mEtCommit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                if (event != null) {
                    if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        v.setText(v.getText() + "\n");
                        mEtCommit.setSelection(v.getText().length());
                        return true;
                    }
                }
                return false;
            }
        });

        showCommentItem();
    }

    /**
     * 显示自定义评论
     */
    private void showCommentItem() {
        // The list always starts with these two local entries; the comments fetched by message 2
        // are appended after them.
        mComments = new ArrayList<>();
        PostInfo commentInfo = new PostInfo();
        PostInfo commentInfo1 = new PostInfo();
        commentInfo.setContent(getString(R.string.comment_item1));
        commentInfo1.setContent(getString(R.string.comment_item2));
        mComments.add(commentInfo);
        mComments.add(commentInfo1);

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
                if (convertView == null) {
                    convertView = View.inflate(getApplicationContext(), R.layout.item_commit_live, null);
                }
                TextView tv_content = ViewHolder.get(convertView, R.id.tv_content);
                PostInfo item = mComments.get(position);

                if (item != null) {
                    String text = item.getContent();
                    String name = item.getNickName();
                    if (!TextUtils.isEmpty(item.getHost()) && item.getHost().equals("1")) {//判断是否为主播
                        name = name + getString(R.string.anchor);//主播
                    }
                    if (!StringUtils.isEmpty(name)) {
                        text = name + ": " + text;
                    }
                    tv_content.setText(text);
                }
                return convertView;
            }
        };
        mLvCommits.setAdapter(mAdapter);
    }

    /**
     * 发布评论
     */
    private void sendComment() {
        String commit = mEtCommit.getText().toString().trim();

        if (!StringUtils.isEmpty(commit)) {
            mEtCommit.clearComposingText();
            // The input is cleared before the request goes out, so the text is gone even if
            // sending fails.
            mEtCommit.getEditableText().clear();
            mEtCommit.getEditableText().clearSpans();
            mEtCommit.setText(null);

            // The request is created once and reused. If the poll in message 2 created it first,
            // it is shared here and only its content changes.
            if (reqCommentInfo == null) {
                reqCommentInfo = new ReqCommentInfo();
                reqCommentInfo.setChanId(chanId);
                reqCommentInfo.setToken(AppContext.getInstance().getUserInfo().getToken());
                reqCommentInfo.setUid(AppContext.getInstance().getUserInfo().getUid());
            }
            reqCommentInfo.setContent(commit);
            commentEngine.sendComment(reqCommentInfo, new WcyCallback<Integer>() {
                @Override
                public void onFailure(Request request, IOException e) {
                    AppContext.showToast("发布评论失败！");
                }

                @Override
                public void onResponse(Integer response) {
                    // 0 means the comment was posted and 1 means the user is muted
                    // (dialog_shutup); any other code counts as a failure.
                    if (response == BaseEngine.HTTP_RESULT_OK) {
                        AppContext.showToast("发布评论成功！");
                    } else if (response == 1) {
                        AppContext.showToast(R.string.dialog_shutup);
                    } else {
                        AppContext.showToast("发布评论失败！");
                    }
                }
            });
        }
    }

    /**
     * 加载等待状态
     */
    private void showLoadingTV() {
        ll_error_view.setVisibility(View.VISIBLE);
        rl_real_view.setVisibility(View.GONE);
        DraweeController controller = Fresco.newDraweeControllerBuilder()//
                .setUri(Uri.parse("asset:///video_loading.gif"))//
                .setAutoPlayAnimations(true)//
                .build();
        img_error.setController(controller);
        tv_error_msg.setText(R.string.live_loading);
    }

    /**
     * 显示错误状态
     */
    private void showErrorTV() {
        ll_error_view.setVisibility(View.VISIBLE);
        rl_real_view.setVisibility(View.GONE);
        DraweeController controller = Fresco.newDraweeControllerBuilder()//
                .setUri(Uri.parse("asset:///video_error.gif"))//
                .setAutoPlayAnimations(true)//
                .build();
        img_error.setController(controller);
        tv_error_msg.setText(R.string.live_error_network);
    }

    /**
     * 隐藏提示
     */
    private void hideTV() {
        ll_error_view.setVisibility(View.GONE);
        rl_real_view.setVisibility(View.VISIBLE);
    }

    /**
     * The whole-view position is the sum of the durations of every segment before currentPlay plus
     * the player's position inside the current one. For example, with a first segment of 200000 ms
     * and 40000 ms played in the second, the position is 240000 ms.
     */
    private void updateProgress() {
        if (mVideoView != null && mSeekBar != null && currentViewInfo != null) {
            //计算当前播放到那个位置
            long currentPosition = 0;
            List<PlayInfo> playInfos = currentViewInfo.getPlayInfos();
            for (int i = 0; i < currentPlay; ++i) {
                currentPosition += playInfos.get(i).getDuration();
            }
            currentPosition += mVideoView.getCurrentPosition();
            if (currentViewInfo.getTotalTime() > 0) {
                // The position is scaled to the 0 to 100 range that onStopTrackingTouch reads
                // back. The totalTime > 0 check keeps the division from running on zero.
                long position = 100 * currentPosition / currentViewInfo.getTotalTime();
                mSeekBar.setProgress((int) position);
            }
            // The mm:ss pattern formats the millisecond count as a date, so anything past 59:59
            // wraps around the hour. In UTC the count reads as it is, whatever the device's zone.
            SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            tv_current_time.setText(sdf.format(currentPosition));
            tv_total_time.setText(sdf.format(currentViewInfo.getTotalTime()));
        }
    }

    /**
     * 显示获取视频视角列表对话框
     */
    private void showPerspectiveDialog() {
        // The view names are built only on the first call, and only after the video info has
        // arrived.
        if (viewNames == null && videoDesInfo != null) {
            viewNames = new String[views.size()];
            List<ViewInfo> viewInfos = videoDesInfo.getViews();
            for (int i = 0; i < viewInfos.size(); i++) {
                viewNames[i] = viewInfos.get(i).getViewName();
            }
        }
        mDialog = new AlertDialog.Builder(this).create();
        View view = View.inflate(this, R.layout.dialog_select_perspective, null);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return views.size();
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
                    convertView = View.inflate(getApplication(), R.layout.item_dialog_perspective, null);
                }
                TextView header_text = ViewHolder.get(convertView, R.id.header_text);
                header_text.setText(viewNames[position]);
                return convertView;
            }
        });
        // With more than five views, the list is capped at 280 dp so the dialog stays on screen.
        if (views.size() > 5) {
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = (int) TDevice.dpToPixel(280);
            listView.setLayoutParams(params);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Views are compared by reference. Choosing the current view again only closes the
                // dialog.
                if (currentViewInfo != views.get(position)) {//比较是否与当前视角一致
                    tv_perspective.setText(viewNames[position]);//与当前视角不一致就切换视角
                    currentViewInfo = views.get(position);
                    //立即更改播放按钮状态
                    iv_video_stop.setImageResource(R.drawable.video_pause);
                    // A new view always starts from its first segment.
                    currentPlay = 0;
                    //切换新的视角
                    tv_perspective.setText(currentViewInfo.getViewName());
                    mVideoView.setVideoURI(Uri.parse(currentViewInfo.getPlayInfos().get(currentPlay).getPlayUrl()));
                }
                mDialog.dismiss();
            }
        });
        mDialog.setView(view, 0, 0, 0, 0);
        mDialog.show();
        int width = AppContext.getDisplaySize()[0];
        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        // The dialog takes five sixths of the screen width; for example, 1080 px gives 900 px.
        params.width = width - width / 6;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        mDialog.getWindow().setAttributes(params);
    }

    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 refreshes the progress bar every PROGRESS_INTERVAL_TIME ms, and message 2
            // polls for comments. Both stop rescheduling themselves once mIsVisible is false.
            switch (msg.what) {
                case 1:
                    if (mIsVisible) {
                        updateProgress();
                        sendEmptyMessageDelayed(1, PROGRESS_INTERVAL_TIME);
                    }
                    break;
                case Constants.COMMENT_REFRESH:
                    if (mIsVisible) {
                        // The request is created once and reused. If sendComment created it first,
                        // the paging fields set here are skipped.
                        if (reqCommentInfo == null) {
                            reqCommentInfo = new ReqCommentInfo();
                            reqCommentInfo.chanId = chanId;
                            reqCommentInfo.currentPage = 0;
                            reqCommentInfo.size = 20;
                            reqCommentInfo.setToken(AppContext.getInstance().getUserInfo().getToken());
                            reqCommentInfo.setUid(AppContext.getInstance().getUserInfo().getUid());
                        }
                        // lastTime is the create time of the newest comment seen so far; it is
                        // sent back so the next fetch only returns comments newer than that.
                        reqCommentInfo.lastTime = lastTime;
                        commentEngine.fetchComments(reqCommentInfo, new WcyCallback<ChanCommentInfo>() {
                            @Override
                            public void onFailure(Request request, IOException e) {
                                if (mIsVisible) {
                                    mHandler.removeMessages(Constants.COMMENT_REFRESH);
                                    mHandler.sendEmptyMessageDelayed(Constants.COMMENT_REFRESH, 3000);
                                }
                            }

                            @Override
                            public void onResponse(ChanCommentInfo response) {
                                if (response != null) {
                                    tv_active.setText(response.getTotalWatchNum() + getString(R.string.participate_num));
                                    if (response.getPostInfos() != null && response.getPostInfos().size() > 0) {
                                        lastTime = response.getPostInfos().get(response.getPostInfos().size() - 1).getCreateTime();
                                        mComments.addAll(response.getPostInfos());
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                                // The next poll is scheduled 3000 ms after a response (or a failed
                                // fetch) arrives, not at a fixed rate.
                                if (mIsVisible) {
                                    mHandler.removeMessages(Constants.COMMENT_REFRESH);
                                    mHandler.sendEmptyMessageDelayed(Constants.COMMENT_REFRESH, 3000);
                                }
                            }
                        });
                    }
                    break;
            }
        }
    };

    private void showInput() {
        include_input.setVisibility(View.VISIBLE);
        ll_bottom_control.setVisibility(View.GONE);
        mEtCommit.requestFocus();
    }

    private void hideInput() {
        // The input is hidden 200 ms later, which gives the soft keyboard time to close first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                include_input.setVisibility(View.GONE);
                ll_bottom_control.setVisibility(View.VISIBLE);
            }
        }, 200);
    }

    private int lastTime = 0;
    private ImageView iv_praise;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view:
                onVideoViewClick();
                break;
            case R.id.ll_share://分享
                if (!AppContext.isLogin) {
                    AppContext.showToast("请先登陆！");
                } else {
                    share();
                }
                break;
            case R.id.ll_btn_close://关闭视频界面
                finish();
                break;
            case R.id.ll_video_stop://暂停或开始播放
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                    mHandler.removeMessages(1);
                    iv_video_stop.setImageResource(R.drawable.video_play);
                } else {
                    mVideoView.start();
                    iv_video_stop.setImageResource(R.drawable.video_pause);
                    mHandler.sendEmptyMessageDelayed(1, PROGRESS_INTERVAL_TIME);
                }
                break;
            case R.id.ll_perspective://弹出视频切换框
                // The view picker opens only when there is more than one view (none before the
                // video info has loaded).
                if (views != null && views.size() > 1) {
                    showPerspectiveDialog();
                }
                break;
            case R.id.ll_praise:
                if (!AppContext.isLogin) {
                    AppContext.showToast("请先登陆！");
                } else {
                    if (isPraise) {
                        isPraise = false;
                        iv_praise.setImageResource(R.drawable.btn_praise_normal);
                        // The local state and icon change right away. The request is sent with no
                        // callback, so a failed request is not rolled back.
                        videoEngine.unPraise(reqVideo, null);
                    } else {
                        isPraise = true;
                        iv_praise.setImageResource(R.drawable.btn_praise_selected);
                        videoEngine.praise(reqVideo, null);
                    }
                }
                break;
            case R.id.ll_comment://弹出评论输入框
                if (!AppContext.isLogin) {
                    AppContext.showToast("请先登陆！");
                } else {
                    showInput();
                    TDevice.toggleSoftKeyboard();
                }
                break;
            case R.id.tv_send://进行发送
                TDevice.hideSoftKeyboard(mEtCommit);
                sendComment();
                hideInput();
                break;
        }
    }

    private boolean isHideBottomView;

    /**
     * 在视频界面进行点击操作事件
     */
    private void onVideoViewClick() {
        if (include_input.getVisibility() == View.VISIBLE) {
            TDevice.hideSoftKeyboard(mEtCommit);
            hideInput();
        } else {
            if (rl_top_control.getVisibility() == View.VISIBLE) {
                rl_top_control.setVisibility(View.GONE);
                // isHideBottomView records whether this tap hid the bottom bar, so that the next
                // tap shows it again only in that case.
                if (ll_bottom.getVisibility() == View.GONE) {
                    isHideBottomView = false;
                } else {
                    isHideBottomView = true;
                    ll_bottom.setVisibility(View.GONE);
                }
            } else {
                rl_top_control.setVisibility(View.VISIBLE);
                if (isHideBottomView) {
                    ll_bottom.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private ShareUrlInfo shareUrlInfo;
    private ShareDialog shareDialog;

    /**
     * 开启分享
     */
    private void share() {
        // Sharing needs the share link from the loaded video info and a non-null image URL;
        // otherwise the tap does nothing.
        if (videoDesInfo != null && this.imageUrl != null) {
            if (shareUrlInfo == null) {
                UMImage image = new UMImage(this, this.imageUrl);
                shareUrlInfo = new ShareUrlInfo();
                shareUrlInfo.setTitle("视频: " + this.title);
                shareUrlInfo.setContent(getString(R.string.txt_share_title));
                shareUrlInfo.setImage(image);
                shareUrlInfo.setUrl(videoDesInfo.getShareLink());
            }
            if (shareDialog == null) {
                shareDialog = new ShareDialog(this, this, shareUrlInfo);
            }
            shareDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to the share API so it can finish sign-ins and shares started
        // from the share dialog.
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
}
