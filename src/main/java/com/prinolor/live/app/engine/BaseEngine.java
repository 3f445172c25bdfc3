package com.prinolor.live.app.engine;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.prinolor.live.app.AppConfig;
import com.prinolor.live.app.annotation.ParamName;
import com.prinolor.live.app.bean.req.Common;
import com.prinolor.live.app.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Shared OkHttp client, main-thread handler and form-building helpers for the engines.
 */
public class BaseEngine {

    /**
     * Values of data.code, where 0 means success; HTTP_RESULT_ANALYZE_ERROR is set locally when a
     * response cannot be parsed.
     */
    public static final int HTTP_RESULT_OK = 0;
    public static final int HTTP_RESULT_FINISH_ERROR = 2;
    public static final int HTTP_RESULT_PERMISSION_ERROR = 3;
    public static final int HTTP_RESULT_TOKEN_ERROR = 9;
    public static final int HTTP_RESULT_ANALYZE_ERROR = 1000;
    /**
     * Compared with the top-level ret field, not the HTTP status; data is read only when ret is
     * 200.
     */
    public static final int RESULT_OK = 200;
    /**
     * 字段名
     */
    public static final String CODE = "code";
    public static final String RET = "ret";
    public static final String MSG = "msg";
    public static final String DATA = "data";
    public static final String CHANNEL_LIST = "channel_list";
    public static final String CHANNELS = "channels";
    public static final String CHAN_ID = "chan_id";
    public static final String CHAN_TYPE = "chan_type";
    public static final String CONTENT_ID = "content_id";
    public static final String SUBSCRIBE_ID = "subscribed_id";
    public static final String CONTENT = "content";
    public static final String COMMENT_INFO = "comment_info";
    public static final String COMMENT_ID = "comment_id";
    public static final String ROOM_LIST = "room_list";
    public static final String ATTACHMENT_IDS = "attachment_ids";
    public static final String FILE_PATHS = "file_paths";
    public static final String NICK_NAME = "nick_name";
    public static final String PORTRAIT = "portrait";
    public static final String MOBILE_PHONE_NUMBER = "mobile_phone_number";
    public static final String SMS_CODE = "sms_code";
    public static final String NEW_PWD = "new_password";
    public static final String OPTION = "option";
    public static final String VIDEO_INFO = "video_info";
    public static final String CURRENT_PAGE = "current_page";
    public static final String LAST_TIME = "last_time";
    public static final String VIDEO_LIST = "video_list";
    public static final String TYPE = "type";
    public static final String VID = "vid";
    public static final String VIEW_STATUS = "view_status";
    public static final String ID = "id";
    public static final String COVER = "cover";
    public static final String ANDROID_APP = "android_app";
    public static final String NAME = "name";
    public static final String SIZE = "size";
    public static final String UID = "uid";
    public static final String TOKEN = "token";
    public static final String LIVES = "lives";
    public static final String RECOMMENDS = "recommends";
    public static final String PICTURE_ID = "picture_id";
    public static final String PORTRAIT_URL = "portrait_url";

    /**
     * One static client for all engines, so the connection pool and cache are shared.
     */
    protected static final OkHttpClient mClient = new OkHttpClient();

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes of response cache.
     */
    private static int CACHESIZE = 100 * 1024 * 1024;

