package com.prinolor.live.app.engine;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.bean.VideoInfo;
import com.prinolor.live.app.bean.req.ReqSearchInfo;
import com.prinolor.live.app.interfaces.WcyCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles video and room search. Every result, success or failure, is posted through mHandler
 * instead of being delivered on the thread that run() calls back on.
 */
public class SearchEngine extends BaseEngine
{
    /**
     * 搜索视频
     *
     * @param searchInfo
     * @param wcyCallback
     */
    public void searchVideos(ReqSearchInfo searchInfo, final WcyCallback<List<VideoInfo>> wcyCallback)
    {
        RequestBody body = generateRequestBody(searchInfo);
        final Request request = new Request.Builder().url("http://api.live.example/video/?service=Basic.SearchVideo").post(body)
                .build();

        run(request, new Callback()
        {
            @Override
            public void onFailure(final Request request, final IOException e)
            {

                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        wcyCallback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                // When there is no callback, the reply is not parsed at all.
                if (wcyCallback != null)
                {
                    try
                    {
                        JSONObject jsonObject = parseResponse2DataJson(response);

                        if (jsonObject != null)
                        {
                            int code = jsonObject.getInt("code");
                            if (code == HTTP_RESULT_OK)
                            {
                                JSONArray array = jsonObject.getJSONArray("video_list");
                                // Gson builds an ArrayList for a List type token, so assigning the
                                // result to ArrayList holds at runtime. The variable is final so
                                // the Runnable below can capture it.
                                final ArrayList<VideoInfo> videoInfos = AppContext.getInstance().getGson().fromJson(array.toString(),
                                        new TypeToken<List<VideoInfo>>()
                                        {
                                        }.getType());
                                mHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        wcyCallback.onResponse(videoInfos);
                                    }
                                });
                                // Returning here keeps the null fallback below from also being
                                // posted, so the caller receives exactly one onResponse.
                                return;

                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // This is reached for a null body, a non-OK code, or any parse exception. All
                    // of these become onResponse(null), so the caller cannot tell a server error
                    // code from a malformed reply.
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            wcyCallback.onResponse(null);
                        }
                    });
                }
            }
        });

    }

    /**
     * 搜索文字直播
     *
     * @param searchInfo
     * @param wcyCallback
     */
    public void searchTexts(ReqSearchInfo searchInfo, final WcyCallback<List<VideoInfo>> wcyCallback)
    {
        RequestBody body = generateRequestBody(searchInfo);
        // Same flow as searchVideos; only the service name and the list key differ.
        final Request request = new Request.Builder().url("http://api.live.example/video/?service=Basic.SearchRoom").post(body)
                .build();

        run(request, new Callback()
        {
            @Override
            public void onFailure(final Request request, final IOException e)
            {

                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        wcyCallback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                if (wcyCallback != null)
                {
                    try
                    {
                        JSONObject jsonObject = parseResponse2DataJson(response);
                        if (jsonObject != null)
                        {
                            int code = jsonObject.getInt("code");
                            if (code == HTTP_RESULT_OK)
                            {
                                // The room search reply uses "room_list", but its items are parsed
                                // as VideoInfo, the same type searchVideos returns.
                                JSONArray array = jsonObject.getJSONArray("room_list");
                                final ArrayList<VideoInfo> videoInfos = AppContext.getInstance().getGson().fromJson(array.toString(),
                                        new TypeToken<List<VideoInfo>>()
                                        {
                                        }.getType());
                                mHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        wcyCallback.onResponse(videoInfos);

                                    }
                                });
                                return;

                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            wcyCallback.onResponse(null);

                        }
                    });
                }
            }
        });

    }

}
