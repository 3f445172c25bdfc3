package com.prinolor.live.app.activity;

import android.media.MediaPlayer;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;

/**
 * 全屏播放一个视频（extra url：网络地址或本地路径），可暂停/继续。
 */
public class VideoPlayActivity extends BaseActivity {

    private VideoView mVideoView;
    private ImageView mPlayImg;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_play;
    }

    @Override
    public void initView() {
        // Hides the status bar so the video fills the whole screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideActionBar();
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mPlayImg = (ImageView) find(R.id.iv_play, this);
    }

    @Override
    public void initData() {
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts as soon as the source is ready. The icon is updated after
                // start() so it shows the pause state.
                mVideoView.start();
                updatePlayImg();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                updatePlayImg();
            }
        });
        // Returning true marks the error as handled, so VideoView shows no dialog of its own and
        // does not call the completion listener.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AppContext.showToast(R.string.play_failed);
                updatePlayImg();
                return true;
            }
        });
        // Preparation is asynchronous, and playback begins in onPrepared above.
        mVideoView.setVideoPath(getIntent().getStringExtra("url"));
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise, so call it after every state
     * change.
     */
    private void updatePlayImg() {
        mPlayImg.setImageResource(mVideoView.isPlaying() ? R.drawable.video_pause : R.drawable.video_play);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_play:
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                } else {
                    mVideoView.start();
                }
                updatePlayImg();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only when playing so the icon stays in step. Playback is then resumed with the
        // play button.
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            updatePlayImg();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player along with the activity.
        mVideoView.stopPlayback();
    }
}
