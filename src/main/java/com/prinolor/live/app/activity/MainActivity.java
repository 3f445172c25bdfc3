package com.prinolor.live.app.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.prinolor.live.app.R;
import com.prinolor.live.app.engine.HomepageEngine;
import com.prinolor.live.app.fragment.RecommendFragment;
import com.prinolor.live.app.fragment.SelfFragment;

/**
 * 首页：推荐和我的两个页面，底部栏的第三项打开预约页面。
 * 两个页面共用本界面的标题栏和 homepageEngine。
 */
public class MainActivity extends BaseActivity {

    public HomepageEngine homepageEngine;

    private TextView mRecommendTab;
    private TextView mSelfTab;
    private RecommendFragment mRecommendFragment;
    private SelfFragment mSelfFragment;
    private Fragment mCurrentFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initView() {
        mRecommendTab = (TextView) find(R.id.txt_main_tab_recommend, this);
        mSelfTab = (TextView) find(R.id.txt_main_tab_self, this);
        find(R.id.txt_main_tab_appointment, this);
    }

    @Override
    public void initData() {
        // 首页没有返回键
        mLeftBtn.setVisibility(View.GONE);
        homepageEngine = new HomepageEngine();
        mRecommendFragment = new RecommendFragment();
        mSelfFragment = new SelfFragment();
        showTab(mRecommendFragment);
    }

    /**
     * 切换页面：离开的页面被 detach（走到 onStop），显示的页面重新 attach（走到 onStart/onResume），
     * 这样各页面在自己的生命周期里设置或隐藏标题栏。
     */
    private void showTab(Fragment fragment) {
        if (fragment == mCurrentFragment) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mCurrentFragment != null) {
            transaction.detach(mCurrentFragment);
        }
        if (fragment.isDetached()) {
            transaction.attach(fragment);
        } else {
            transaction.add(R.id.fl_main_content, fragment);
        }
        transaction.commit();
        mCurrentFragment = fragment;

        int selectedColor = getResources().getColor(R.color.txt_user_base_red);
        int normalColor = getResources().getColor(R.color.color_102);
        mRecommendTab.setTextColor(fragment == mRecommendFragment ? selectedColor : normalColor);
        mSelfTab.setTextColor(fragment == mSelfFragment ? selectedColor : normalColor);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_main_tab_recommend:
                showTab(mRecommendFragment);
                break;
            case R.id.txt_main_tab_self:
                showTab(mSelfFragment);
                break;
            case R.id.txt_main_tab_appointment:
                startActivity(new Intent(this, AppointmentActivity.class));
                break;
            default:
                break;
        }
    }
}
