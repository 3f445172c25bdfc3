// Stand-in for the Umeng share SDK's Weibo callback activity (plain stand-in, not the SDK): the Weibo
// app returns its share response to this activity (the app's WBShareActivity); the response code
// (_weibo_resp_errcode: 0 done, 1 cancelled, 2 failed) goes to the pending share's listener, then it closes.
package com.umeng.socialize.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.socialize.UMShareAPI;

public class WBShareCallBackActivity extends Activity {
    private static final String KEY_ERRCODE = "_weibo_resp_errcode";
    private static final String KEY_ERRSTR = "_weibo_resp_errstr";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleResponse(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleResponse(intent);
    }

    private void handleResponse(Intent intent) {
        if (intent != null && intent.hasExtra(KEY_ERRCODE)) {
            UMShareAPI.get(this).onWeiboResponse(intent.getIntExtra(KEY_ERRCODE, 2), intent.getStringExtra(KEY_ERRSTR));
        }
        finish();
    }
}
