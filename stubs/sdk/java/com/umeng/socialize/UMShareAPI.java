// Stand-in for the Umeng share SDK's UMShareAPI (plain stand-in, not the SDK): starts the share
// intent in the platform's app and reports the outcome to the pending listener: onError when the
// platform's app is not installed, onResult / onCancel when the app returns (through the activity's
// onActivityResult, or for Weibo through WBShareCallBackActivity).
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {
    static final int REQUEST_SHARE = 0x7e01;

    private static UMShareAPI sInstance;

    private SHARE_MEDIA mPendingPlatform;
    private UMShareListener mPendingListener;

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI();
        }
        return sInstance;
    }

    static String clientPackage(SHARE_MEDIA platform) {
        switch (platform) {
            case SINA:
                return "com.sina.weibo";
            case WEIXIN:
            case WEIXIN_CIRCLE:
                return "com.tencent.mm";
            default:
                return "com.tencent.mobileqq";
        }
    }

    void share(Activity activity, SHARE_MEDIA platform, Intent intent, UMShareListener listener) {
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            if (listener != null) {
                listener.onError(platform, new Throwable("没有安装" + platform + "客户端"));
            }
            return;
        }
        mPendingPlatform = platform;
        mPendingListener = listener;
        activity.startActivityForResult(intent, REQUEST_SHARE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SHARE) {
            complete(resultCode == Activity.RESULT_OK ? 0 : 1, null);
        }
    }

    /** The Weibo app's share response, handed over by WBShareCallBackActivity. */
    public void onWeiboResponse(int errCode, String errMsg) {
        complete(errCode, errMsg);
    }

    /** code 0: shared, 1: cancelled, anything else: failed with message. */
    private void complete(int code, String message) {
        SHARE_MEDIA platform = mPendingPlatform;
        UMShareListener listener = mPendingListener;
        mPendingPlatform = null;
        mPendingListener = null;
        if (platform == null || listener == null) {
            return;
        }
        if (code == 0) {
            listener.onResult(platform);
        } else if (code == 1) {
            listener.onCancel(platform);
        } else {
            listener.onError(platform, new Throwable(message));
        }
    }
}
