package com.prinolor.live.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.prinolor.live.app.bean.ShareUrlInfo;

/**
 * Bottom-sheet style dialog that shares shareObject to one platform and closes. The share listener
 * receives the result callbacks.
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    private Activity activity;
    private Object shareObject;
    private UMShareListener shareListener;

    public ShareDialog(Activity activity, UMShareListener shareListener, Object shareObject) {
        // R.style.shareDialog sets the dialog's look; the layout is set in onCreate.
        super(activity, R.style.shareDialog);
        this.activity = activity;
        this.shareListener = shareListener;
        this.shareObject = shareObject;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        // A tap on relative_share, the outer area of the layout, closes the dialog the same way as
        // the cancel button.
        findViewById(R.id.relative_share).setOnClickListener(this);
        findViewById(R.id.btn_share_wb).setOnClickListener(this);
        findViewById(R.id.btn_share_wx).setOnClickListener(this);
        findViewById(R.id.btn_share_wx_friend).setOnClickListener(this);
        findViewById(R.id.btn_share_qq).setOnClickListener(this);
        findViewById(R.id.btn_share_qq_space).setOnClickListener(this);
        findViewById(R.id.btn_share_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relative_share:
                dismiss();
                break;
            case R.id.btn_share_wb:
                doShare(SHARE_MEDIA.SINA);
                break;
            case R.id.btn_share_wx:
                doShare(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.btn_share_wx_friend:
                doShare(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.btn_share_qq:
                doShare(SHARE_MEDIA.QQ);
                break;
            case R.id.btn_share_qq_space:
                doShare(SHARE_MEDIA.QZONE);
                break;
            case R.id.btn_share_cancel:
                dismiss();
                break;
        }
    }

    /**
     * Only a ShareUrlInfo is shared. Any other object, or null, makes the dialog close without
     * sharing.
     */
    private void doShare(SHARE_MEDIA platform) {
        if (shareObject instanceof ShareUrlInfo) {
            ShareUrlInfo shareUrlInfo = (ShareUrlInfo) shareObject;
            switch (platform) {
                case SINA:
                    new ShareAction(activity).setPlatform(platform)
                            .withText(shareUrlInfo.getContent() + shareUrlInfo.getUrl())
                            .setCallback(shareListener).share();
                    break;
                // The WeChat Moments share uses the content as the title too, because that
                // timeline shows the title rather than the body text.
                case WEIXIN_CIRCLE:
                    new ShareAction(activity).setPlatform(platform)
                            .withText(shareUrlInfo.getContent())
                            .withTitle(shareUrlInfo.getContent())
                            .withTargetUrl(shareUrlInfo.getUrl())
                            .withMedia(shareUrlInfo.getImage())
                            .setCallback(shareListener).share();
                    break;
                default:
                    new ShareAction(activity).setPlatform(platform)
                            .withText(shareUrlInfo.getContent())
                            .withTitle(shareUrlInfo.getTitle())
                            .withTargetUrl(shareUrlInfo.getUrl())
                            .withMedia(shareUrlInfo.getImage())
                            .setCallback(shareListener).share();
                    break;
            }
        }
        // The dialog closes after every share attempt whatever the outcome. The result arrives
        // through shareListener, not through this dialog.
        dismiss();
    }
}
