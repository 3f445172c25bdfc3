package com.prinolor.live.app;

import java.io.File;

/**
 * 应用配置：目录、偏好设置的键和第三方服务的参数
 */
public class AppConfig {

    /**
     * 应用自己的缓存根目录（应用私有，无需存储权限即可写入）
     */
    public static final String DEFAULT_SAVE_PATH = AppContext.getInstance().getCacheDir()
            .getAbsolutePath() + File.separator;

    /**
     * 下载文件（如新版本安装包）的存放目录
     */
    public static final String DEFAULT_CACHE_PATH = DEFAULT_SAVE_PATH + "download";

    /**
     * OkHttp 的网络缓存目录
     */
    public static final String DEFAULT_SAVE_OK_HTTP_PATH = DEFAULT_SAVE_PATH + "okhttp";

    /**
     * 录音、录像文件存放目录名（位于应用文件目录下）
     */
    public static final String AUDIO_DIR = "audio";
    /**
     * Both directory names are resolved under getFilesDir() by AppContext.getDir, which creates
     * them on first use.
     */
    public static final String VIDEO_DIR = "video";

    /**
     * 偏好设置文件名及其中的键
     */
    public static final String PREF_NAME = "app_config";
    /**
     * These keys name values already stored on installed copies; renaming one orphans the saved
     * value.
     */
    public static final String KEY_USER_INFO = "user_info";
    /**
     * Changing this key makes every existing install generate and store a new uuId on its next
     * start.
     */
    public static final String KEY_UUID = "uuid";
    public static final String KEY_LOCAL_TYRANT = "isLocalTyrant";
    public static final String KEY_SHOW_NOTIFICATION_DIALOG = "isShowNotificationDialog";

    /**
     * 七牛上传地址的设置（Java 系统属性，如 http://host:port）；不设置时使用 SDK 自带的上传地址
     */
    public static final String QINIU_UPLOAD_HOST = "qiniu.upload.host";

    /**
     * 趣拍 SDK 授权参数（由趣拍开放平台分配，填入本应用申请到的值）
     */
    public static final String QUPAI_APP_KEY = "YOUR_QUPAI_APP_KEY";
    public static final String QUPAI_APP_SECRET = "YOUR_QUPAI_APP_SECRET";
    public static final String QUPAI_SPACE = "YOUR_QUPAI_SPACE";

    /**
     * 趣拍录制参数：最长时长（秒）、视频宽高和码率
     */
    public static final float QUPAI_VIDEO_DURATION_MAX = 30f;
    /**
     * Width and height are equal, so recordings come out square at 480 x 480 pixels.
     */
    public static final int QUPAI_VIDEO_WIDTH = 480;
    public static final int QUPAI_VIDEO_HEIGHT = 480;
    /**
     * 800 * 1000 = 800000.
     */
    public static final int QUPAI_VIDEO_BITRATE = 800 * 1000;
}
