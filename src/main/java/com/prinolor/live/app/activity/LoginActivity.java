package com.prinolor.live.app.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.squareup.okhttp.Request;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.bean.UserInfo;
import com.prinolor.live.app.bean.req.ReqUserInfo;
import com.prinolor.live.app.engine.UserEngine;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.prinolor.live.app.utils.StringUtils;
import com.prinolor.live.app.utils.TDevice;

import java.io.IOException;

/**
 * 登录：普通用户用手机号登录，记者用账号登录。
 * 用户登录成功后关闭界面；记者登录成功后在这里选择视频直播或图文直播。
 */
public class LoginActivity extends BaseActivity {

    private EditText mAccountEdt;
    private EditText mPasswordEdt;
    private View mFormView;
    private View mReporterView;
    private UserEngine userEngine;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void initView() {
        mAccountEdt = (EditText) findViewById(R.id.edt_login_account);
        mPasswordEdt = (EditText) findViewById(R.id.edt_login_password);
        mFormView = findViewById(R.id.linear_login_form);
        mReporterView = findViewById(R.id.linear_login_reporter);
        mLeftBtn.setOnClickListener(this);
        find(R.id.btn_login, this);
        find(R.id.btn_login_reporter, this);
        find(R.id.txt_login_register, this);
        find(R.id.btn_login_video_live, this);
        find(R.id.btn_login_img_txt_live, this);
    }

    @Override
    public void initData() {
        mLeftImg.setImageResource(R.mipmap.img_back_red);
        mMiddleTxt.setText(R.string.login_title);
        userEngine = new UserEngine();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_actionbar_left:
                TDevice.hideSoftKeyboard(getCurrentFocus());
                finish();
                break;
            case R.id.btn_login:
                login(false);
                break;
            case R.id.btn_login_reporter:
                login(true);
                break;
            case R.id.txt_login_register:
                startActivity(new Intent(this, VerifyPhoneActivity.class));
                break;
            case R.id.btn_login_video_live:
                startActivity(new Intent(this, VideoLiveActivity.class));
                break;
            case R.id.btn_login_img_txt_live:
                startActivity(new Intent(this, SelectChanActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * 空的账号或密码在发请求之前就被拒绝
     *
     * @param isReporter 是否记者登录
     */
    private void login(final boolean isReporter) {
        String account = mAccountEdt.getText().toString().trim();
        String password = mPasswordEdt.getText().toString();
        if (StringUtils.isEmpty(account)) {
            AppContext.showToast(R.string.login_account_null);
            return;
        }
        if (StringUtils.isEmpty(password)) {
            AppContext.showToast(R.string.login_password_null);
            return;
        }
        ReqUserInfo info = new ReqUserInfo();
        info.password = password;

        // UserEngine 在主线程回调
        WcyCallback<UserInfo> callback = new WcyCallback<UserInfo>() {
            @Override
            public void onFailure(Request request, IOException e) {
                hideWaitDialog();
                AppContext.showToast(R.string.toast_network_error);
            }

            @Override
            public void onResponse(UserInfo userInfo) {
                hideWaitDialog();
                if (userInfo == null) {
                    AppContext.showToast(R.string.login_failed);
                    return;
                }
                AppContext.getInstance().saveUserInfo(userInfo);
                AppContext.showToast(R.string.login_success);
                TDevice.hideSoftKeyboard(getCurrentFocus());
                if (isReporter) {
                    // 记者的视频直播和图文直播只从这里进入
                    mFormView.setVisibility(View.GONE);
                    mReporterView.setVisibility(View.VISIBLE);
                } else {
                    finish();
                }
            }
        };

        showWaitDialog(R.string.login_loading);
        if (isReporter) {
            info.account = account;
            userEngine.reporterLogin(info, callback);
        } else {
            info.phone = account;
            userEngine.userLogin(info, callback);
        }
    }
}
