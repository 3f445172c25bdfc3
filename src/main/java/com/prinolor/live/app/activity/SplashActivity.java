package com.prinolor.live.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.bean.AdInfo;
import com.prinolor.live.app.engine.UserEngine;
import com.prinolor.live.app.interfaces.WcyCallback;

import java.io.IOException;

/**
 * Launch screen: shows an ad with a 5-second countdown, then opens MainActivity. Any path
 * (timeout, skip, ad click, failed or empty ad) ends in a single jump.
 */
public class SplashActivity extends Activity {

    /**
     * Guards jumpMainActivity so several triggers (countdown, skip, ad load failure) start
     * MainActivity only once.
     */
    private boolean jumped = false;
    private TextView tv_btn;
    private RelativeLayout rl_ad;
    private SimpleDraweeView simpleDraweeView;
    private AdInfo adInfo;

    private int countdown = 5;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message ticks the countdown down one second and queues the next tick until it
            // reaches 0; from 5, the jump comes about 5 seconds after onCreate.
            countdown--;
            tv_btn.setText(getString(R.string.jump) + countdown);
            if (countdown <= 0) {
                jumpMainActivity();
            } else {
                mHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        AppContext.getInstance().saveDisplaySize(this);

        rl_ad = (RelativeLayout) findViewById(R.id.rl_ad);
        tv_btn = (TextView) findViewById(R.id.tv_btn);
        findViewById(R.id.tv_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pending ticks are removed so the countdown stops updating after a manual skip.
                mHandler.removeMessages(0);
                jumpMainActivity();
            }
        });

        simpleDraweeView = new SimpleDraweeView(this);
        int w = AppContext.getInstance().getDisplaySize()[0];
        // Ad height is 10/7 of the screen width, e.g. 1080px wide gives 1542px (integer division).
        int h = w * 10 / 7;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);
        rl_ad.addView(simpleDraweeView, layoutParams);
        simpleDraweeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until an ad with a link has loaded.
                if (adInfo != null && !TextUtils.isEmpty(adInfo.getLink_url())) {
                    mHandler.removeMessages(0);
                    // MainActivity is started before the ad page, so the web page sits on top and
                    // returning from it lands in the main screen.
                    jumpMainActivity();

                    Intent intent = new Intent(SplashActivity.this, AdWebActivity.class);
                    intent.putExtra("url", adInfo.getLink_url());
                    startActivity(intent);
                    finish();
                }
            }
        });

        UserEngine userEngine = new UserEngine();
        // checkToken is called here with no callback, so the splash flow does not wait for it.
        userEngine.checkToken();

        userEngine.fetchAd(new WcyCallback<AdInfo>() {
            @Override
            public void onFailure(Request request, IOException e) {
                jumpMainActivity();
            }

            @Override
            public void onResponse(AdInfo adInfo) {
                // With no ad image the splash ends at once instead of waiting out the countdown.
                if (adInfo != null && !TextUtils.isEmpty(adInfo.getImg_url())) {
                    SplashActivity.this.adInfo = adInfo;
                    simpleDraweeView.setImageURI(Uri.parse(adInfo.getImg_url()));
                } else {
                    jumpMainActivity();
                }
            }
        });
        
        tv_btn.setText(getString(R.string.jump) + countdown);
        mHandler.sendEmptyMessageDelayed(0, 1000);
    }

    private void jumpMainActivity() {
        if (!jumped) {
            jumped = true;
            Intent intent = new Intent();
            intent.setClass(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(0);
    }
}
