// Stand-in for the Baidu live recorder SDK's camera source (plain stand-in, not the SDK): opens
// android.hardware.Camera and registers the first commit's PreviewFrameForwarder as its preview
// callback. The frames it is handed go no further: nothing is encoded or sent.
package com.baidu.recorder.preview;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraSource {

    /** Optional step that may replace a frame before it is handed on (see PreviewFrameForwarder). */
    interface FrameProcessor {
        byte[] process(byte[] frame);
    }

    // read and written by PreviewFrameForwarder
    byte[] frameData;
    FrameProcessor frameProcessor;

    private Camera mCamera;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private SurfaceHolder mHolder;
    private boolean mPreviewing;

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Opens the camera with the given facing and picks the supported preview size nearest to the
     * wanted one. Returns false when there is no such camera or it cannot be opened.
     */
    public boolean open(int facing, int width, int height, int frameRate) {
        int cameraId = findCamera(facing);
        if (cameraId < 0) {
            return false;
        }
        try {
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            mCamera = null;
            return false;
        }
        if (mCamera == null) {
            return false;
        }
        Camera.Parameters params = mCamera.getParameters();
        Camera.Size size = nearestSize(params.getSupportedPreviewSizes(), width, height);
        if (size != null) {
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
        } else {
            mPreviewWidth = width;
            mPreviewHeight = height;
        }
        params.setPreviewSize(mPreviewWidth, mPreviewHeight);
        params.setPreviewFrameRate(frameRate);
        mCamera.setParameters(params);
        mCamera.setPreviewCallbackWithBuffer(new PreviewFrameForwarder(this));
        mCamera.addCallbackBuffer(new byte[mPreviewWidth * mPreviewHeight * 3 / 2]);
        if (mHolder != null) {
            setPreviewDisplay(mHolder);
        }
        return true;
    }

    public void setPreviewDisplay(SurfaceHolder holder) {
        mHolder = holder;
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void startPreview() {
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public void stopPreview() {
        if (mCamera != null && mPreviewing) {
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    public boolean isPreviewing() {
        return mPreviewing;
    }

    /** Focuses on the point (x, y) of the preview surface. */
    public void focus(int x, int y) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        if (params.getMaxNumFocusAreas() > 0 && mHolder != null) {
            Rect frame = mHolder.getSurfaceFrame();
            int fx = frame.width() > 0 ? x * 2000 / frame.width() - 1000 : 0;
            int fy = frame.height() > 0 ? y * 2000 / frame.height() - 1000 : 0;
            Rect area = new Rect(Math.max(-1000, fx - 100), Math.max(-1000, fy - 100),
                    Math.min(1000, fx + 100), Math.min(1000, fy + 100));
            List<Camera.Area> areas = new ArrayList<Camera.Area>();
            areas.add(new Camera.Area(area, 1000));
            params.setFocusAreas(areas);
            mCamera.setParameters(params);
        }
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
            }
        });
    }

    public void release() {
        if (mCamera != null) {
            stopPreview();
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.release();
            mCamera = null;
        }
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    // called by PreviewFrameForwarder with each frame; a real session would encode and send it
    void deliverFrame(byte[] frame) {
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private static Camera.Size nearestSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            long diff = Math.abs((long) size.width * size.height - (long) width * height)
                    + Math.abs(size.width - width);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        return best;
    }
}
