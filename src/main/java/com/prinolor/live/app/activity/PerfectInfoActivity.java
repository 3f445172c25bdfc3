package com.prinolor.live.app.activity;

import android.view.View;
import android.widget.EditText;

import com.squareup.okhttp.Request;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.bean.req.ReqUserInfo;
import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.engine.UserEngine;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.prinolor.live.app.utils.StringUtils;
import com.prinolor.live.app.utils.TDevice;

import java.io.IOException;

/**
 * 完善资料：手机号验证通过后（extra PHONE）填写昵称和密码完成注册，成功后回到登录界面。
 */
public class PerfectInfoActivity extends BaseActivity {

    private EditText mNickNameEdt;
    private EditText mPasswordEdt;
    private String phone;
    private UserEngine userEngine;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_perfect_info;
    }

    @Override
    public void initView() {
        mNickNameEdt = (EditText) findViewById(R.id.edt_perfect_nickname);
        mPasswordEdt = (EditText) findViewById(R.id.edt_perfect_password);
        mLeftBtn.setOnClickListener(this);
        find(R.id.btn_perfect_submit, this);
    }

    @Override
    public void initData() {
        mLeftImg.setImageResource(R.mipmap.img_back_red);
        mMiddleTxt.setText(R.string.perfect_title);
        phone = getIntent().getStringExtra("PHONE");
        userEngine = new UserEngine();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_actionbar_left:
                TDevice.hideSoftKeyboard(getCurrentFocus());
                finish();
                break;
            case R.id.btn_perfect_submit:
                register();
                break;
            default:
                break;
        }
    }

    private void register() {
        String nickName = mNickNameEdt.getText().toString().trim();
        String password = mPasswordEdt.getText().toString();
        if (StringUtils.isEmpty(nickName)) {
            AppContext.showToast(R.string.perfect_nickname_null);
            return;
        }
        if (StringUtils.isEmpty(password)) {
            AppContext.showToast(R.string.perfect_password_null);
            return;
        }
        ReqUserInfo info = new ReqUserInfo();
        info.phone = phone;
        info.nickName = nickName;
        info.password = password;
        showWaitDialog(R.string.perfect_loading);
        userEngine.register(info, new WcyCallback<Integer>() {
            @Override
            public void onFailure(Request request, IOException e) {
                hideWaitDialog();
                AppContext.showToast(R.string.toast_network_error);
            }

            @Override
            public void onResponse(Integer response) {
                hideWaitDialog();
                switch (response) {
                    case BaseEngine.HTTP_RESULT_OK:
                        // 验证手机号的界面已经关闭，关闭本界面即回到登录界面
                        AppContext.showToast(R.string.perfect_success);
                        TDevice.hideSoftKeyboard(getCurrentFocus());
                        finish();
                        break;
                    case 5:
                        AppContext.showToast(R.string.message_get_security_code_failed_phone_exist);
                        break;
                    default:
                        AppContext.showToast(R.string.perfect_failed);
                        break;
                }
            }
        });
    }
}
