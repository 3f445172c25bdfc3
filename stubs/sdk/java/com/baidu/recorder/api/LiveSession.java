// Stand-in for the Baidu live recorder SDK's LiveSession (plain stand-in, not the SDK): drives the
// camera through CameraSource (whose preview callback is the first commit's PreviewFrameForwarder),
// shows the preview on the bound surface and reports prepared / started / stopped / errors to the
// SessionStateListener on the main thread. No stream is encoded or sent anywhere.
package com.baidu.recorder.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.baidu.recorder.preview.CameraSource;

public class LiveSession {
    private static final int ERROR_CONNECT = -2;
    private static final int ERROR_CAMERA = -5;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mVideoWidth;
    private final int mVideoHeight;
    private final int mFrameRate;
    private int mCameraFacing;
    private SessionStateListener mListener;
    private SurfaceHolder mHolder;
    private CameraSource mCameraSource;
    private boolean mPrepared;
    private boolean mStreaming;
    private boolean mDestroyed;

    /**
     * The context and bitrate are ignored here, whereas the SDK uses the bitrate when it encodes
     * the stream.
     */
    public LiveSession(Context context, int width, int height, int frameRate, int bitrate, int cameraFacing) {
        mVideoWidth = width;
        mVideoHeight = height;
        mFrameRate = frameRate;
        mCameraFacing = cameraFacing;
    }

    public void setStateListener(SessionStateListener listener) {
        mListener = listener;
    }

    public void bindPreviewDisplay(SurfaceHolder holder) {
        mHolder = holder;
        if (mCameraSource != null) {
            mCameraSource.setPreviewDisplay(holder);
        }
    }

    /** Opens the camera on the main thread and reports onSessionPrepared(0), or onSessionError(-5). */
    public void prepareSessionAsync() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) {
                    return;
                }
                mCameraSource = new CameraSource();
                if (mHolder != null) {
                    mCameraSource.setPreviewDisplay(mHolder);
                }
                if (!mCameraSource.open(mCameraFacing, mVideoWidth, mVideoHeight, mFrameRate)) {
                    mCameraSource = null;
                    report(ERROR_CAMERA, ERROR);
                    return;
                }
                mCameraSource.startPreview();
                mPrepared = true;
                report(0, PREPARED);
            }
        });
    }

    public boolean startRtmpSession(String url) {
        if (!mPrepared || mDestroyed) {
            return false;
        }
        if (mStreaming) {
            return true;
        }
        if (url == null || !url.startsWith("rtmp://")) {
            report(ERROR_CONNECT, ERROR);
            return false;
        }
        mStreaming = true;
        report(0, STARTED);
        return true;
    }

    /** Returns false when no push was running. */
    public boolean stopRtmpSession() {
        if (!mStreaming) {
            return false;
        }
        mStreaming = false;
        report(0, STOPPED);
        return true;
    }

    public void destroyRtmpSession() {
        mDestroyed = true;
        mStreaming = false;
        mPrepared = false;
        // nothing is reported after the session is gone
        mHandler.removeCallbacksAndMessages(null);
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    public boolean canSwitchCamera() {
        return CameraSource.getCameraCount() > 1;
    }

    public void switchCamera(int cameraFacing) {
        if (mCameraSource == null) {
            mCameraFacing = cameraFacing;
            return;
        }
        boolean previewing = mCameraSource.isPreviewing();
        mCameraSource.release();
        if (!mCameraSource.open(cameraFacing, mVideoWidth, mVideoHeight, mFrameRate)) {
            report(ERROR_CAMERA, ERROR);
            return;
        }
        mCameraFacing = cameraFacing;
        if (previewing) {
            mCameraSource.startPreview();
        }
    }

    public void focusToPosition(int x, int y) {
        if (mCameraSource != null) {
            mCameraSource.focus(x, y);
        }
    }

    public void startPreview() {
        if (mCameraSource != null) {
            mCameraSource.startPreview();
        }
    }

    public void stopPreview() {
        if (mCameraSource != null) {
            mCameraSource.stopPreview();
        }
    }

    public int getAdaptedVideoWidth() {
        return mCameraSource != null ? mCameraSource.getPreviewWidth() : mVideoWidth;
    }

    public int getAdaptedVideoHeight() {
        return mCameraSource != null ? mCameraSource.getPreviewHeight() : mVideoHeight;
    }

    private static final int PREPARED = 0;
    private static final int STARTED = 1;
    private static final int STOPPED = 2;
    private static final int ERROR = 3;

    private void report(final int code, final int what) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                switch (what) {
                    case PREPARED:
                        mListener.onSessionPrepared(code);
                        break;
                    case STARTED:
                        mListener.onSessionStarted(code);
                        break;
                    case STOPPED:
                        mListener.onSessionStopped(code);
                        break;
                    default:
                        mListener.onSessionError(code);
                        break;
                }
            }
        });
    }
}
