package com.prinolor.live.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.okhttp.Request;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.bean.UserInfo;
import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.engine.UserEngine;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.prinolor.live.app.utils.Base64;
import com.prinolor.live.app.utils.BitmapUtils;
import com.prinolor.live.app.utils.StringUtils;
import com.prinolor.live.app.utils.TDevice;

import java.io.IOException;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * 个人资料：显示头像、昵称和手机号，可修改昵称和更换头像，修改结果存回当前用户。
 */
public class UserInfoActivity extends BaseActivity {

    private static final int REQUEST_PICK_AVATAR = 0;
    /**
     * 头像按采样率压缩到短边不小于这个尺寸再上传
     */
    private static final int AVATAR_SIZE = 200;

    private SimpleDraweeView mAvatarImg;
    private TextView mPhoneTxt;
    private EditText mNickNameEdt;
    private UserEngine userEngine;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_info;
    }

    @Override
    public void initView() {
        mAvatarImg = (SimpleDraweeView) find(R.id.img_user_avatar, this);
        mPhoneTxt = (TextView) findViewById(R.id.txt_user_phone);
        mNickNameEdt = (EditText) findViewById(R.id.edt_user_nickname);
        mLeftBtn.setOnClickListener(this);
        find(R.id.btn_user_nickname_save, this);
    }

    @Override
    public void initData() {
        mLeftImg.setImageResource(R.mipmap.img_back_red);
        mMiddleTxt.setText(R.string.user_info_title);
        userEngine = new UserEngine();

        UserInfo userInfo = AppContext.getInstance().getUserInfo();
        if (!StringUtils.isEmpty(userInfo.getPortrait())) {
            mAvatarImg.setImageURI(Uri.parse(userInfo.getPortrait()));
        }
        mPhoneTxt.setText(userInfo.getPhone());
        mNickNameEdt.setText(userInfo.getNickName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_actionbar_left:
                TDevice.hideSoftKeyboard(getCurrentFocus());
                finish();
                break;
            case R.id.img_user_avatar:
                // 单选一张图片作为头像
                Intent intent = new Intent(getApplication(), MultiImageSelectorActivity.class);
                intent.putExtra("max_select_count", 1);
                intent.putExtra("select_count_mode", 0);
                startActivityForResult(intent, REQUEST_PICK_AVATAR);
                break;
            case R.id.btn_user_nickname_save:
                changeNickName();
                break;
            default:
                break;
        }
    }

    private void changeNickName() {
        final String nickName = mNickNameEdt.getText().toString().trim();
        if (StringUtils.isEmpty(nickName)) {
            AppContext.showToast(R.string.user_info_nickname_null);
            return;
        }
        TDevice.hideSoftKeyboard(mNickNameEdt);
        final UserInfo userInfo = AppContext.getInstance().getUserInfo();
        showWaitDialog(R.string.user_info_saving);
        userEngine.changeNickName(userInfo.getUid(), userInfo.getToken(), nickName,
                new WcyCallback<Integer>() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        hideWaitDialog();
                        AppContext.showToast(R.string.toast_network_error);
                    }

                    @Override
                    public void onResponse(Integer response) {
                        hideWaitDialog();
                        if (response == BaseEngine.HTTP_RESULT_OK) {
                            userInfo.setNickName(nickName);
                            AppContext.getInstance().saveUserInfo(userInfo);
                            AppContext.showToast(R.string.user_info_nickname_success);
                        } else if (response == BaseEngine.HTTP_RESULT_TOKEN_ERROR) {
                            AppContext.showToast(R.string.toast_token_error);
                            AppContext.getInstance().logout();
                            finish();
                        } else {
                            AppContext.showToast(R.string.user_info_nickname_failed);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_AVATAR && resultCode == RESULT_OK && data != null) {
            ArrayList<String> paths = data.getStringArrayListExtra("select_result");
            if (paths != null && paths.size() > 0) {
                uploadAvatar(paths.get(0));
            }
        }
    }

    private void uploadAvatar(String path) {
        Bitmap bitmap = BitmapUtils.getCompressImageBySampleSize(path, AVATAR_SIZE);
        if (bitmap == null) {
            AppContext.showToast(R.string.user_info_avatar_failed);
            return;
        }
        final UserInfo userInfo = AppContext.getInstance().getUserInfo();
        showWaitDialog(R.string.user_info_uploading);
        userEngine.uploadAvatar(userInfo.getUid(), userInfo.getToken(), Base64.bitmapToBase64(bitmap),
                new WcyCallback<String>() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        hideWaitDialog();
                        AppContext.showToast(R.string.toast_network_error);
                    }

                    @Override
                    public void onResponse(String response) {
                        hideWaitDialog();
                        if (response == null) {
                            AppContext.showToast(R.string.user_info_avatar_failed);
                            return;
                        }
                        userInfo.setPortrait(response);
                        AppContext.getInstance().saveUserInfo(userInfo);
                        mAvatarImg.setImageURI(Uri.parse(response));
                        AppContext.showToast(R.string.user_info_avatar_success);
                    }
                });
    }
}
