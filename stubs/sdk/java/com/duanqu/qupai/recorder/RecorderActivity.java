// Stand-in for the Qupai recorder SDK's recording page (plain stand-in, not the SDK): the camera
// preview (back camera) with one record button; android.hardware.Camera and android.media.MediaRecorder record to
// the requested output path (stopping by itself at the session's duration limit), a frame of the
// recording becomes the PNG thumbnail at the requested size, and the result (EditorResult's keys) goes
// back to the caller and, when set, to the next Intent. A missing or empty recording shows "录制失败"
// and the page stays open; leaving the page without a recording returns RESULT_CANCELED.
// Unless the licence answer that AuthService stored is a success (2xx), the page shows the stored
// message and closes with RESULT_CANCELED, recording nothing.
package com.duanqu.qupai.recorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.qupai.editor.EditorResult;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.utils.AppGlobalSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class RecorderActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {
    public static final String EXTRA_CREATE_INFO = "qupai.recorder.create_info";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private EditorCreateInfo mCreateInfo;
    private VideoSessionCreateInfo mSessionInfo;
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private MediaRecorder mRecorder;
    private long mStartTime;
    private Button mRecordBtn;
    private TextView mTimeTxt;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - mStartTime) / 1000;
            mTimeTxt.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        AppGlobalSetting setting = new AppGlobalSetting(this);
        if (setting.getIntGlobalItem("qupai.minisdk.auth.error.code", -1) / 100 != 2) {
            Toast.makeText(this, setting.getStringGlobalItem("qupai.minisdk.auth.error.message", ""),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mCreateInfo = getIntent().getParcelableExtra(EXTRA_CREATE_INFO);
        if (mCreateInfo == null) {
            mCreateInfo = new EditorCreateInfo();
        }
        mSessionInfo = mCreateInfo.getSessionCreateInfo();
        if (mSessionInfo == null) {
            mSessionInfo = new VideoSessionCreateInfo.Builder().build();
        }

        FrameLayout root = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setGravity(Gravity.CENTER_HORIZONTAL);
        mTimeTxt = new TextView(this);
        mTimeTxt.setText("00:00");
        bar.addView(mTimeTxt);
        mRecordBtn = new Button(this);
        mRecordBtn.setText("录制");
        mRecordBtn.setOnClickListener(this);
        bar.addView(mRecordBtn);
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFinishing() && !openCamera()) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mRecorder != null) {
            // leaving the page drops an unfinished recording
            stopRecorder();
            new File(mCreateInfo.getOutputVideoPath()).delete();
        }
        releaseCamera();
    }

    @Override
    public void onClick(View v) {
        if (mRecorder == null) {
            startRecording();
        } else {
            finishRecording();
        }
    }

    private boolean openCamera() {
        if (mCamera != null) {
            return true;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    mCamera = Camera.open(i);
                } catch (RuntimeException e) {
                    return false;
                }
                break;
            }
        }
        if (mCamera == null) {
            return false;
        }
        if (mHolder != null) {
            startPreview();
        }
        return true;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startRecording() {
        String path = mCreateInfo.getOutputVideoPath();
        if (mCamera == null || path == null) {
            return;
        }
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        mCamera.unlock();
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setCamera(mCamera);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setVideoSize(mSessionInfo.getVideoWidth(), mSessionInfo.getVideoHeight());
            mRecorder.setVideoEncodingBitRate(mSessionInfo.getOutputVideoBitrate());
            if (mSessionInfo.getOutputDurationLimit() > 0) {
                mRecorder.setMaxDuration((int) (mSessionInfo.getOutputDurationLimit() * 1000));
            }
            mRecorder.setOutputFile(path);
            if (mHolder != null) {
                mRecorder.setPreviewDisplay(mHolder.getSurface());
            }
            mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        finishRecording();
                    }
                }
            });
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
            mCamera.lock();
            Toast.makeText(this, "录制失败", Toast.LENGTH_SHORT).show();
            return;
        }
        mStartTime = SystemClock.elapsedRealtime();
        mHandler.post(mTick);
        mRecordBtn.setText("停止");
    }

    private void stopRecorder() {
        mHandler.removeCallbacks(mTick);
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop right after start gives no data
            e.printStackTrace();
        }
        mRecorder.release();
        mRecorder = null;
        if (mCamera != null) {
            mCamera.lock();
        }
        mRecordBtn.setText("录制");
    }

    private void finishRecording() {
        stopRecorder();
        File video = new File(mCreateInfo.getOutputVideoPath());
        if (!video.isFile() || video.length() == 0) {
            Toast.makeText(this, "录制失败", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] thumbnail = new String[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getAbsolutePath());
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame != null && mCreateInfo.getOutputThumbnailPath() != null) {
                writeThumbnail(frame, mCreateInfo.getOutputThumbnailPath());
                thumbnail = new String[]{mCreateInfo.getOutputThumbnailPath()};
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent();
        result.putExtra(EditorResult.RESULT_KEY_PATH, video.getAbsolutePath());
        result.putExtra(EditorResult.RESULT_KEY_THUMBNAIL, thumbnail);
        if (mCreateInfo.getNextIntent() != null) {
            Intent next = new Intent(mCreateInfo.getNextIntent());
            next.putExtras(result);
            startActivity(next);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    private void writeThumbnail(Bitmap frame, String path) throws IOException {
        Bitmap thumb = frame;
        int width = mCreateInfo.getOutputThumbnailWidth();
        int height = mCreateInfo.getOutputThumbnailHeight();
        if (width > 0 && height > 0) {
            thumb = Bitmap.createScaledBitmap(frame, width, height, true);
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
