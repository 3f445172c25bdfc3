package com.prinolor.live.app.test;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.duanqu.qupai.android.app.QupaiServiceImpl;
import com.duanqu.qupai.editor.EditorResult;
import com.duanqu.qupai.recorder.EditorCreateInfo;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.activity.MainActivity;
import com.prinolor.live.app.activity.VideoPlayActivity;
import com.prinolor.live.app.utils.FileSizeUtil;
import com.prinolor.live.app.utils.WCYLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holding the audio button records from the microphone, the video button plays the last recording,
 * and the main button opens MainActivity.
 */
public class TestActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {
    private TextView timeTxt;
    private MediaRecorder mediaRecorder;
    private String audioPath;
    private MediaPlayer mediaPlayer;
    private String videoPath;
    private EditorCreateInfo createInfo;
    private SimpleDateFormat dateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        timeTxt = (TextView) findViewById(R.id.txt_time);
        findViewById(R.id.btn_video).setOnClickListener(this);
        findViewById(R.id.btn_main).setOnClickListener(this);
        findViewById(R.id.btn_audio).setOnTouchListener(this);
        // Millisecond precision keeps file names distinct for recordings started within the same
        // second.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        createInfo = new EditorCreateInfo();
        createInfo.setSessionCreateInfo(AppContext.getInstance().getCreateInfo());
        createInfo.setNextIntent(null);
        createInfo.setOutputThumbnailSize(320, 240);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_video:
                startPlayRecord();
                break;
            case R.id.btn_main:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.btn_audio) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startRecord();
                    break;
                case MotionEvent.ACTION_UP:
                    stopRecord();
                    break;
            }
        }
        // Returning false lets the view's own touch handling run too; ACTION_UP only arrives if
        // that handling consumes ACTION_DOWN.
        return false;
    }

    private void startRecord() {
        try {
            //设置存放文件名
            String date = dateFormat.format(new Date());
            audioPath = AppContext.getInstance().getAudioPath() + File.separator + date + ".mp3";
            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires this order: source, format, encoder, file, then prepare
            // before start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(audioPath);
            mediaRecorder.prepare();
            //开始录制
            mediaRecorder.start();
            AppContext.showToast("开始录制");
        } catch (Exception e) {
            // On failure the half-built recorder is released and nulled so stopRecord skips it,
            // and the partial file is deleted.
            e.printStackTrace();
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
            mediaRecorder = null;
            AppContext.showToast("录制失败了 start");
            FileSizeUtil.deleteFile(audioPath);
        }
    }

    private void stopRecord() {
        if (mediaRecorder != null) {
            try {
                // stop() throws when no valid data was recorded, e.g. after a very short press;
                // the file is then deleted.
                mediaRecorder.stop();
                AppContext.showToast("结束录制");
            } catch (Exception e) {
                e.printStackTrace();
                AppContext.showToast("录制失败了 stop");
                FileSizeUtil.deleteFile(audioPath);
            } finally {
                // Runs whether stop succeeded or not, so each recorder is released once.
                mediaRecorder.release();
                mediaRecorder = null;
            }

        }
    }

    private void startPlayRecord() {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        WCYLog.log("onCompletion");
                        // Clearing audioPath means the next press plays the fallback stream, not
                        // the same recording.
                        audioPath = null;
                        mediaPlayer.reset();
                    }
                });
            }
            // The player is created once and reused; reset() returns it to idle so a new data
            // source can be set.
            mediaPlayer.reset();
            if (audioPath != null) {
                mediaPlayer.setDataSource(audioPath);
            } else {
                mediaPlayer.setDataSource(this, Uri.parse("http://static.iyuba.com/sounds/voa/201508/5189.mp3"));
            }
            // prepare() is synchronous, so start runs only after the source has loaded.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            AppContext.showToast(R.string.play_failed);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    private void stopPlayRecord() {

    }

    private void startVideo() {
        //设置存放文件名
        String date = dateFormat.format(new Date());
        videoPath = AppContext.getInstance().getVideoPath() + File.separator + date + ".mp4";
        createInfo.setOutputVideoPath(videoPath);
        // The thumbnail sits next to the video with .png appended, e.g. name.mp4.png.
        createInfo.setOutputThumbnailPath(videoPath + ".png");
        new QupaiServiceImpl.Builder()
                .setEditorCreateInfo(createInfo)
                .build()
                .showRecordPage(this, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result opens the player, which gets videoPath from startVideo rather
        // than the path in the result.
        if (resultCode == Activity.RESULT_OK) {
            EditorResult result = new EditorResult(data);
            WCYLog.log("path is " + result.getPath());
            Intent intent = new Intent(this, VideoPlayActivity.class);
            intent.putExtra("url", videoPath);
            startActivity(intent);
        }
    }
}