    static {
        mClient.setConnectTimeout(30, TimeUnit.SECONDS);

        // Runs once at class load; the cache directory from AppConfig is used as given.
        File sdCache = new File(AppConfig.DEFAULT_SAVE_OK_HTTP_PATH);
        Cache cache = new Cache(sdCache, CACHESIZE);
        mClient.setCache(cache);

        // Passes every request through unchanged.
        mClient.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                return chain.proceed(chain.request());
            }
        });

    }

    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread posts
     * them.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    public void run(Request request, Callback callback) {
        // Returns at once; the callback runs later on an OkHttp worker thread.
        mClient.newCall(request).enqueue(callback);
    }

    public Response runSync(Request request) throws IOException {
        // Blocks the calling thread until the response arrives, so it must not run on the main
        // thread.
        return mClient.newCall(request).execute();
    }

    /** get and post hand their answers to no one. */
    private static final Callback NO_ANSWER = new Callback() {
        @Override
        public void onFailure(Request request, IOException e) {
        }

        @Override
        public void onResponse(Response response) throws IOException {
            // Closing the body releases the connection back to the pool.
            response.body().close();
        }
    };

    public void get(String url) {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        run(request, NO_ANSWER);
    }

    public void post(String url, Map<String, String> params) {
        // Null or empty params send an empty form body.
        RequestBody body = new FormEncodingBuilder().build();
        if (params != null && params.size() > 0) {
            FormEncodingBuilder builder = new FormEncodingBuilder();

            for (Map.Entry<String, String> entry : params.entrySet()){
                builder.add(entry.getKey(), entry.getValue());
            }
            body = builder.build();
        }
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        run(request, NO_ANSWER);
    }

    /**
     * Returns data only when the body is non-empty JSON with ret 200; otherwise, or on any
     * exception, null.
     */
    public JSONObject parseResponse2DataJson(Response response){
        if(null != response){
            try{
                // string() consumes the body, so the response cannot be read again.
                String sBody = response.body().string();
                if(!StringUtils.isEmpty(sBody)){
                    JSONObject json = new JSONObject(sBody);
                    int result = json.getInt(RET);
                    if(RESULT_OK == result){
                        return json.getJSONObject(DATA);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same rules as generateBuilder but returns the built body; null for null info or when a field
     * cannot be read.
     */
    public <T extends Common> RequestBody generateRequestBody(T info){
        RequestBody requestBody = null;
        if(null != info){
            FormEncodingBuilder builder = new FormEncodingBuilder();
            Class clazz = info.getClass();

            // getFields returns public fields only, inherited ones included, so Common's fields
            // always go with a subclass's; their order is not specified.
            Field[] fields = clazz.getFields();

            for(Field f : fields){
                String paramName = null;
                ParamName annotation = f.getAnnotation(ParamName.class);
                if(null != annotation){
                    paramName = annotation.value();
                }
                // An empty annotation value falls back to the field name.
                if(StringUtils.isEmpty(paramName)){
                    paramName = f.getName();
                }

                String paramValue = "";
                try {
                    Class<?> type = f.getType();
                    if(type == String.class){
                        paramValue = (String) f.get(info);
                    }else{
                        // Every non-String field is read with getInt, so public fields must be
                        // String or int.
                        paramValue = String.valueOf(f.getInt(info));
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return null;
                }

                if(!StringUtils.isEmpty(paramName)){
                    // Null or empty values are sent as an empty string, never left out.
                    paramValue = StringUtils.isEmpty(paramValue) ? "" : paramValue;
                    builder.add(paramName,paramValue);
                }
            }
            requestBody = builder.build();
        }
        return requestBody;
    }

    /**
     * Null info gives an empty builder; a field that cannot be read gives null instead of a
     * builder.
     */
    public <T extends Common> FormEncodingBuilder generateBuilder(T info){
        FormEncodingBuilder builder = new FormEncodingBuilder();
        if(null != info){
            Class clazz = info.getClass();
            Field[] fields = clazz.getFields();

            for(Field f : fields){
                String paramName = null;
                ParamName annotation = f.getAnnotation(ParamName.class);
                if(null != annotation){
                    paramName = annotation.value();
                }
                if(StringUtils.isEmpty(paramName)){
                    paramName = f.getName();
                }

                String paramValue = "";
                try {
                    Class<?> type = f.getType();
                    if(type == String.class){
                        paramValue = (String) f.get(info);
                    }else{
                        paramValue = String.valueOf(f.getInt(info));
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return null;
                }

                if(!StringUtils.isEmpty(paramName)){
                    paramValue = StringUtils.isEmpty(paramValue) ? "" : paramValue;
                    builder.add(paramName,paramValue);
                }
            }
        }
        return builder;
    }

    /**
     * Sends and forgets: failures are ignored and the body is closed unread.
     */
    public void reportLeaveLive(int chanId) {
        Common info = new Common();
        FormEncodingBuilder builder = generateBuilder(info);
        builder.add(BaseEngine.CHAN_ID, "" + chanId);
        RequestBody requestBody = builder.build();
        Request request = new Request.Builder()
                .url("http://api.example/video/?service=Video.DecreaseOnlineWatchPeople").post(requestBody).build();
        run(request, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onResponse(Response response) throws IOException {
                response.body().close();
            }
        });
    }
}
