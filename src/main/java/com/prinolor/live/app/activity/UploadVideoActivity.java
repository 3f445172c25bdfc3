package com.prinolor.live.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.duanqu.qupai.android.app.QupaiServiceImpl;
import com.duanqu.qupai.editor.EditorResult;
import com.duanqu.qupai.recorder.EditorCreateInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.squareup.okhttp.Request;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.bean.req.ReqTxtSubmitInfo;
import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.engine.TxtEngine;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.prinolor.live.app.utils.FileSizeUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 图文直播发布视频：打开即进入趣拍录制页，录好后显示缩略图，"发送"按音频的方式发布：
 * 提交一条视频内容（type 2），取上传路径，再用七牛上传录好的文件。
 */
public class UploadVideoActivity extends BaseActivity {

    private static final int REQUEST_RECORD = 1;

    private ImageView mThumbnailImg;
    private int chanId;//频道ID
    private TxtEngine txtEngine;
    private EditorCreateInfo createInfo;
    private SimpleDateFormat dateFormat;
    /**
     * 录好的视频和缩略图，未录制时为空
     */
    private String videoPath;
    private String thumbnailPath;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_upload_video;
    }

    @Override
    public void initView() {
        mLeftImg.setImageResource(R.mipmap.img_back_red);
        mMiddleTxt.setText(getString(R.string.title_upload_video));
        mRightTxt.setText(getString(R.string.send));
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);
        mThumbnailImg = (ImageView) findViewById(R.id.iv_thumbnail);
    }

    @Override
    public void initData() {
        chanId = getIntent().getIntExtra("chanId", 0);
        txtEngine = new TxtEngine();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        createInfo = new EditorCreateInfo();
        createInfo.setSessionCreateInfo(AppContext.getInstance().getCreateInfo());
        createInfo.setNextIntent(null);
        createInfo.setOutputThumbnailSize(320, 240);
        startRecord();
    }

    private void startRecord() {
        //设置存放文件名
        String path = AppContext.getInstance().getVideoPath() + File.separator
                + dateFormat.format(new Date()) + ".mp4";
        createInfo.setOutputVideoPath(path);
        createInfo.setOutputThumbnailPath(path + ".png");
        new QupaiServiceImpl.Builder()
                .setEditorCreateInfo(createInfo)
                .build()
                .showRecordPage(this, REQUEST_RECORD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_RECORD) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            EditorResult result = new EditorResult(data);
            videoPath = result.getPath();
            String[] thumbnails = result.getThumbnail();
            thumbnailPath = thumbnails.length > 0 ? thumbnails[0] : null;
            mThumbnailImg.setImageBitmap(thumbnailPath == null ? null : BitmapFactory.decodeFile(thumbnailPath));
        } else {
            // 没有录制就离开了录制页
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_actionbar_left:
                finish();
                break;
            case R.id.linear_actionbar_right:
                submit();
                break;
        }
    }

    /**
     * 第一步：提交一条视频内容（type 2，内容为空，一个附件），返回附件 id
     */
    private void submit() {
        showWaitDialog(R.string.upload_video_uploading);
        ReqTxtSubmitInfo reqTxtSubmitInfo = new ReqTxtSubmitInfo();
        reqTxtSubmitInfo.token = AppContext.getInstance().getUserInfo().getToken();
        reqTxtSubmitInfo.userId = AppContext.getInstance().getUserInfo().getUid();
        reqTxtSubmitInfo.chanId = chanId;
        reqTxtSubmitInfo.content = "";
        reqTxtSubmitInfo.type = TxtEngine.COMMIT_ROOM_CONTENT_TYPE_VIDEO;
        reqTxtSubmitInfo.num = 1;

        txtEngine.submitItem(reqTxtSubmitInfo, new WcyCallback<ResponseInfo>() {
            @Override
            public void onFailure(Request request, IOException e) {
                showError();
            }

            @Override
            public void onResponse(ResponseInfo response) {
                if (response.getCode() == BaseEngine.HTTP_RESULT_OK) {
                    getUploadPath(response.getObject().toString());
                } else {
                    showCodeError(response.getCode());
                }
            }
        });
    }

    /**
     * 第二步：取附件的上传路径，上传到第一个路径
     */
    private void getUploadPath(String ids) {
        txtEngine.getUploadPath(ids, TxtEngine.COMMIT_ROOM_CONTENT_TYPE_VIDEO,
                AppContext.getInstance().getUserInfo().getUid(),
                AppContext.getInstance().getUserInfo().getToken(), new WcyCallback<ResponseInfo>() {
            @Override
            public void onFailure(Request request, IOException e) {
                showError();
            }

            @Override
            public void onResponse(ResponseInfo response) {
                if (response.getCode() == BaseEngine.HTTP_RESULT_OK) {
                    @SuppressWarnings("unchecked")
                    List<String> paths = (List<String>) response.getObject();
                    if (paths == null || paths.size() <= 0) {
                        showFailed();
                    } else {
                        upload(paths.get(0));
                    }
                } else {
                    showCodeError(response.getCode());
                }
            }
        });
    }

    /**
     * 第三步：上传录好的视频
     */
    private void upload(String uploadPath) {
        if (uploadPath == null || "".equals(uploadPath)) {
            showFailed();
            return;
        }
        AppContext.getInstance().getUploadManager().put(videoPath, null, uploadPath, new UpCompletionHandler() {
            @Override
            public void complete(String key, com.qiniu.android.http.ResponseInfo info, JSONObject response) {
                if (!info.isOK()) {
                    showFailed();
                } else {
                    showSuccess();
                }
            }
        }, null);
    }

    /**
     * 9 登录失效，2 直播已结束，3 没有发布权限，其他为网络错误
     */
    private void showCodeError(int code) {
        if (code == BaseEngine.HTTP_RESULT_TOKEN_ERROR) {
            hideWaitDialog();
            AppContext.showToast(R.string.toast_token_error);
            AppContext.getInstance().logout();
            finish();
        } else if (code == BaseEngine.HTTP_RESULT_FINISH_ERROR) {
            hideWaitDialog();
            AppContext.showToast(R.string.toast_finish_error);
        } else if (code == BaseEngine.HTTP_RESULT_PERMISSION_ERROR) {
            hideWaitDialog();
            AppContext.showToast(R.string.toast_permission_error);
        } else {
            showError();
        }
    }

    private void showError() {
        hideWaitDialog();
        AppContext.showToast(R.string.toast_network_error);
    }

    private void showFailed() {
        hideWaitDialog();
        AppContext.showToast(R.string.upload_video_failed);
    }

    private void showSuccess() {
        hideWaitDialog();
        AppContext.showToast(R.string.upload_video_success);
        finish();
    }

    private void deleteVideo() {
        if (videoPath != null) {
            FileSizeUtil.deleteFile(videoPath);
            videoPath = null;
        }
        if (thumbnailPath != null) {
            FileSizeUtil.deleteFile(thumbnailPath);
            thumbnailPath = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 发送后或放弃时，本地录像不再保留
        if (isFinishing()) {
            deleteVideo();
        }
    }
}
