package com.prinolor.live.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.upload.AuthService;
import com.duanqu.qupai.upload.QupaiAuthListener;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;
import com.prinolor.live.app.bean.UserInfo;
import com.prinolor.live.app.utils.StringUtils;
import com.prinolor.live.app.utils.WCYLog;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.util.UUID;

/**
 * 全局应用程序类：登录用户、设置、公共工具和第三方 SDK 的初始化
 */
public class AppContext extends Application {

    /**
     * Set in onCreate; showToast and the other static helpers read it, so they only work after the
     * Application has been created.
     */
    private static AppContext instance;

    /**
     * 是否已登录
     */
    public static boolean isLogin;

    /**
     * 设置页的开关（土豪模式），启动时从设置中恢复
     */
    public static boolean isLocalTyrant;

    /**
     * 本次安装的唯一标识，每个请求都会带上
     */
    public static String uuId;

    /**
     * 屏幕宽高（像素）
     */
    private static int[] displaySize = new int[2];

    private Handler mMainHandler;
    private SharedPreferences mPreferences;
    private Gson mGson;
    private UserInfo mUserInfo;
    private UploadManager mUploadManager;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so code reached from the rest of onCreate can already call
        // getInstance().
        instance = this;
        mMainHandler = new Handler(Looper.getMainLooper());
        mGson = new Gson();
        // Preferences must be open before initUuid, the isLocalTyrant read and initUserInfo, which
        // all read from them.
        mPreferences = getSharedPreferences(AppConfig.PREF_NAME, Context.MODE_PRIVATE);

        initUuid();
        isLocalTyrant = mPreferences.getBoolean(AppConfig.KEY_LOCAL_TYRANT, false);
        initUserInfo();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        displaySize[0] = metrics.widthPixels;
        displaySize[1] = metrics.heightPixels;

