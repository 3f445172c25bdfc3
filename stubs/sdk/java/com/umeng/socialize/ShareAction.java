// Stand-in for the Umeng share SDK's ShareAction (plain stand-in, not the SDK): keeps what it is
// given and on share() hands the content to the platform's own app as an ACTION_SEND intent
// (through UMShareAPI, which reports the result to the callback).
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
    private final Activity mActivity;
    private SHARE_MEDIA mPlatform;
    private String mText;
    private String mTitle;
    private String mTargetUrl;
    private UMImage mMedia;
    private UMShareListener mListener;

    public ShareAction(Activity activity) {
        mActivity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        mPlatform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        mText = text;
        return this;
    }

    public ShareAction withTitle(String title) {
        mTitle = title;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        mTargetUrl = targetUrl;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        mMedia = media;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        mListener = listener;
        return this;
    }

    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(UMShareAPI.clientPackage(mPlatform));
        String text = mText;
        if (mTargetUrl != null) {
            text = text == null ? mTargetUrl : text + " " + mTargetUrl;
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (mTitle != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
        }
        if (mMedia != null && mMedia.toUrl() != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mMedia.toUrl()));
        }
        UMShareAPI.get(mActivity).share(mActivity, mPlatform, intent, mListener);
    }
}
