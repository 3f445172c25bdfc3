package com.prinolor.live.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.recorder.api.LiveSession;
import com.baidu.recorder.api.SessionStateListener;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.Constants;
import com.prinolor.live.app.R;
import com.prinolor.live.app.bean.ChanCommentInfo;
import com.prinolor.live.app.bean.PostInfo;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.bean.req.ReqChanInfo;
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
import com.prinolor.live.app.utils.WCYLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoLiveActivity extends BaseVideoActivity implements SurfaceHolder.Callback{

    private VideoEngine videoEngine;
    private CommentEngine commentEngine;
    private String currentRtmp;
    private boolean isSessionReady = false;
    private LiveSession mLiveSession;
    private SessionStateListener mStateListener = null;
    private SurfaceView mCameraView = null;
    private int mCurrentCamera = -1;
    private Handler mEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case EVENT_RECORDER_NOT_OPEN:
                    break;
                case EVENT_RECORDER_STARTED:
                    ll_reconnect_view.setVisibility(View.GONE);
                    break;
                case EVENT_RECORDER_STOPPED:
                    showReconnectView();
                    break;
                case EVENT_RECORDER_UNKNOWN_ERROR:
                    break;
                case EVENT_LIBRARY_LOADED:
                    break;
                // The live-over event shows the empty view, stops the stream, logs out and closes
                // the activity, in that order.
                case EVENT_LIVE_OVER:
                    ll_empty.setVisibility(View.VISIBLE);
                    AppContext.showToast(R.string.toast_token_error);
                    stopLive();
                    AppContext.getInstance().logout();
                    finish();
                    break;
            }
        }
    };
    private SurfaceHolder mHolder;
    private ReqCommentInfo reqCommentInfo;
    private BaseAdapter mAdapter;
    private EditText mEtCommit;
    private List<PostInfo> mComments;
    private ListView mLvCommits;
    private View mRootChan,mRootLive;
    private View ll_start_live;
    private ListView mChanListView;
    private List<String> chanIds;
    private Map<String,String> mapChanInfo;
    private TextView tv_title,tv_sum;
    private AlertDialog mDialog;
    private View rl_real_view,ll_error_view,rl_bottom_control,include_input;
    private View ll_empty,ll_reconnect_view;
    private View mRootView;
    private String title;
    private int num;
    private View rl_live_top;
    private int lastPosition = -1;
    private int lastTime = 0;

    private int chanId;

    private SimpleDraweeView img_error,img_reconnect;

    private boolean isReconnect;

    private static final int EVENT_RECORDER_STARTED = 0;
    private static final int EVENT_RECORDER_STOPPED = 1;
    private static final int EVENT_RECORDER_UNKNOWN_ERROR = 2;
    private static final int EVENT_RECORDER_NOT_OPEN = 3;
    private static final int EVENT_LIBRARY_LOADED = 4;
    private static final int EVENT_LIVE_OVER = 5;

    private int mVideoWidth = 1280;
    private int mVideoHeight = 720;

    private int mFrameRate = 15;
    /**
     * 1500 * 1000 is 1,500,000 bits per second, requested together with 1280x720 video at 15
     * frames per second.
     */
    private int mBitrate = 1500 * 1000;

    private static final String PUSH_URL = "push_url";
    private static final String SESSION_ID = "session_id";

    private ReqVideo reqVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        // The screen stays on for the whole time the activity is shown, so streaming is not cut
        // off by screen timeout.
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires requestFeature to be called before setContentView, so this must stay
        // above the layout inflation.
        win.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_live);
        findViews();
        initData();
    }

    private void findViews(){
        mCameraView = (SurfaceView) findViewById(R.id.camera);
        mChanListView = (ListView) findViewById(R.id.lv_channel);
        mRootChan = findViewById(R.id.ll_root_select);
        mRootLive = findViewById(R.id.ll_live);
        mRootView = findViewById(R.id.fl_root);
        img_error = (SimpleDraweeView) findViewById(R.id.img_error);
        rl_real_view = findViewById(R.id.rl_real_view);
        ll_error_view = findViewById(R.id.ll_error_view);
        rl_bottom_control = findViewById(R.id.rl_bottom_control);
        include_input = findViewById(R.id.include_input);
        mLvCommits = (ListView) findViewById(R.id.lv_commits);
        mEtCommit = (EditText) findViewById(R.id.et_commit);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_sum = (TextView) findViewById(R.id.tv_sum);
        ll_empty = findViewById(R.id.ll_empty);
        ll_reconnect_view = findViewById(R.id.ll_reconnect_view);
        img_reconnect = (SimpleDraweeView) findViewById(R.id.img_reconnect);
        rl_live_top = findViewById(R.id.rl_live_top);

        ll_start_live = findViewById(R.id.ll_start_live);
        ll_start_live.setOnClickListener(this);
        findViewById(R.id.rl_switch_camera).setOnClickListener(this);
        findViewById(R.id.rl_switch_camera_live).setOnClickListener(this);
        findViewById(R.id.rl_actionbar_left).setOnClickListener(this);
        findViewById(R.id.iv_stop_live).setOnClickListener(this);
        findViewById(R.id.btn_commit).setOnClickListener(this);
        findViewById(R.id.tv_send).setOnClickListener(this);
    }

    private void showLoadingTV(){
        ll_error_view.setVisibility(View.VISIBLE);
        rl_real_view.setVisibility(View.GONE);
        ll_reconnect_view.setVisibility(View.GONE);
        DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(Uri.parse("asset:///video_loading.gif"))
                .setAutoPlayAnimations(true)
                .build();
        img_error.setController(controller);
    }

    private void showErrorTV(){
        ll_error_view.setVisibility(View.VISIBLE);
        ll_reconnect_view.setVisibility(View.GONE);
        rl_real_view.setVisibility(View.GONE);
        DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(Uri.parse("asset:///video_error.gif"))
                .setAutoPlayAnimations(true)
                .build();
        img_error.setController(controller);
    }

    private void showReconnectView(){
        ll_reconnect_view.setVisibility(View.VISIBLE);
        DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(Uri.parse("asset:///video_error.gif"))
                .setAutoPlayAnimations(true)
                .build();
        img_reconnect.setController(controller);
    }

    private void hideTV(){
        ll_error_view.setVisibility(View.GONE);
        rl_real_view.setVisibility(View.VISIBLE);
        ll_reconnect_view.setVisibility(View.GONE);
    }

    private void initData() {
        videoEngine = new VideoEngine();
        commentEngine = new CommentEngine();
        isReconnect = false;
        mCameraView.getHolder().addCallback(this);
        mHolder = mCameraView.getHolder();
        // The back camera is the default. switchCamera toggles between the back and front cameras
        // and changes the camera only when the session allows it.
        mCurrentCamera = CameraInfo.CAMERA_FACING_BACK;
        initStateListener();
        mLvCommits.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the first two rows are the fixed hint items
                if(position > 1){
                    final PostInfo postInfo = mComments.get(position);
                    if(postInfo != null){
                        DialogHelp.getReportDialog(VideoLiveActivity.this,postInfo.getContent(),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                commentEngine.reportComment(postInfo.getComment_id(), new WcyCallback<Integer>() {
                                    @Override
                                    public void onFailure(Request request, IOException e) {

                                    }

                                    @Override
                                    public void onResponse(Integer response) {
                                        // Only response 0 shows feedback. Any other result, and
                                        // any failure, gives no visible response.
                                        if(response == BaseEngine.HTTP_RESULT_OK){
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
        loadChan();
    }

    private void loadChan(){
        showWaitDialog();
        ReqChanInfo reqChanInfo = new ReqChanInfo();
        reqChanInfo.userId = AppContext.getInstance().getUserInfo().getUid();
        reqChanInfo.userToken = AppContext.getInstance().getUserInfo().getToken();
        videoEngine.fetchChans(reqChanInfo, new WcyCallback<ResponseInfo>() {
            @Override
            public void onFailure(Request request, IOException e) {
                hideWaitDialog();
                ll_empty.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(ResponseInfo response) {
                hideWaitDialog();
                if(response.getCode() == BaseEngine.HTTP_RESULT_OK){
                    if(response.getObject() == null){
                        ll_empty.setVisibility(View.VISIBLE);
                    }else{
                        // The response object is assumed to map channel id to channel name. The
                        // cast is unchecked, so a different type fails later when it is used.
                        mapChanInfo = (Map<String, String>) response.getObject();
                        if(mapChanInfo.size() == 0){
                            ll_empty.setVisibility(View.VISIBLE);
                        }else{
                            chanIds = new ArrayList<String>();
                            // The channel list follows the map's key iteration order. lastPosition
                            // indexes into this list.
                            for(String id : mapChanInfo.keySet()){
                                chanIds.add(id);
                            }
                            BaseAdapter baseAdapter = new BaseAdapter() {
                                @Override
                                public int getCount() {
                                    return chanIds.size();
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
                                        convertView = View.inflate(getApplicationContext(), R.layout.item_live_chan, null);
                                    }
                                    TextView tv_chan_name = ViewHolder.get(convertView, R.id.tv_chan_name);
                                    tv_chan_name.setText(mapChanInfo.get(chanIds.get(position)));
                                    // A recycled row takes the highlight of the channel it now shows.
                                    convertView.setBackgroundResource(position == lastPosition
                                            ? R.drawable.drawable_shadow_white_32 : R.color.transparency);
                                    return convertView;
                                }
                            };
                            mChanListView.setAdapter(baseAdapter);
                            mChanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // lastPosition starts at -1, meaning no channel is selected.
                                    // Tapping the row that is already selected does nothing.
                                    if(lastPosition != position){
                                        ll_start_live.setBackgroundResource(R.color.txt_user_base_red);
                                        view.setBackgroundResource(R.drawable.drawable_shadow_white_32);
                                        // getChildAt counts only the rows currently laid out, from
                                        // the first visible one. A null result (the old row
                                        // scrolled off) simply skips clearing the old highlight.
                                        View lastSelectedView = mChanListView.getChildAt(lastPosition
                                                - mChanListView.getFirstVisiblePosition());
                                        if(lastSelectedView != null){
                                            lastSelectedView.setBackgroundResource(R.color.transparency);
                                        }
                                        lastPosition = position;
                                    }
                                }
                            });
                        }
                    }
                }else if(response.getCode() == BaseEngine.HTTP_RESULT_TOKEN_ERROR){
                    // Code 9 ends the live view after 500 ms. EVENT_LIVE_OVER stops the stream,
                    // logs the user out and closes the activity.
                    mEventHandler.sendEmptyMessageDelayed(EVENT_LIVE_OVER,500);
                }else{
                    AppContext.showToast(R.string.toast_network_error);
                }
            }
        });
    }

    private void stopLive(){
        if (mLiveSession != null) {
            mLiveSession.stopRtmpSession();
            mLiveSession.stopPreview();
        }
    }

    private void initBarData(){
        tv_title.setText(title);
        tv_sum.setText(num+"人看过");
    }

    public void GotoLiveVideo(){
        // Going live requires a channel to be selected first, which is why lastPosition must not
        // be negative.
        if(lastPosition < 0){
            AppContext.showToast(R.string.select_chan);
        }else{
            // Channel ids arrive as string keys and must be numeric. Any other key makes parseInt
            // throw.
            chanId = Integer.parseInt(chanIds.get(lastPosition));
            title = mapChanInfo.get(chanIds.get(lastPosition));
            initBarData();
            mRootView.setBackgroundResource(R.color.transparency);
            mRootChan.setVisibility(View.GONE);
            mRootLive.setVisibility(View.VISIBLE);
            showLoadingTV();
            reqVideo = new ReqVideo();
            reqVideo.chanId = chanId;
            reqVideo.userId = AppContext.getInstance().getUserInfo().getUid();
            reqVideo.userToken = AppContext.getInstance().getUserInfo().getToken();
            videoEngine.startVideoLive(reqVideo, new WcyCallback<JSONObject>() {
                @Override
                public void onFailure(Request request, IOException e) {
                    AppContext.showToast("直播失败！");
                    showErrorTV();
                }

                @Override
                public void onResponse(JSONObject response) {
                    // The loading view is replaced in every case. A later error path may switch it
                    // to the error view.
                    hideTV();
                    boolean isHandle = false;
                    if (response != null) {
                        try {
                            int code = response.getInt("code");
                            if (code == BaseEngine.HTTP_RESULT_OK) {
                                if (!response.isNull(PUSH_URL)) {
                                    try {
                                        currentRtmp = response.getString(PUSH_URL);
                                        startVideoRtmp();
                                        isHandle = true;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }else if(code == BaseEngine.HTTP_RESULT_FINISH_ERROR){
                                isHandle = true;
                                AppContext.showToast("直播已经结束，请返回！");
                                showErrorTV();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Every path that neither started the push nor reported an ended live lands
                    // here. This covers a null body, a missing push URL, bad JSON and unknown
                    // codes.
                    if(!isHandle){
                        AppContext.showToast("直播失败！");
                        showErrorTV();
                    }
                }
            });
        }
    }

    private void startVideoRtmp() {
        mCameraView.setOnClickListener(this);
        mCameraView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press asks the session to focus at position (0, 0).
                mLiveSession.focusToPosition(0, 0);
                return true;
            }
        });
        // If preparation has not finished yet, no push starts here. The comment list and its
        // polling are still set up, once: a reconnect retry keeps the list and its poll.
        if (isSessionReady) {
            mLiveSession.startRtmpSession(currentRtmp);
        }
        if (mComments == null) {
            showCommentItem();
        }
    }

    private void initRTMPSession(SurfaceHolder sh) {
        mLiveSession = new LiveSession(this, mVideoWidth, mVideoHeight, mFrameRate, mBitrate, mCurrentCamera);
        mLiveSession.setStateListener(mStateListener);
        mLiveSession.bindPreviewDisplay(sh);
        mLiveSession.prepareSessionAsync();
    }

    public void switchCamera() {
        if(mLiveSession.canSwitchCamera()){
            if (mCurrentCamera == CameraInfo.CAMERA_FACING_BACK) {
                mCurrentCamera = CameraInfo.CAMERA_FACING_FRONT;
                mLiveSession.switchCamera(mCurrentCamera);
            } else {
                mCurrentCamera = CameraInfo.CAMERA_FACING_BACK;
                mLiveSession.switchCamera(mCurrentCamera);
            }
        }
    }

    @Override
    protected void onDestroy() {
        WCYLog.log("onDestroy");
        // The session is released here, so its push does not outlive the activity.
        if (mLiveSession != null) {
            mLiveSession.stopRtmpSession();
            mLiveSession.destroyRtmpSession();
        }
        isSessionReady = false;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (mComments != null) {
            mHandler.sendEmptyMessageDelayed(Constants.COMMENT_REFRESH, 3000);
        }
        if (isReconnect) {
            mHandler.sendEmptyMessageDelayed(Constants.LIVE_RECONNECT, 3000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Both pending polls and pending push retries are dropped while paused. onResume re-arms
        // the poll (message 2) once the live has its comment list, and the retry (message 3) when a
        // reconnect is in progress.
        mHandler.removeMessages(Constants.COMMENT_REFRESH);
        mHandler.removeMessages(Constants.LIVE_RECONNECT);
    }

    private void initStateListener() {
        mStateListener = new SessionStateListener() {
            @Override
            public void onSessionPrepared(int code) {
                WCYLog.log("onSessionPrepared");
                // The session counts as ready even when code is not 0. Later calls to
                // startPreview, stopPreview and startRtmpSession depend on this flag.
                isSessionReady = true;
                if (code == 0) {
                    int realWidth = mLiveSession.getAdaptedVideoWidth();
                    int realHeight = mLiveSession.getAdaptedVideoHeight();
                    // The library may adapt the requested resolution to what the camera supports.
                    // Storing the adapted size makes later preview fitting use the real aspect
                    // ratio.
                    if (realHeight != mVideoHeight  || realWidth != mVideoWidth) {
                        mVideoHeight = realHeight;
                        mVideoWidth = realWidth;
                    }
                }
            }

            @Override
            public void onSessionStarted(int code) {
                WCYLog.log("onSessionStarted code:" + code);
                isReconnect = false;
                mHandler.removeMessages(Constants.LIVE_RECONNECT);
                if (mEventHandler != null) {
                    mEventHandler.sendEmptyMessage(EVENT_RECORDER_STARTED);
                }
            }

            @Override
            public void onSessionStopped(int code) {
                WCYLog.log("onSessionStopped code:" + code);
                // retry pushing every 3 seconds until the session starts again, also when a retried
                // push stops again
                mHandler.removeMessages(Constants.LIVE_RECONNECT);
                mHandler.sendEmptyMessageDelayed(Constants.LIVE_RECONNECT, 3000);
                if (!isReconnect) {
                    isReconnect = true;
                    if (mEventHandler != null) {
                        mEventHandler.sendEmptyMessage(EVENT_RECORDER_STOPPED);
                    }
                }
            }

            @Override
            public void onSessionError(int code) {
                boolean isHandle = false;
                switch (code) {
                    case -5:
                        WCYLog.error("Error occurred while opening Camera!");
                        isHandle = true;
                        break;
                    case -4:
                        WCYLog.error("Error occurred while opening MIC!");
                        isHandle = true;
                        break;
                    case -2:
                        WCYLog.error("Error occurred while connecting to server!");
                        isHandle = true;
                        break;
                    case -3:
                        WCYLog.error("Error occurred while disconnecting from server!");
                        isHandle = true;
                        break;
                    case -1:
                        WCYLog.error("Error occurred while preparing recorder!");
                        isHandle = true;
                        break;
                    case -104:
                        WCYLog.error("There is something wrong with the server!");
                        isHandle = true;
                        onStreamingError();
                        break;
                    case -110:
                        WCYLog.error("Connection timeout while Streaming! Please check your network!");
                        isHandle = true;
                        onStreamingError();
                        break;
                    case -32:
                        WCYLog.error("Packet was refused by server while Streaming! Please use rtmp servicec of BCE@Baidu.com");
                        isHandle = true;
                        onStreamingError();
                        break;
                    case -35:
                        WCYLog.error("Your network connection is too weak to streaming!");
                        isHandle = true;
                        onStreamingError();
                        break;
                }
                // Codes not listed above are reported to the UI as unknown errors and stop the
                // push. The listed streaming errors also stop the push. Camera, microphone and
                // connection errors are only logged.
                if (!isHandle) {
                    if (mEventHandler != null) {
                        mEventHandler.sendEmptyMessage(EVENT_RECORDER_UNKNOWN_ERROR);
                        onStreamingError();
                    }
                }
            }
        };
    }

    private void onStreamingError() {
        // stopRtmpSession returns whether the session was in a state that allows stopping, and
        // only the log line depends on it.
        if (mLiveSession.stopRtmpSession()) {
            WCYLog.error("Stopping Streaming in right state!");
        } else {
            WCYLog.error("Stopping Streaming in wrong state!");
        }
    }

    // 2: poll new comments, 3: retry the push stream
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.COMMENT_REFRESH:
                    if (mIsVisible) {
                        if (reqCommentInfo == null) {
                            reqCommentInfo = new ReqCommentInfo();
                            reqCommentInfo.chanId = chanId;
                            reqCommentInfo.currentPage = 0;
                            reqCommentInfo.size = 20;
                            reqCommentInfo.setToken(AppContext.getInstance().getUserInfo().getToken());
                            reqCommentInfo.setUid(AppContext.getInstance().getUserInfo().getUid());
                        }
                        reqCommentInfo.lastTime = lastTime;
                        commentEngine.fetchComments(reqCommentInfo, new WcyCallback<ChanCommentInfo>() {
                            @Override
                            public void onFailure(Request request, IOException e) {
                                if (mIsVisible) {
                                    mHandler.sendEmptyMessageDelayed(Constants.COMMENT_REFRESH, 3000);
                                }
                            }

                            @Override
                            public void onResponse(ChanCommentInfo response) {
                                if (response != null) {
                                    tv_sum.setText(response.getTotalWatchNum() + getString(R.string.active_num));
                                    if (response.getPostInfos() != null && response.getPostInfos().size() > 0) {
                                        // The create time of the last returned post becomes the
                                        // cursor for the next poll, so each poll asks only for
                                        // comments after it. The last entry is taken as the newest
                                        // one. An empty or null result leaves the cursor
                                        // unchanged.
                                        lastTime = response.getPostInfos().get(response.getPostInfos().size() - 1).getCreateTime();
                                        mComments.addAll(response.getPostInfos());
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                                // Polling continues only while the activity is visible, and each
                                // response (or failed request) schedules the next poll 3 seconds
                                // later.
                                if (mIsVisible) {
                                    mHandler.sendEmptyMessageDelayed(Constants.COMMENT_REFRESH, 3000);
                                }
                            }
                        });
                    }
                    break;
                case Constants.LIVE_RECONNECT:
                    // A retry runs only while a reconnect is pending and the network is up. In
                    // every other case the message re-posts itself every 3 seconds.
                    // onSessionStarted removes pending retries.
                    if (isReconnect && TDevice.isNetworkAvailable()) {
                        startVideoRtmp();
                    } else {
                        mHandler.sendEmptyMessageDelayed(Constants.LIVE_RECONNECT, 3000);
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera:
                showButton();
                break;
            case R.id.rl_actionbar_left:
                stopLive();
                finish();
                break;
            case R.id.rl_switch_camera:
            case R.id.rl_switch_camera_live:
                switchCamera();
                break;
            case R.id.ll_start_live:
                GotoLiveVideo();
                break;
            case R.id.iv_stop_live:
                showStopDialog();
                break;
            case R.id.btn_commit:
                showInput();
                TDevice.toggleSoftKeyboard();
                break;
            case R.id.tv_dialog_stop:
                if(mDialog != null){
                    mDialog.dismiss();
                    stopLive();
                    // The server is told to stop only when the live actually reached the streaming
                    // view. When the error view is showing, no live is ended there.
                    if(ll_error_view.getVisibility() != View.VISIBLE){
                        videoEngine.stopVideoLive(reqVideo, new WcyCallback<Integer>() {
                            @Override
                            public void onFailure(Request request, IOException e) {

                            }

                            @Override
                            public void onResponse(Integer response) {

                            }
                        });
                    }
                    // The activity finishes whether or not the server stop request succeeds. Its
                    // callbacks ignore the result.
                    finish();
                }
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

    private void showInput(){
        include_input.setVisibility(View.VISIBLE);
        rl_bottom_control.setVisibility(View.GONE);
        mEtCommit.requestFocus();
    }

    private void hideInput(){
        // The input bar is hidden 200 ms later, which gives the soft keyboard time to close first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                include_input.setVisibility(View.GONE);
                rl_bottom_control.setVisibility(View.VISIBLE);
            }
        }, 200);
    }

    private void showCommentItem() {
        // The comment list starts with the two hint rows; startVideoRtmp builds it once.
        mComments = new ArrayList<>();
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
                if (convertView == null) {
                    convertView = View.inflate(getApplicationContext(), R.layout.item_commit_live, null);
                }
                TextView tv_content = ViewHolder.get(convertView, R.id.tv_content);
                PostInfo info = mComments.get(position);
                if (info != null) {
                    String content = info.getContent();
                    String name = info.getNickName();
                    // A host value of "1" marks the streamer, whose name gets the anchor suffix.
                    if(!TextUtils.isEmpty(info.getHost()) && info.getHost().equals("1")){
                        name = name + getString(R.string.anchor);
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
        // The first comment poll runs 3 seconds after the list is set up.
        mHandler.sendEmptyMessageDelayed(Constants.COMMENT_REFRESH, 3000);
    }

    private void sendComment() {
        String input = mEtCommit.getText().toString().trim();
        // Input made only of whitespace is trimmed to empty and not sent.
        if (!StringUtils.isEmpty(input)) {
            mEtCommit.clearComposingText();
            mEtCommit.getEditableText().clear();
            mEtCommit.getEditableText().clearSpans();
            mEtCommit.setText(null);
            // The same request object is shared with comment polling, so setting the content here
            // also changes the object that polling reuses.
            if(reqCommentInfo == null){
            reqCommentInfo = new ReqCommentInfo();
            reqCommentInfo.setChanId(chanId);
            reqCommentInfo.setToken(AppContext.getInstance().getUserInfo().getToken());
            reqCommentInfo.setUid(AppContext.getInstance().getUserInfo().getUid());
            }
            reqCommentInfo.setContent(input);
            commentEngine.sendComment(reqCommentInfo, new WcyCallback<Integer>() {
                @Override
                public void onFailure(Request request, IOException e) {
                    AppContext.showToast("发布评论失败！");
                }

                @Override
                public void onResponse(Integer response) {
                    if(response == BaseEngine.HTTP_RESULT_OK){
                        AppContext.showToast("发布评论成功！");
                    }else if(response == 1){
                        AppContext.showToast(R.string.dialog_shutup);
                    }else{
                        AppContext.showToast("发布评论失败！");
                    }
                }
            });
        }
    }

    private void showStopDialog() {
        mDialog = new AlertDialog.Builder(VideoLiveActivity.this).create();
        View view = View.inflate(VideoLiveActivity.this, R.layout.dialog_stop_live, null);
        view.findViewById(R.id.tv_dialog_cancel).setOnClickListener(this);
        view.findViewById(R.id.tv_dialog_stop).setOnClickListener(this);
        mDialog.setView(view, 0, 0, 0, 0);
        // The window attributes are changed after show(), since the dialog window takes its layout
        // when it is shown.
        mDialog.show();
        int width = getWindowManager().getDefaultDisplay().getWidth();
        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        // The dialog takes five sixths of the screen width. With a 1080 pixel screen it is 1080 -
        // 180 = 900 pixels wide.
        params.width = width - width / 6;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        mDialog.getWindow().setAttributes(params);
    }

    private void showButton(){
        if(rl_live_top.getVisibility() == View.VISIBLE){
            rl_live_top.setVisibility(View.GONE);
            rl_real_view.setVisibility(View.GONE);
        }else{
            rl_live_top.setVisibility(View.VISIBLE);
            rl_real_view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        WCYLog.log("surfaceCreated");
        // An existing session (the screen comes back) gets the new surface rebound to it. Only the
        // first surface builds a session, using the stored holder.
        if (mLiveSession != null) {
            mLiveSession.bindPreviewDisplay(holder);
        } else {
            mHolder = holder;
        }
        fitPreviewToParentByResolution(holder, mVideoWidth, mVideoHeight);
        // The session is created from the surface callback because the preview needs a live
        // surface to bind to.
        if (mLiveSession == null) {
            initRTMPSession(mHolder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (isSessionReady) {
            // Preview can only start once the session is prepared. A surface change that arrives
            // before that is ignored.
            mLiveSession.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        WCYLog.log("surfaceDestroyed");
        if (isSessionReady) {
            mLiveSession.stopPreview();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is swallowed, so the user can only leave through the buttons that stop the
        // push first.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void fitPreviewToParentByResolution(SurfaceHolder holder, int width, int height) {
        // The root view's size is 0 until its first layout, so this only gives useful numbers once
        // the surface exists, as it does in surfaceCreated.
        int parentHeight = this.getWindow().getDecorView().getRootView().getHeight();
        int parentWidth = this.getWindow().getDecorView().getRootView().getWidth();

        // swap width and height in portrait
        if (this.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The XOR swap exchanges width and height without a temporary, so 1280x720 becomes
            // 720x1280 to match a portrait screen. It only works because width and height are
            // separate variables.
            width ^= height;
            height ^= width;
            width ^= height;
        }
        int previewWidth = parentWidth;
        int previewHeight = parentHeight;
        // This compares the aspect ratios by cross-multiplying instead of dividing, so integer
        // truncation cannot flip the result. If the video is relatively taller than the parent,
        // the full height is kept and the width shrinks. Otherwise the full width is kept and the
        // height shrinks. The preview always fits inside the parent and keeps the video's shape.
        if (width * parentHeight > height * parentWidth) {
            // For a 720x1280 video in a 1080x2160 parent, 720*2160 = 1555200 is greater than
            // 1280*1080 = 1382400, so this branch is taken. It gives a height of
            // 1280*1080/720 = 1920, and the width stays 1080.
            previewHeight = height * parentWidth / width;
        } else {
            // For a 720x1280 video in a 1080x1920 parent, the two products are equal (1382400), so
            // this branch gives a width of 720*1920/1280 = 1080 and the parent size is used
            // unchanged. Integer division truncates any remainder.
            previewWidth = width * parentHeight / height;
        }
        holder.setFixedSize(previewWidth, previewHeight);
    }
}
