package com.prinolor.live.app.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.fb.FeedbackAgent;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.activity.LoginActivity;
import com.prinolor.live.app.activity.MainActivity;
import com.prinolor.live.app.activity.ReadCollectionActivity;
import com.prinolor.live.app.activity.SettingActivity;
import com.prinolor.live.app.activity.UserInfoActivity;
import com.prinolor.live.app.bean.UserInfo;
import com.prinolor.live.app.utils.StringUtils;
import com.prinolor.live.app.utils.WCYLog;

/**
 * Profile page that switches between logged-in user details and a login prompt, and opens
 * settings, collections and feedback.
 */
public class SelfFragment extends BaseFragment {
    private TextView txt_mine_login;
    private SimpleDraweeView img_mine_avatar;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_self;
    }

    @Override
    public void initView(View view) {
        txt_mine_login = ((TextView) view
                .findViewById(R.id.txt_mine_login));
        img_mine_avatar = (SimpleDraweeView) findViewById(R.id.img_mine_avatar);
        view.findViewById(R.id.ll_setting).setOnClickListener(this);
        view.findViewById(R.id.img_mine_avatar).setOnClickListener(this);
        view.findViewById(R.id.ll_collection).setOnClickListener(this);
        view.findViewById(R.id.ll_feedbcak).setOnClickListener(this);
        txt_mine_login.setOnClickListener(this);
    }

    @Override
    public void initData() {
        WCYLog.log("SelfFragment.initData start");
    }

    /**
     * The action bar is hidden only while this fragment is started, and shown again before it
     * stops.
     */
    @Override
    public void onStop() {
        ((MainActivity) getActivity()).showActionBar();
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).hideActionBar();
        // Runs on every start, so returning from login or profile editing shows the current user
        // without a reload.
        if (AppContext.isLogin) {
            UserInfo userInfo = AppContext.getInstance().getUserInfo();
            img_mine_avatar.setImageURI(Uri.parse(userInfo.getPortrait()));
            // Falls back to the phone number when the nickname is empty.
            if (!StringUtils.isEmpty(userInfo.getNickName())) {
                txt_mine_login.setText(userInfo.getNickName());
            } else {
                txt_mine_login.setText(userInfo.getPhone());
            }
        } else {
            // 默认头像
            img_mine_avatar.setImageURI(Uri.parse("res:///" + R.drawable.img_mine_avatar_default));
            txt_mine_login.setText(R.string.txt_mine_login);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_mine_login:
                // Once logged in, tapping the login text does nothing; the avatar opens the
                // profile instead.
                if (!AppContext.isLogin) {
                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.img_mine_avatar:
                if (AppContext.isLogin) {
                    Intent intent = new Intent(getApplication(), UserInfoActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.ll_collection:
                Intent intent = new Intent(getApplication(), ReadCollectionActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_feedbcak:
                new FeedbackAgent(getActivity()).startFeedbackActivity();
                break;
            case R.id.ll_setting:
                Intent intent_setting = new Intent(getApplication(), SettingActivity.class);
                startActivity(intent_setting);
                break;
            default:
                break;
        }
    }
}
