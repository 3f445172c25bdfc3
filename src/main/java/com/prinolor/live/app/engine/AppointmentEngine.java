package com.prinolor.live.app.engine;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.bean.AppointmentInfo;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.bean.req.Common;
import com.prinolor.live.app.interfaces.WcyCallback;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Appointment requests; every call posts exactly one callback to the main thread.
 */
public class AppointmentEngine extends BaseEngine {

    /**
     * 获取未预约直播列表
     */
    public void getNotSubscribedChannels(final int currentPage, int time, String uid, String token,
                                         final WcyCallback<ResponseInfo> wcyCallback) {
        Common info = new Common();
        FormEncodingBuilder builder = generateBuilder(info);
        builder.add(CURRENT_PAGE, String.valueOf(currentPage));
        builder.add(LAST_TIME, String.valueOf(time));
        // Page size is fixed at 20; the response's size is later compared with the item count to
        // decide loadMore.
        builder.add(SIZE, String.valueOf(20));
        // uid and token are optional here and go only as a pair; if either is null, neither is
        // sent.
        if (uid != null && token != null) {
            builder.add(UID, uid);
            builder.add(TOKEN, token);
        }
        RequestBody requestBody = builder.build();
        Request request = new Request.Builder()
                .url("http://api.example/video/?service=Video.GetNotSubscribedChannels").post(requestBody).build();
        run(request, new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                // OkHttp calls back on a worker thread; posting to mHandler moves the callback
                // onto the main looper.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        wcyCallback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Parsing runs on the worker thread; only the finished result is posted.
                parseAppointmentData(currentPage, response, wcyCallback);
            }
        });
    }

    /**
     * 获取已预约直播列表
     */
    public void getSubscribedChannels(final int currentPage, int time, String uid, String token,
                                      final WcyCallback<ResponseInfo> wcyCallback) {
        Common info = new Common();
        FormEncodingBuilder builder = generateBuilder(info);
        builder.add(CURRENT_PAGE, String.valueOf(currentPage));
        builder.add(LAST_TIME, String.valueOf(time));
        builder.add(SIZE, String.valueOf(20));
        // Unlike the not-subscribed list, uid and token are always added here.
        builder.add(UID, uid);
        builder.add(TOKEN, token);
        RequestBody requestBody = builder.build();
        Request request = new Request.Builder()
                .url("http://api.example/video/?service=Video.GetSubscribedChannels").post(requestBody).build();
        run(request, new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        wcyCallback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                parseAppointmentData(currentPage, response, wcyCallback);
            }
        });
    }

    /**
     * 增加预约
     */
    public void addAppointment(String chanId, int chanType, String uid, String token,
                               final WcyCallback<ResponseInfo> wcyCallback) {
        Common info = new Common();
        FormEncodingBuilder builder = generateBuilder(info);
        builder.add(CHAN_ID, chanId);
        builder.add(CHAN_TYPE, String.valueOf(chanType));
        builder.add(UID, uid);
        builder.add(TOKEN, token);
        RequestBody requestBody = builder.build();
        Request request = new Request.Builder()
                .url("http://api.example/video/?service=Video.SubscribeChannel").post(requestBody).build();
        run(request, new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        wcyCallback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Only the status code is read; no payload reaches the caller.
                parseBasicData(response, wcyCallback);
            }
        });
    }

    /**
     * 取消预约
     */
    public void removeAppointment(String subscribedId, String uid, String token,
                                  final WcyCallback<ResponseInfo> wcyCallback) {
        Common info = new Common();
        FormEncodingBuilder builder = generateBuilder(info);
        builder.add(SUBSCRIBE_ID, subscribedId);
        builder.add(UID, uid);
        builder.add(TOKEN, token);
        RequestBody requestBody = builder.build();
        Request request = new Request.Builder()
                .url("http://api.example/video/?service=Video.UnsubscribeChannel").post(requestBody).build();
        run(request, new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        wcyCallback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                parseBasicData(response, wcyCallback);
            }
        });
    }

    /**
     * Sets only the code. A null data object (bad ret, empty body, parse error) makes getInt
     * throw, giving HTTP_RESULT_ANALYZE_ERROR.
     */
    private void parseBasicData(Response response, final WcyCallback<ResponseInfo> wcyCallback) {
        final ResponseInfo responseInfo = new ResponseInfo();
        try {
            JSONObject jsonObject = parseResponse2DataJson(response);
            int code = jsonObject.getInt(CODE);
            responseInfo.setCode(code);
        } catch (Exception e) {
            e.printStackTrace();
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

    /**
     * Fills the channel list, the refresh time on page 0, and whether more pages exist.
     */
    private void parseAppointmentData(int currentPage, Response response, final WcyCallback<ResponseInfo> wcyCallback) {
        final ResponseInfo responseInfo = new ResponseInfo();
        try {
            JSONObject dataJson = parseResponse2DataJson(response);
            int code = dataJson.getInt(CODE);
            responseInfo.setCode(code);
            // Only code 0 carries channels; other codes reach the caller with no object set.
            if (code == HTTP_RESULT_OK) {
                JSONArray array = dataJson.getJSONArray(CHANNELS);
                List<AppointmentInfo> datas = AppContext.getInstance().getGson()
                        .fromJson(array.toString(), new TypeToken<List<AppointmentInfo>>() {
                        }.getType());
                responseInfo.setObject(datas);
                // Refresh time is read only for the first page; later pages leave it unset.
                if (currentPage == 0) {
                    int last_time = dataJson.getInt(LAST_TIME);
                    responseInfo.setRefreshTime(last_time);
                }
                int size = dataJson.getInt(SIZE);
                // Fewer items than size marks the last page: size 20 with 13 items sets loadMore
                // false; exactly 20 sets it true, so a final full page leads to one more, empty
                // fetch.
                if (datas.size() < size) {
                    responseInfo.setLoadMore(false);
                } else {
                    responseInfo.setLoadMore(true);
                }
            }
        } catch (Exception e) {
            // Any missing key or Gson error, even after setCode, replaces the code with the
            // analyze error.
            e.printStackTrace();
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
}
