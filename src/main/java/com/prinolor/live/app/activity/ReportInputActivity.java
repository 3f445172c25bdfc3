package com.prinolor.live.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;

import com.facebook.drawee.view.SimpleDraweeView;
import com.qiniu.android.storage.UpCompletionHandler;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.Constants;
import com.prinolor.live.app.R;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.bean.req.ReqTxtInfo;
import com.prinolor.live.app.bean.req.ReqTxtSubmitInfo;
import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.engine.TxtEngine;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.prinolor.live.app.utils.BitmapUtils;
import com.prinolor.live.app.utils.StringUtils;
import com.prinolor.live.app.utils.TDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONObject;

/**
 * Screen for posting text and up to 9 images to a channel. It needs a positive chan_id. An
 * image_type of 1 opens the picture picker right away and closes the screen if nothing is picked.
 */
public class ReportInputActivity extends BaseActivity {
    private TxtEngine txtEngine;
    public static final String EXTRA_RESULT = "select_result";
    private ArrayList<String> mSelectPath = new ArrayList<>();
    private int type;

    private EditText et_commit;

    private ReqTxtInfo reqTxtInfo;
    private List<String> uploadPathList;
    private int uploadCount = 0;
    private int chanId;//频道ID
    private List<View> showViews = new ArrayList<>();
    private List<SimpleDraweeView> imageViews = new ArrayList<>();
    private List<View> closeViews = new ArrayList<>();


    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_input;
    }

    @Override
    public void initView() {

        et_commit = (EditText) findViewById(R.id.et_commit);
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);
        type = getIntent().getIntExtra("image_type", 0);
        chanId = getIntent().getIntExtra("chan_id", 0);
        // finish() doesn't stop initView here, so the rest of setup still runs.
        if(chanId <= 0){
            finish();
            AppContext.showToast("频道id有误");
        }
        if(type == 1){
            selectPicture();
        }
    }

    @Override
    public void initData() {

        txtEngine = new TxtEngine();
        reqTxtInfo = new ReqTxtInfo();
        reqTxtInfo.setChanId(chanId);
        reqTxtInfo.userId = AppContext.getInstance().getUserInfo().getUid();
        reqTxtInfo.userToken = AppContext.getInstance().getUserInfo().getToken();

        mSplitView.setVisibility(View.GONE);
        mLeftTxt.setText(getString(R.string.cancle));
        mLeftTxt.setTextColor(ContextCompat.getColor(this, R.color.black_71));

        mRightTxt.setText(getString(R.string.send));
        mRightTxt.setTextColor(ContextCompat.getColor(this, R.color.black_71));
        findImages();

        initImages(0);


    }

    private void findImages() {
        View img_1 = findViewById(R.id.img_1);
        SimpleDraweeView sdv_img1 = (SimpleDraweeView) img_1.findViewById(R.id.sdv_img);
        View iv_close1 = img_1.findViewById(R.id.iv_close);
        View img_2 = findViewById(R.id.img_2);
        SimpleDraweeView sdv_img2 = (SimpleDraweeView) img_2.findViewById(R.id.sdv_img);
        View iv_close2 = img_2.findViewById(R.id.iv_close);
        View img_3 = findViewById(R.id.img_3);
        SimpleDraweeView sdv_img3 = (SimpleDraweeView) img_3.findViewById(R.id.sdv_img);
        View iv_close3 = img_3.findViewById(R.id.iv_close);
        View img_4 = findViewById(R.id.img_4);
        SimpleDraweeView sdv_img4 = (SimpleDraweeView) img_4.findViewById(R.id.sdv_img);
        View iv_close4 = img_4.findViewById(R.id.iv_close);
        View img_5 = findViewById(R.id.img_5);
        SimpleDraweeView sdv_img5 = (SimpleDraweeView) img_5.findViewById(R.id.sdv_img);
        View iv_close5 = img_5.findViewById(R.id.iv_close);
        View img_6 = findViewById(R.id.img_6);
        SimpleDraweeView sdv_img6 = (SimpleDraweeView) img_6.findViewById(R.id.sdv_img);
        View iv_close6 = img_6.findViewById(R.id.iv_close);
        View img_7 = findViewById(R.id.img_7);
        SimpleDraweeView sdv_img7 = (SimpleDraweeView) img_7.findViewById(R.id.sdv_img);
        View iv_close7 = img_7.findViewById(R.id.iv_close);
        View img_8 = findViewById(R.id.img_8);
        SimpleDraweeView sdv_img8 = (SimpleDraweeView) img_8.findViewById(R.id.sdv_img);
        View iv_close8 = img_8.findViewById(R.id.iv_close);
        View img_9 = findViewById(R.id.img_9);
        SimpleDraweeView sdv_img9 = (SimpleDraweeView) img_9.findViewById(R.id.sdv_img);
        View iv_close9 = img_9.findViewById(R.id.iv_close);
        showViews.add(img_1);
        showViews.add(img_2);
        showViews.add(img_3);
        showViews.add(img_4);
        showViews.add(img_5);
        showViews.add(img_6);
        showViews.add(img_7);
        showViews.add(img_8);
        showViews.add(img_9);
        imageViews.add(sdv_img1);
        imageViews.add(sdv_img2);
        imageViews.add(sdv_img3);
        imageViews.add(sdv_img4);
        imageViews.add(sdv_img5);
        imageViews.add(sdv_img6);
        imageViews.add(sdv_img7);
        imageViews.add(sdv_img8);
        imageViews.add(sdv_img9);

        closeViews.add(iv_close1);
        closeViews.add(iv_close2);
        closeViews.add(iv_close3);
        closeViews.add(iv_close4);
        closeViews.add(iv_close5);
        closeViews.add(iv_close6);
        closeViews.add(iv_close7);
        closeViews.add(iv_close8);
        closeViews.add(iv_close9);

    }

    /**
     * init load images data
     * @param selectedCount
     */
    private void initImages(int selectedCount) {
        initVisible();
        // selectedCount is the number of selected images. Slots 0 to selectedCount-1 show the
        // images with a close button, and slot selectedCount is the add button. With 9 images,
        // j == 9 is skipped because there is no tenth slot, so no add button shows.
        for (int j = 0; j <= selectedCount; j ++) {
            if (j == 9) continue;
            View view = showViews.get(j);
            SimpleDraweeView sdv_img = imageViews.get(j);
            View iv_close = closeViews.get(j);
            view.setVisibility(View.VISIBLE);
            if (selectedCount == j) {
                iv_close.setVisibility(View.INVISIBLE);
                sdv_img.setImageURI(Uri.parse("res://" + getPackageName() + "/" + R.drawable.img_add_picture));
                view.setClickable(true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectPicture();
                    }
                });

            } else {
                view.setClickable(false);
                iv_close.setVisibility(View.VISIBLE);
                // The index is captured when the listener is made. Removing an image rebuilds all
                // slots so that every later index moves down by one.
                final int index = j;
                iv_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelectPath.remove(index);
                        initImages(mSelectPath.size());
                    }
                });
                // Every rebuild decodes each selected image again, scaled by sample size to about
                // 160.
                sdv_img.setImageBitmap(BitmapUtils.getCompressImageBySampleSize(mSelectPath.get(j), 160));
            }
        }
    }

    private void initVisible() {
        for (View view : showViews) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.ACTIVITY_REQUESTCODE_PICK) {
            if (resultCode == RESULT_OK) {
                // The picker returns the complete selection, so it replaces the old list rather
                // than adding to it.
                mSelectPath = data.getStringArrayListExtra(EXTRA_RESULT);
                // When the screen was opened only to post images, an empty or cancelled pick
                // closes it.
                if(type == 1 && mSelectPath.size() == 0){
                    finish();
                }
                initImages(mSelectPath.size());

            } else {
                if(type == 1 && mSelectPath.size() == 0){
                    finish();
                }
            }
        }
    }

    private void selectPicture() {
        // 打开选择,本次允许选择的数量
        final int MAX_IMAGE_SIZE = 9;

        Intent intent = new Intent(getApplication(), MultiImageSelectorActivity.class);
        // 是否显示调用相机拍照
        intent.putExtra("show_camera", true);
        // 最大图片选择数量
        intent.putExtra("max_select_count", MAX_IMAGE_SIZE);
        // 设置模式为多选
        intent.putExtra("select_count_mode", 1);
        // 默认选择
        if (mSelectPath != null && mSelectPath.size() > 0) {
            // Pre-selects the current images so the picker returns the whole set, not just new
            // picks.
            intent.putExtra("default_list", mSelectPath);
        }
        startActivityForResult(intent, Constants.ACTIVITY_REQUESTCODE_PICK);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_actionbar_left:
                TDevice.hideSoftKeyboard(getCurrentFocus());
                finish();
                break;
            case R.id.linear_actionbar_right:
                submit();
                break;
            default:
                break;
        }
    }

    private void submit() {
        String content = et_commit.getText().toString().trim();
        // A post needs text or at least one image. Text is trimmed, so a post of only spaces
        // counts as empty.
        if (StringUtils.isEmpty(content) && mSelectPath.size() <= 0) {
            AppContext.showToast("内容不能为空！");
        } else {
            TDevice.hideSoftKeyboard(getCurrentFocus());
            showWaitDialog();
            ReqTxtSubmitInfo reqTxtSubmitInfo = new ReqTxtSubmitInfo();
            reqTxtSubmitInfo.token = reqTxtInfo.userToken;
            reqTxtSubmitInfo.userId = reqTxtInfo.userId;
            reqTxtSubmitInfo.chanId = chanId;
            reqTxtSubmitInfo.content = content;
            // type 0 is text only and type 1 has images. num tells the server how many upload
            // slots to make.
            if (mSelectPath.size() <= 0) {
                reqTxtSubmitInfo.type = TxtEngine.COMMIT_ROOM_CONTENT_TYPE_TEXT; // 纯文本
            } else {
                reqTxtSubmitInfo.type = TxtEngine.COMMIT_ROOM_CONTENT_TYPE_IMAGE;
            }
            reqTxtSubmitInfo.num = mSelectPath.size();

            // The submit and upload callbacks call the toast and dialog helpers directly, without
            // posting to the main thread.
            txtEngine.submitItem(reqTxtSubmitInfo, new WcyCallback<ResponseInfo>() {
                @Override
                public void onFailure(Request request, IOException e) {
                    showError();
                }

                @Override
                public void onResponse(ResponseInfo response) {
                    if (response.getCode() == BaseEngine.HTTP_RESULT_OK) {
                        if (mSelectPath.size() <= 0) {
                            showSuccess(); // 纯文本直接结束，不调用批量接口，多图再调用
                        } else {
                            // The id the server returns for the new post is used to ask for its
                            // upload paths.
                            getUploadPath(response.getObject().toString());
                        }
                    } else if (response.getCode() == BaseEngine.HTTP_RESULT_TOKEN_ERROR) {
                        showTokenError();
                    } else if(response.getCode() == BaseEngine.HTTP_RESULT_FINISH_ERROR){
                        showFinishError();
                    } else if(response.getCode() == BaseEngine.HTTP_RESULT_PERMISSION_ERROR){
                        showPermissionError();
                    } else {
                        showError();
                    }
                }
            });
        }
    }

    private void getUploadPath(String ids) {
        txtEngine.getUploadPath(ids, TxtEngine.COMMIT_ROOM_CONTENT_TYPE_IMAGE, reqTxtInfo.userId, reqTxtInfo.userToken, new WcyCallback<ResponseInfo>() {
            @Override
            public void onFailure(Request request, IOException e) {
                showError();
            }

            @Override
            public void onResponse(ResponseInfo response) {
                if (response.getCode() == BaseEngine.HTTP_RESULT_OK) {
                    if (response.getObject() == null) {
                        hideWaitDialog();
                        AppContext.showToast("发布失败,请重试!");
                        return;
                    }
                    upload((List<String>) response.getObject());
                } else if (response.getCode() == BaseEngine.HTTP_RESULT_TOKEN_ERROR) {
                    showTokenError();
                } else if(response.getCode() == BaseEngine.HTTP_RESULT_FINISH_ERROR){
                    showFinishError();
                } else if(response.getCode() == BaseEngine.HTTP_RESULT_PERMISSION_ERROR){
                    showPermissionError();
                } else {
                    showError();
                }
            }
        });
    }

    /**
     * Saves the server's paths and starts the uploads from the first one. An empty or null list
     * counts as a failed post.
     */
    private void upload(List<String> pathList) {
        if(pathList == null || pathList.size() == 0){
            hideWaitDialog();
            AppContext.showToast("发布失败,请重试!");
            return;
        }
        uploadPathList = pathList;
        uploadCount = 0;
        uploadFile();
    }

    /**
     * Uploads one file at a time, in order. The server path at index n is matched to the selected
     * image at index n, so both lists must stay in the same order. Success is shown only after the
     * last upload.
     */
    private void uploadFile() {
        if (uploadCount > uploadPathList.size() - 1) {
            showSuccess();
            return;
        }
        String uploadPath = uploadPathList.get(uploadCount);
        String localPath = mSelectPath.get(uploadCount);

        AppContext.getInstance().getUploadManager().put(localPath, null, uploadPath, new UpCompletionHandler() {
            @Override
            public void complete(String key, com.qiniu.android.http.ResponseInfo info, JSONObject response) {
                // One failed upload stops the chain. Files already uploaded are not rolled back.
                if (!info.isOK()) {
                    hideWaitDialog();
                    AppContext.showToast("发布失败,请重试!");
                } else {
                    uploadCount ++;
                    uploadFile();
                }

            }
        }, null);
    }

    private void showError(){
        hideWaitDialog();
        AppContext.showToast(R.string.toast_network_error);
    }
    private void showTokenError(){
        hideWaitDialog();
        AppContext.showToast(R.string.toast_token_error);
        AppContext.getInstance().logout();
        finish();
    }
    private void showFinishError(){
        hideWaitDialog();
        AppContext.showToast(R.string.toast_finish_error);
    }
    private void showPermissionError(){
        hideWaitDialog();
        AppContext.showToast(R.string.toast_permission_error);
    }
    private void showSuccess(){
        hideWaitDialog();
        AppContext.showToast("发布成功!");
        finish();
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
