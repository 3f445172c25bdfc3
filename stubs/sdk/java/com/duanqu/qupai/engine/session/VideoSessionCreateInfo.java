// Stand-in for the Qupai recorder SDK's session settings (plain stand-in, not the SDK): what the
// recorder page records with (longest duration, video size, bitrate).
package com.duanqu.qupai.engine.session;

import java.io.Serializable;

public class VideoSessionCreateInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private float mOutputDurationLimit = 30f;
    private int mVideoWidth = 640;
    private int mVideoHeight = 480;
    private int mOutputVideoBitrate = 1000 * 1000;

    /** Longest recording in seconds; 0 means no limit. */
    public float getOutputDurationLimit() {
        return mOutputDurationLimit;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getOutputVideoBitrate() {
        return mOutputVideoBitrate;
    }

    public static class Builder {
        private final VideoSessionCreateInfo mInfo = new VideoSessionCreateInfo();

        public Builder setOutputDurationLimit(float seconds) {
            mInfo.mOutputDurationLimit = seconds;
            return this;
        }

        public Builder setVideoSize(int width, int height) {
            mInfo.mVideoWidth = width;
            mInfo.mVideoHeight = height;
            return this;
        }

        public Builder setOutputVideoBitrate(int bitrate) {
            mInfo.mOutputVideoBitrate = bitrate;
            return this;
        }

        public VideoSessionCreateInfo build() {
            return mInfo;
        }
    }
}
