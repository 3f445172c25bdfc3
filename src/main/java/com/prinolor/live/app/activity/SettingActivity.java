package com.prinolor.live.app.activity;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.umeng.analytics.MobclickAgent;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.utils.AppUtils;

/**
 * Settings screen: app version, cache size and clearing, a local preference switch, and logout.
 */
public class SettingActivity extends BaseActivity {

    private TextView tv_version, tv_cache, tv_logout;
    private SwitchButton sb_custom;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_srtting;
    }

    @Override
    public void initView() {
        mLeftBtn.setOnClickListener(this);
        tv_version = (TextView) findViewById(R.id.tv_version);
        sb_custom = (SwitchButton) findViewById(R.id.sb_custom);
        tv_cache = (TextView) findViewById(R.id.tv_cache);
        tv_logout = (TextView) findViewById(R.id.tv_exit_login);

        // The logout entry is hidden when no user is logged in.
        if (AppContext.isLogin) {
            tv_logout.setOnClickListener(this);
        }  else {
            tv_logout.setVisibility(View.GONE);
        }
        find(R.id.rl_clear, this);
        updateCacheTxt();
    }

    private void updateCacheTxt() {
        // Cache size is shown with one decimal place, e.g. 3.25 is shown as "3.3MB".
        double fileSize = AppContext.getInstance().getCacheSize();
        tv_cache.setText(String.format("%.1fMB", fileSize));
    }

    @Override
    public void initData() {
        this.mLeftImg.setImageResource(R.mipmap.img_back_red);
        this.mMiddleTxt.setText(getString(R.string.txt_mine_setting));
        
        tv_version.setText(AppUtils.getVersionCodeName(getApplicationContext()));

        // The switch starts from the in-memory flag and is only set when that flag is true, since
        // a switch starts unchecked.
        if (AppContext.isLocalTyrant) {
            sb_custom.setChecked(true);
        }

        sb_custom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Both the in-memory flag and the stored value are updated so later reads agree.
                AppContext.isLocalTyrant = isChecked;
                AppContext.getInstance().set("isLocalTyrant", isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_actionbar_left:
                this.finish();
                break;
            case R.id.rl_clear:
                AppContext.getInstance().deleteCacheFile();
                AppContext.showToast("清理完成");
                // Refresh the label after deleting so it shows the new size.
                updateCacheTxt();
                break;
            case R.id.tv_exit_login:
                // 注销登陆
                AppContext.getInstance().logout();
                AppContext.showToast(R.string.message_logout_success);
                
                finish();
                break;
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
}
