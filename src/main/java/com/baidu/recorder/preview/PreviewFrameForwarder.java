package com.baidu.recorder.preview;

import android.hardware.Camera;

/**
 * Hands each camera preview frame to cameraSource, passing it through the optional frame processor
 * first.
 */
class PreviewFrameForwarder implements Camera.PreviewCallback
{
    final CameraSource cameraSource;

    PreviewFrameForwarder(CameraSource cameraSource)
    {
        this.cameraSource = cameraSource;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        this.cameraSource.frameData = data;
        // Let the optional frame processor replace the frame before it is handed on
        if (this.cameraSource.frameProcessor != null)
            this.cameraSource.frameData = this.cameraSource.frameProcessor.process(data);
        this.cameraSource.deliverFrame(this.cameraSource.frameData);
        // The buffer goes back to the camera's queue only after delivery, because the camera may
        // refill it with the next frame.
        camera.addCallbackBuffer(data);
    }
}
