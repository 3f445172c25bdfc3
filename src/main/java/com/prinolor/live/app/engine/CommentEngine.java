package com.prinolor.live.app.engine;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.bean.ChanCommentInfo;
import com.prinolor.live.app.bean.req.Common;
import com.prinolor.live.app.bean.req.ReqCommentInfo;
import com.prinolor.live.app.interfaces.WcyCallback;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 评论相关逻辑
 */

public class CommentEngine extends BaseEngine {

    /**
     * 获取评论列表
     *
     * @param reqCommentInfo
     * @param wcyCallback
     */
    public void fetchComments(ReqCommentInfo reqCommentInfo, final WcyCallback<ChanCommentInfo> wcyCallback) {
        // Every request field comes from reqCommentInfo; this method adds nothing of its own to
        // the form.
        RequestBody body = generateRequestBody(reqCommentInfo);
        Request request = new Request.Builder()
                .url("http://api.example/video/?service=Basic.GetChannelComment")
                .post(body)
                .build();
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
                // With no callback, nothing is parsed and no result is posted.
                if (wcyCallback != null) {
                    ChanCommentInfo chanCommentInfo = null;
                    try {
                        JSONObject mainJson = parseResponse2DataJson(response);
                        if (mainJson != null) {
                            // 返回的结果
                            int code = mainJson.getInt("code");
                            // A code other than HTTP_RESULT_OK still reaches the caller, but only
                            // as a null result. Callers therefore cannot tell a rejected request
                            // from a parse failure.
                            if (code == HTTP_RESULT_OK) {
                                // The whole data object, including its code field, is mapped onto
                                // ChanCommentInfo.
                                chanCommentInfo = AppContext.getInstance().getGson().fromJson(mainJson.toString(), new TypeToken<ChanCommentInfo>() {
                                }.getType());
                            }

                            // This is copied into a final local because the anonymous Runnable can
                            // capture only final variables, and chanCommentInfo is reassigned
                            // above.
                            final ChanCommentInfo finalChanCommentInfo = chanCommentInfo;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    wcyCallback.onResponse(finalChanCommentInfo);
                                }
                            });
                            // Returning skips the fallback below, so exactly one onResponse is
                            // posted for each response.
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This is reached when the data JSON is null or any step throws, for example
                    // when the code field is missing. The caller gets null.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            wcyCallback.onResponse(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * 发送评论
     *
     * @param reqCommentInfo
     * @param wcyCallback
     */
    public void sendComment(ReqCommentInfo reqCommentInfo, final WcyCallback<Integer> wcyCallback) {
        RequestBody body = generateRequestBody(reqCommentInfo);
        Request request = new Request.Builder()
                .url("http://api.example/video/?service=Basic.CommitChannelComment")
                .post(body)
                .build();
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
                if (wcyCallback != null) {
                    try {
                        JSONObject mainJson = parseResponse2DataJson(response);
                        if (mainJson != null) {
                            // 返回的结果
                            final int code = mainJson.getInt("code");
                            // The server code is passed through as is, success or not, so the
                            // caller must compare it with the success value itself.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    wcyCallback.onResponse(code);
                                }
                            });
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // -1 stands for no usable response: a null data JSON or a parse error.
                            wcyCallback.onResponse(-1);
                        }
                    });
                }
            }
        });
    }

    /**
     * 举报评论
     *
     * @param comment_id
     * @param wcyCallback
     */
    public void reportComment(int comment_id, final WcyCallback<Integer> wcyCallback) {
        // The form holds only the common fields, comment_id and, when logged in, uid.
        Common common = new Common();
        FormEncodingBuilder builder = generateBuilder(common);
        builder.add("comment_id", String.valueOf(comment_id));
        // A report made while logged out is sent without uid.
        if (AppContext.isLogin) {
            builder.add("uid", AppContext.getInstance().getUserInfo().getUid());
        }
        RequestBody body = builder.build();
        Request request = new Request.Builder()
                .url("http://api.example/video/?service=Basic.ReportChannelComment")
                .post(body)
                .build();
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
                if (wcyCallback != null) {
                    try {
                        JSONObject mainJson = parseResponse2DataJson(response);
                        if (mainJson != null) {
                            // 返回的结果
                            final int code = mainJson.getInt("code");
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    wcyCallback.onResponse(code);
                                }
                            });
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // -1 here has the same meaning as in sendComment: a null data JSON or
                            // a parse error.
                            wcyCallback.onResponse(-1);
                        }
                    });
                }
            }
        });
    }
}