        // Fresco must be initialized before any image pipeline or drawee use, such as
        // ImagesActivity.loadImage.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).experiment()
                .setNativeCodeDisabled(true).build(), null, false);

        // The auth result is only logged; nothing here blocks recording when auth fails.
        initQupaiAuth();
    }

    /**
     * An empty stored value counts as missing. Once stored, the same id is reused on every later
     * start.
     */
    private void initUuid() {
        uuId = mPreferences.getString(AppConfig.KEY_UUID, null);
        if (StringUtils.isEmpty(uuId)) {
            uuId = UUID.randomUUID().toString();
            mPreferences.edit().putString(AppConfig.KEY_UUID, uuId).apply();
        }
    }

    /**
     * 恢复上次登录保存的用户
     */
    private void initUserInfo() {
        String json = mPreferences.getString(AppConfig.KEY_USER_INFO, null);
        UserInfo userInfo = null;
        if (!StringUtils.isEmpty(json)) {
            // A stored value that parses to null falls through to the logged-out branch below.
            userInfo = mGson.fromJson(json, UserInfo.class);
        }
        if (userInfo != null) {
            mUserInfo = userInfo;
            isLogin = true;
        } else {
            // While logged out the user is an empty object rather than null, so getUserInfo()
            // callers need no null check.
            mUserInfo = new UserInfo();
            isLogin = false;
        }
    }

    /**
     * 趣拍 SDK 授权
     */
    private void initQupaiAuth() {
        AuthService authService = AuthService.getInstance();
        authService.setQupaiAuthListener(new QupaiAuthListener() {
            @Override
            public void onAuthError(int errorCode, String message) {
                WCYLog.error("qupai auth error: " + errorCode + " " + message);
            }

            @Override
            public void onAuthComplte(int responseCode, String responseMessage) {
                WCYLog.log("qupai auth complete: " + responseCode);
            }
        });
        authService.startAuth(this, AppConfig.QUPAI_APP_KEY, AppConfig.QUPAI_APP_SECRET,
                AppConfig.QUPAI_SPACE);
    }

    public static void showToast(int resId) {
        showToast(instance.getString(resId));
    }

    /**
     * 显示提示，可在任意线程调用
     */
    public static void showToast(final String message) {
        // Toasts are shown on the main thread; calls from other threads are posted through
        // mMainHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
        } else {
            instance.mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 当前用户，未登录时为空的用户信息
     */
    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    /**
     * 登录成功后保存用户信息
     */
    public void saveUserInfo(UserInfo userInfo) {
        // apply() writes in the background; the fields below change at once, so readers see the
        // new user before the write finishes.
        mPreferences.edit().putString(AppConfig.KEY_USER_INFO, mGson.toJson(userInfo)).apply();
        mUserInfo = userInfo;
        isLogin = true;
    }

    /**
     * 退出登录，清除保存的用户信息
     */
    public void logout() {
        mPreferences.edit().remove(AppConfig.KEY_USER_INFO).apply();
        mUserInfo = new UserInfo();
        isLogin = false;
    }

    public Gson getGson() {
        return mGson;
    }

    /**
     * Returns the shared array itself, so writes by a caller change the size every other caller
     * sees.
     */
    public static int[] getDisplaySize() {
        return displaySize;
    }

    /**
     * Replaces the size taken from resources in onCreate with this activity's display metrics.
     */
    public void saveDisplaySize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        displaySize[0] = metrics.widthPixels;
        displaySize[1] = metrics.heightPixels;
    }

    /**
     * 七牛上传管理器；设置了上传地址（系统属性 qiniu.upload.host）时所有上传都发往该地址
     */
    public synchronized UploadManager getUploadManager() {
        // Built once; synchronized so concurrent first calls share one manager. A later change to
        // the property has no effect.
        if (mUploadManager == null) {
            String host = System.getProperty(AppConfig.QINIU_UPLOAD_HOST);
            if (StringUtils.isEmpty(host)) {
                mUploadManager = new UploadManager();
            } else {
                // The same host is passed as both addresses of the zone.
                Zone zone = new Zone(new ServiceAddress(host), new ServiceAddress(host));
                Configuration configuration = new Configuration.Builder().zone(zone).build();
                mUploadManager = new UploadManager(configuration);
            }
        }
        return mUploadManager;
    }

    /**
     * 趣拍录制的会话参数
     */
    public VideoSessionCreateInfo getCreateInfo() {
        return new VideoSessionCreateInfo.Builder()
                .setOutputDurationLimit(AppConfig.QUPAI_VIDEO_DURATION_MAX)
                .setVideoSize(AppConfig.QUPAI_VIDEO_WIDTH, AppConfig.QUPAI_VIDEO_HEIGHT)
                .setOutputVideoBitrate(AppConfig.QUPAI_VIDEO_BITRATE)
                .build();
    }

    public String getAudioPath() {
        return getDir(AppConfig.AUDIO_DIR);
    }

    public String getVideoPath() {
        return getDir(AppConfig.VIDEO_DIR);
    }

    private String getDir(String name) {
        File dir = new File(getFilesDir(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 缓存大小（MB）
     */
    public double getCacheSize() {
        long size = getFileSize(getCacheDir());
        File externalCacheDir = getExternalCacheDir();
        if (externalCacheDir != null) {
            size += getFileSize(externalCacheDir);
        }
        // Example: 3145728 bytes / 1024 / 1024 = 3.0 MB.
        return size / 1024.0 / 1024.0;
    }

    /**
     * A path that does not exist is not a file and lists no children, so it counts as 0.
     */
    private long getFileSize(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /**
     * 清除缓存目录中的文件
     */
    public void deleteCacheFile() {
        deleteChildren(getCacheDir());
        File externalCacheDir = getExternalCacheDir();
        if (externalCacheDir != null) {
            deleteChildren(externalCacheDir);
        }
    }

    /**
     * Children are emptied before File.delete because it only removes empty directories. The root
     * directory itself is kept. The download and okhttp directories from AppConfig sit under
     * getCacheDir() and are cleared too.
     */
    private void deleteChildren(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteChildren(child);
                }
                child.delete();
            }
        }
    }

    /**
     * 保存一项设置
     */
    public void set(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * 预约成功后是否显示提醒页
     */
    public boolean isShowNotificationDialog() {
        // Defaults to true, so the prompt shows until the user picks "no more".
        return mPreferences.getBoolean(AppConfig.KEY_SHOW_NOTIFICATION_DIALOG, true);
    }

    public void setShowNotificationDialog(boolean isShow) {
        set(AppConfig.KEY_SHOW_NOTIFICATION_DIALOG, isShow);
    }
}
