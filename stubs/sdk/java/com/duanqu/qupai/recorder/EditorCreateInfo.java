// Stand-in for the Qupai recorder SDK's recorder settings (plain stand-in, not the SDK): the session
// settings, where the recording and its thumbnail go, the thumbnail size, and an optional Intent that
// is started with the result once recording is done.
package com.duanqu.qupai.recorder;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;

public class EditorCreateInfo implements Parcelable {
    private VideoSessionCreateInfo mSessionCreateInfo;
    private Intent mNextIntent;
    private String mOutputVideoPath;
    private String mOutputThumbnailPath;
    private int mThumbnailWidth;
    private int mThumbnailHeight;

    public EditorCreateInfo() {
    }

    public void setSessionCreateInfo(VideoSessionCreateInfo info) {
        mSessionCreateInfo = info;
    }

    public VideoSessionCreateInfo getSessionCreateInfo() {
        return mSessionCreateInfo;
    }

    public void setNextIntent(Intent intent) {
        mNextIntent = intent;
    }

    public Intent getNextIntent() {
        return mNextIntent;
    }

    public void setOutputVideoPath(String path) {
        mOutputVideoPath = path;
    }

    public String getOutputVideoPath() {
        return mOutputVideoPath;
    }

    public void setOutputThumbnailPath(String path) {
        mOutputThumbnailPath = path;
    }

    public String getOutputThumbnailPath() {
        return mOutputThumbnailPath;
    }

    public void setOutputThumbnailSize(int width, int height) {
        mThumbnailWidth = width;
        mThumbnailHeight = height;
    }

    public int getOutputThumbnailWidth() {
        return mThumbnailWidth;
    }

    public int getOutputThumbnailHeight() {
        return mThumbnailHeight;
    }

    private EditorCreateInfo(Parcel in) {
        mSessionCreateInfo = (VideoSessionCreateInfo) in.readSerializable();
        mNextIntent = in.readParcelable(Intent.class.getClassLoader());
        mOutputVideoPath = in.readString();
        mOutputThumbnailPath = in.readString();
        mThumbnailWidth = in.readInt();
        mThumbnailHeight = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mSessionCreateInfo);
        dest.writeParcelable(mNextIntent, flags);
        dest.writeString(mOutputVideoPath);
        dest.writeString(mOutputThumbnailPath);
        dest.writeInt(mThumbnailWidth);
        dest.writeInt(mThumbnailHeight);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EditorCreateInfo> CREATOR = new Creator<EditorCreateInfo>() {
        @Override
        public EditorCreateInfo createFromParcel(Parcel in) {
            return new EditorCreateInfo(in);
        }

        @Override
        public EditorCreateInfo[] newArray(int size) {
            return new EditorCreateInfo[size];
        }
    };
}
