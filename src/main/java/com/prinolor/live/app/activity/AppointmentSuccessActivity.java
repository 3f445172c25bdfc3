package com.prinolor.live.app.activity;

import android.view.View;

import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;

/**
 * 预约成功提示：直播开始时会通知用户。"不再提示"关闭该提示（isShowNotificationDialog）。
 */
public class AppointmentSuccessActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_appointment_success;
    }

    @Override
    public void initView() {
        // This prompt is shown without the common title bar.
        hideActionBar();
        find(R.id.btn_close, this);
        find(R.id.btn_no_more, this);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_no_more:
                // Stored in preferences, so isShowNotificationDialog() returns false from now on.
                AppContext.getInstance().setShowNotificationDialog(false);
                finish();
                break;
            case R.id.btn_close:
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        // overridePendingTransition has to follow finish() to affect the closing transition.
        super.finish();
        // 与打开时一样不用切换动画
        overridePendingTransition(0, 0);
    }
}
