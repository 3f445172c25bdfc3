package com.prinolor.live.app.engine;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.prinolor.live.app.AppConfig;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.bean.AppInfo;
import com.prinolor.live.app.bean.BannerInfo;
import com.prinolor.live.app.bean.RecommendInfo;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.bean.req.Common;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.prinolor.live.app.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页相关逻辑接口
 */

public class HomepageEngine extends BaseEngine {

    /**
     * 获取推荐列表
     *
     * @param currentPage
     * @param lastTime
     * @param wcyCallback
     */
    public void fetchRecommends(final int currentPage, int lastTime, final WcyCallback<ResponseInfo> wcyCallback) {
        Common common = new Common();
        FormEncodingBuilder builder = generateBuilder(common);
        // The page size is fixed at 20 here. The loadMore check below compares against the size
        // the server returns, not this value.
        builder.add("size", String.valueOf(20));   // 页大小
        builder.add("last_time", String.valueOf(lastTime)); // 上次刷新时间
        // currentPage also decides below whether the response's last_time is read.
        builder.add("current_page", String.valueOf(currentPage));   // 第几页
        RequestBody body = builder.build();
        Request request = new Request.Builder()
                .url("http://api.example/video/?service=Basic.getRecommendList")
                .post(body)
                .build();
        run(request, new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                wcyCallback.onFailure(request, e);
                            }
                        });
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Exactly one ResponseInfo is always posted, from finally, whatever path is taken.
                // Its code tells the caller what happened.
                final ResponseInfo responseInfo = new ResponseInfo();
                try {
                    // There is no null check. A null data JSON throws on getInt and ends as
                    // HTTP_RESULT_ANALYZE_ERROR.
                    JSONObject mainJson = parseResponse2DataJson(response);

                    // 接口请求返回的错误码
                    int code = mainJson.getInt("code");
                    // The code is set before the list is parsed, so a non-OK server code reaches
                    // the caller with no list set.
                    responseInfo.setCode(code);

                    if (code == HTTP_RESULT_OK) {

                        JSONArray data = mainJson.getJSONArray("recommends");
                        ArrayList<RecommendInfo> recommendInfos = AppContext.getInstance().getGson().
                                fromJson(data.toString(), new TypeToken<List<RecommendInfo>>() {
                                }.getType());

                        responseInfo.setObject(recommendInfos);

                        // Only the first page sets refreshTime, and only when the server sends
                        // last_time. Later pages never set it.
                        if (currentPage == 0) {
                            if (mainJson.has("last_time")) {
                                int refreshTime = mainJson.getInt("last_time");
                                responseInfo.setRefreshTime(refreshTime);
                            }
                        }

                        // Fewer items than the server's size marks the last page. With size 20, 13
                        // items sets loadMore to false, while 20 items sets it to true even if no
                        // more follow. A missing size field throws and turns the whole result into
                        // an analyze error, although the list was already set.
                        int size = mainJson.getInt("size");
                        if (recommendInfos.size() < size) {
                            responseInfo.setLoadMore(false);
                        } else {
                            responseInfo.setLoadMore(true);
                        }
                    }
                } catch (Exception e) {
                    // 将code置为1000，则代表该错误为json数据解析错误
                    e.printStackTrace();
                    // This replaces any code set earlier, including an OK code whose list or size
                    // then failed to parse.
                    responseInfo.setCode(HTTP_RESULT_ANALYZE_ERROR);
                } finally {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            wcyCallback.onResponse(responseInfo);
                        }
                    });
                }
            }
        });
    }

    /**
     * 获取广告轮播列表
     *
     * @param wcyCallback
     */
    public void fetchBanners(final WcyCallback<List<BannerInfo>> wcyCallback) {
        RequestBody body = generateRequestBody(new Common());
        Request request = new Request.Builder()
                .url("http://api.example/video/?service=Basic.getBannarList")
                .post(body)
                .build();
        run(request, new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                wcyCallback.onFailure(request, e);
                            }
                        });
                    }
                });
            }

            @Override
            public void onResponse(Response response) {
                try {
                    JSONObject mainJson = parseResponse2DataJson(response);

                    if (mainJson != null) {
                        // 接口请求返回的错误码
                        final int code = mainJson.getInt("code");
                        if (code == HTTP_RESULT_OK) {
                            JSONArray data = mainJson.getJSONArray("data");
                            // An empty banner list is delivered as null, the same as a non-OK code
                            // or a parse error.
                            if (data.length() > 0) {
                                final ArrayList<BannerInfo> bannerInfos = AppContext.getInstance().getGson().
                                        fromJson(data.toString(), new TypeToken<List<BannerInfo>>() {
                                        }.getType());

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        wcyCallback.onResponse(bannerInfos);
                                    }
                                });
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        wcyCallback.onResponse(null);
                    }
                });
            }
        });
    }


    /**
     * Fetches the latest Android app info. android_app is read as a string and then parsed into
     * AppInfo on its own. An empty value, a non-OK code, a null data JSON or any exception
     * delivers null.
     */
    public void fetchUpdateInfo(final WcyCallback<AppInfo> wcyCallback) {
        RequestBody body = generateRequestBody(new Common());
        Request request = new Request.Builder()
                .url("http://api.example/video/?service=Basic.GetLatestAndroidApp")
                .post(body)
                .build();
        run(request, new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                wcyCallback.onFailure(request, e);
                            }
                        });
                    }
                });
            }

            @Override
            public void onResponse(Response response) {
                try {
                    JSONObject mainJson = parseResponse2DataJson(response);

                    if (mainJson != null) {
                        // 接口请求返回的错误码
                        final int code = mainJson.getInt("code");
                        if (code == HTTP_RESULT_OK) {
                            String androidAPP = mainJson.getString("android_app");
                            // An empty android_app string means no update info, and null is
                            // delivered.
                            if (!TextUtils.isEmpty(androidAPP)) {
                                final AppInfo appinfo = AppContext.getInstance().getGson().
                                        fromJson(androidAPP, AppInfo.class);

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        wcyCallback.onResponse(appinfo);
                                    }
                                });
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        wcyCallback.onResponse(null);
                    }
                });
            }
        });
    }

    /**
     * 下载方法
     *
     * @param url
     * @param fileName
     * @param wcyCallback
     */
    public void download(final String url, final String fileName, final WcyCallback<Boolean> wcyCallback) {
        // This is a plain GET of the given url with none of the common form fields added.
        Request request = new Request.Builder().url(url).build();
        run(request, new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                wcyCallback.onFailure(request, e);
                            }
                        });
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A 1 MiB read buffer is allocated for each response.
                byte[] buf = new byte[1024 * 1024];
                int len;

                FileOutputStream fos = null;
                InputStream is = null;

                try {
                    // A status outside 2xx writes no file and reports false.
                    if (response.isSuccessful()) {

                        // If the directory still does not exist after mkdirs, opening the file
                        // throws IOException and false is reported.
                        File dirFile = new File(AppConfig.DEFAULT_CACHE_PATH);
                        if (!dirFile.exists()) {
                            dirFile.mkdirs();
                        }

                        // An existing file with the same name in the cache directory is truncated
                        // and overwritten.
                        File file = new File(AppConfig.DEFAULT_CACHE_PATH, fileName);

                        fos = new FileOutputStream(file);
                        is = response.body().byteStream();

                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }

                        // The streams are closed before success is posted, so all bytes have been
                        // written out when the callback runs.
                        IOUtils.closeStream(is);
                        IOUtils.closeStream(fos);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                wcyCallback.onResponse(true);
                            }
                        });
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeStream(fos);
                    IOUtils.closeStream(response.body());
                }

                // This is reached on a non-2xx status or an IOException. Any partly written file
                // is left in place.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        wcyCallback.onResponse(false);
                    }
                });
            }
        });


    }


}
