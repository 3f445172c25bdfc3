package com.prinolor.live.app.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.engine.UserEngine;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.prinolor.live.app.utils.StringUtils;
import com.prinolor.live.app.utils.TDevice;
import com.prinolor.live.app.utils.Utils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 验证手机号码
 *
 */
public class VerifyPhoneActivity extends BaseActivity {
    /**
     * Code type sent with the SMS request; this screen only asks for codes of this type.
     */
    public static final String TYPE_REGISTER = "1";
    /**
     * Static, like the countdown fields below, so the state outlives a single instance of the
     * screen. True between onResume and onPause, and timer ticks only touch the button while it is
     * true.
     */
    private static boolean isShow = false;
    private static boolean isCountdown = false;// 是否在倒计时中
    /**
     * Seconds left in the countdown. startTimer shows "60s", and the first tick, one second later,
     * drops it to 59. The last visible value is "1s", and the button is restored on the tick after
     * that, 60 seconds after the start.
     */
    private static int count = 60;
    private static Button requestBtn;
    private EditText phoneEdt;
    private UserEngine userEngine;
    protected Handler handler;
    private EditText codeEdt;
    private Button nextBtn;
    private TimerTask task;
    private static Timer timer = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_verify_phone;
    }

    @Override
    public void initView() {
        phoneEdt = (EditText) findViewById(R.id.edt_register_phone);
        codeEdt = (EditText) findViewById(R.id.edt_register_code);
        requestBtn = (Button) findViewById(R.id.btn_register_get_code);
        nextBtn = (Button) findViewById(R.id.btn_securitycode_next);
        mLeftBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        requestBtn.setOnClickListener(this);
    }

    @Override
    public void initData() {
        mLeftImg.setImageResource(R.mipmap.img_back_red);
        mMiddleTxt.setText(R.string.register);
        userEngine = new UserEngine();
        // TimerTask runs on the Timer's own thread, so every button change is posted through this
        // main-looper handler.
        handler = new Handler(getApplication().getMainLooper());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_actionbar_left:
                // The keyboard is hidden before finish so it does not stay on screen over the
                // previous activity.
                TDevice.hideSoftKeyboard(getCurrentFocus());
                finish();
                break;
            case R.id.btn_securitycode_next:
                checkCode();
                break;
            case R.id.btn_register_get_code:
                getCode();
                break;
        }
    }

    //获取验证码
    private void getCode() {
        final String phone = phoneEdt.getText().toString();
        if (!Utils.checkPhone(phone)) {
            AppContext.showToast(R.string.message_phone_error);
            return;
        }
        showWaitDialog(R.string.message_get_security_code);
        // A network failure only hides the dialog, with no toast. The countdown starts only on
        // server code 0.
        userEngine.fetchPhoneCode(TYPE_REGISTER, phone,
                new WcyCallback<Integer>() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        hideWaitDialog();
                    }

                    @Override
                    public void onResponse(Integer response) {
                        hideWaitDialog();
                        // Codes 1 and 2 share the "too often" message. Any code not listed shows
                        // nothing.
                        switch (response) {
                            case -1:
                                AppContext.showToast(R.string.message_get_security_code_failed);
                                break;
                            case BaseEngine.HTTP_RESULT_OK:
                                AppContext.showToast(R.string.message_get_security_code_success);
                                startTimer();
                                break;
                            case 1:
                            case 2:
                                AppContext.showToast(R.string.message_get_security_code_failed_often);
                                break;
                            case 3:
                                AppContext.showToast(R.string.message_error_network);
                                break;
                            case 4:
                                AppContext.showToast(R.string.message_phone_error);
                                break;
                            case 5:
                                AppContext.showToast(R.string.message_get_security_code_failed_phone_exist);
                                break;
                        }
                    }
                });
    }

    //验证验证码
    private void checkCode() {
        final String phone = phoneEdt.getText().toString();
        if (!Utils.checkPhone(phone)) {
            AppContext.showToast(R.string.message_phone_error);
            return;
        }
        String code = codeEdt.getText().toString();
        if (StringUtils.isEmpty(code)) {
            AppContext.showToast(R.string.message_security_code_null);
            return;
        }
        showWaitDialog(R.string.message_check_security_code);
        userEngine.checkSmsCode(phone, code, new WcyCallback<Integer>() {
            @Override
            public void onFailure(Request request, IOException e) {
                hideWaitDialog();
            }

            @Override
            public void onResponse(Integer response) {
                hideWaitDialog();
                // Only code 0 moves on. The phone number is passed under the "PHONE" key, and this
                // screen is finished so Back does not return to it.
                if (response == BaseEngine.HTTP_RESULT_OK) {
                    Intent intent = new Intent(getApplication(), PerfectInfoActivity.class);
                    intent.putExtra("PHONE", phone);
                    startActivity(intent);
                    finish();
                } else {
                    AppContext.showToast(R.string.message_check_security_code_failed);
                }
            }
        });
    }

    /**
     * Disables the request button before the timer starts, so a second tap cannot send another
     * request during the countdown.
     */
    private void startTimer() {
        isCountdown = true;
        requestBtn.setEnabled(false);
        requestBtn.setText(count + "s");
        // Any earlier timer is cancelled, so only one timer is left ticking the shared count.
        if (timer != null) {
            timer.cancel();
        }
        task = new TimerTask() {
            @Override
            public void run() {
                if (count > 1) {
                    count--;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isShow) {
                                if (requestBtn != null) {
                                    requestBtn.setEnabled(false);
                                    requestBtn.setText(count + "s");
                                }
                            }
                        }
                    });
                } else {
                    isCountdown = false;
                    if (isShow) {
                        if (requestBtn != null) {
                            // Reset before the restore is posted so the next countdown starts
                            // again from 60.
                            count = 60;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestBtn.setEnabled(true);
                                    requestBtn.setText(R.string.btn_get_securitycode);
                                }
                            });
                            timer = null;
                            // Stops this task from being run again by the timer.
                            cancel();
                        }
                    }
                }
            }
        };
        // Daemon timer; the first tick runs after 1000 ms and then once every 1000 ms.
        timer = new Timer(true);
        timer.schedule(task, 1000, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShow = true;
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShow = false;
        MobclickAgent.onPause(this);
    }
}
