package com.prinolor.live.app.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.prinolor.live.app.R;
import com.prinolor.live.app.fragment.AppointmentFragment;
import com.prinolor.live.app.fragment.UnAppointmentFragment;

/**
 * 预约直播：未预约（UnAppointmentFragment）和已预约（AppointmentFragment）两页。
 */
public class AppointmentActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * 预约成功后置为 true，已预约列表下次显示时重新加载
     */
    public static boolean isRefreshSubData;

    private ViewPager mViewPager;
    private TextView mUnAppointmentTab;
    private TextView mAppointmentTab;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_appointment;
    }

    @Override
    public void initView() {
        mLeftImg.setImageResource(R.mipmap.img_back_red);
        mMiddleTxt.setText(getString(R.string.title_appointment));
        mLeftBtn.setOnClickListener(this);
        mUnAppointmentTab = (TextView) find(R.id.tv_tab_unappointment, this);
        mAppointmentTab = (TextView) find(R.id.tv_tab_appointment, this);
        mViewPager = (ViewPager) findViewById(R.id.vp_appointment);
    }

    @Override
    public void initData() {
        // FragmentPagerAdapter keeps created fragments in the fragment manager and calls getItem
        // only for a page that has none yet, so a new instance is correct here.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Page 0 is the unappointed list and page 1 the appointed list; selectTab and
                // onClick rely on this order.
                if (position == 0) {
                    return new UnAppointmentFragment();
                }
                return new AppointmentFragment();
            }

            @Override
            public int getCount() {
                // Must match the two tab views found in initView.
                return 2;
            }
        });
        mViewPager.addOnPageChangeListener(this);
        // ViewPager does not call onPageSelected for the first page, so the first tab is colored
        // by hand.
        selectTab(0);
    }

    private void selectTab(int position) {
        int selected = ContextCompat.getColor(this, R.color.txt_user_base_red);
        int normal = ContextCompat.getColor(this, R.color.black_71);
        // Exactly one tab is red; the color follows the page index.
        mUnAppointmentTab.setTextColor(position == 0 ? selected : normal);
        mAppointmentTab.setTextColor(position == 1 ? selected : normal);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_actionbar_left:
                finish();
                break;
            case R.id.tv_tab_unappointment:
                // setCurrentItem fires onPageSelected, which recolors the tabs, so onClick does
                // not call selectTab itself.
                mViewPager.setCurrentItem(0);
                break;
            case R.id.tv_tab_appointment:
                mViewPager.setCurrentItem(1);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // 只在选中页变化时切换标签
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 只在选中页变化时切换标签
    }
}
