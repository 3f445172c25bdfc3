package com.prinolor.live.app.engine;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.bean.ArticleDetails;
import com.prinolor.live.app.bean.ArticleInfo;
import com.prinolor.live.app.bean.CommentInfo;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.bean.req.Common;
import com.prinolor.live.app.interfaces.WcyCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps the Read.* endpoints and Basic.SearchArticle. Unlike SearchEngine, results go to
 * WcyCallback directly rather than through mHandler, so they arrive on whichever thread run()
 * delivers the OkHttp Callback on.
 */
public class ReadEngine extends BaseEngine
{
    /**
     * These are the form field names and response keys. They must match the server's names
     * exactly, because a missing response key throws and is reported as HTTP_RESULT_ANALYZE_ERROR.
     */
    private final String ARTICLE_IDS = "article_ids";
    private final String ARTICLE_ID = "article_id";
    private final String COMMENT_CONTENT = "content";
    private final String SEARCH_CONTENT = "query";

    private final String ARTICLES = "articles";
    private final String ARTICLE_DETAILS = "article_statistics";
    private final String COMMENT_LIST = "comment_list";

    /**
     * 获取文章数据
     *
     * @param wcyCallback
     */
    public void getArticleDetails(String articleId, String uid, final WcyCallback<ResponseInfo> wcyCallback)
    {
        Common common = new Common();

        FormEncodingBuilder builder = generateBuilder(common);

        builder.add(ARTICLE_ID, articleId);

        // uid is optional here. A null uid leaves the field out entirely rather than sending an
        // empty value.
        if (uid != null)
        {
            builder.add("uid", uid);
        }

        RequestBody body = builder.build();

        final Request request = new Request.Builder().url("http://api.live.example/video/?service=Read.GetArticleStatistics")
                .post(body).build();

        run(request, new Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                wcyCallback.onFailure(request, e);
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                ResponseInfo responseInfo = new ResponseInfo();
                try
                {
                    // If this returns null, getInt throws a NullPointerException, which the catch
                    // below reports as HTTP_RESULT_ANALYZE_ERROR.
                    JSONObject jsonObject = parseResponse2DataJson(response);
                    int code = jsonObject.getInt("code");

                    responseInfo.setCode(code);

                    // On any other code the result object stays unset, so callers must check
                    // getCode before reading it.
                    if (code == HTTP_RESULT_OK)
                    {
                        String article = jsonObject.getString(ARTICLE_DETAILS);
                        ArticleDetails articleDetails = AppContext.getInstance().getGson().fromJson(article,
                                ArticleDetails.class);

                        responseInfo.setObject(articleDetails);

                    }
                }
                catch (Exception e)
                {
                    // This covers both malformed JSON and a missing article_statistics key. Either
                    // one overwrites the server code with HTTP_RESULT_ANALYZE_ERROR.
                    e.printStackTrace();
                    responseInfo.setCode(HTTP_RESULT_ANALYZE_ERROR);
                }
                finally
                {
                    // This is in finally so the caller gets exactly one onResponse per reply, even
                    // after a parse failure. onFailure is used only for transport errors.
                    wcyCallback.onResponse(responseInfo);

                }
            }
        });
    }

    /**
     * 上报分享
     *
     * @param articleId
     */
    public void reportSharePlusOne(String articleId)
    {
        // This is a fire-and-forget counter. There is no callback, and network failures are
        // dropped silently.
        Common common = new Common();

        FormEncodingBuilder builder = generateBuilder(common);

        builder.add(ARTICLE_ID, articleId);

        RequestBody body = builder.build();

        final Request request = new Request.Builder().url("http://api.live.example/video/?service=Read.IncreaseShareNum")
                .post(body).build();

        run(request, new Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {

            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                // The body is never read, but it must be closed so OkHttp can release the
                // connection.
                response.body().close();
            }
        });
    }

    /**
     * 上报阅读
     *
     * @param articleId
     */
    public void reportReadPlusOne(String articleId)
    {
        // This follows the same fire-and-forget pattern as reportSharePlusOne, against
        // IncreaseViewNum.
        Common common = new Common();

        FormEncodingBuilder builder = generateBuilder(common);

        builder.add(ARTICLE_ID, articleId);

        RequestBody body = builder.build();

        final Request request = new Request.Builder().url("http://api.live.example/video/?service=Read.IncreaseViewNum").post(body)
                .build();

        run(request, new Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {

            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                // The body is closed for the same reason as in reportSharePlusOne.
                response.body().close();
            }
        });
    }

    /**
     * 点赞
     *
     * @param articleId    文章id
     * @param uid          用户id
     * @param token        用户令牌
     * @param wcyCallback  wcyCallback
     */
    public void addPraise(String articleId, String uid, String token, final WcyCallback<ResponseInfo> wcyCallback)
    {
        Common common = new Common();

        FormEncodingBuilder builder = generateBuilder(common);

        // Unlike getArticleDetails, uid and token are always sent. The reply carries only a status
        // code, which parseBasicData reads.
        builder.add(ARTICLE_ID, articleId);
        builder.add("uid", uid);
        builder.add("token", token);

        RequestBody body = builder.build();

        final Request request = new Request.Builder().url("http://api.live.example/video/?service=Read.Like")
                .post(body).build();

        run(request, new Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                wcyCallback.onFailure(request, e);
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                parseBasicData(response, wcyCallback);

            }
        });
    }

    /**
     * 取消点赞
     *
     * @param articleId
     * @param uid
     * @param token
     * @param wcyCallback
     */
    public void removePraise(String articleId, String uid, String token, final WcyCallback<ResponseInfo> wcyCallback)
    {
        Common common = new Common();

        FormEncodingBuilder builder = generateBuilder(common);

        // Same fields as addPraise; only the service name differs.
        builder.add(ARTICLE_ID, articleId);
        builder.add("uid", uid);
        builder.add("token", token);

        RequestBody body = builder.build();

        final Request request = new Request.Builder().url("http://api.live.example/video/?service=Read.Unlike")
                .post(body).build();

        run(request, new Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                wcyCallback.onFailure(request, e);
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                parseBasicData(response, wcyCallback);

            }
        });
    }

    /**
     * 点击收藏
     *
     * @param articleId
     * @param uid
     * @param token
     * @param wcyCallback
     */
    public void addCollect(String articleId, String uid, String token, final WcyCallback<ResponseInfo> wcyCallback)
    {
        Common common = new Common();

        FormEncodingBuilder builder = generateBuilder(common);

        builder.add(ARTICLE_ID, articleId);
        builder.add("uid", uid);
        builder.add("token", token);

        RequestBody body = builder.build();

        final Request request = new Request.Builder().url("http://api.live.example/video/?service=Read.Collect")
                .post(body).build();

        run(request, new Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                wcyCallback.onFailure(request, e);
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                parseBasicData(response, wcyCallback);

            }
        });
    }

    /**
     * 取消收藏
     *
     * @param articleId
     * @param uid
     * @param token
     * @param wcyCallback
     */
    public void removeCollect(String articleId, String uid, String token, final WcyCallback<ResponseInfo> wcyCallback)
    {

        // There is no single-article uncollect call. The one id is wrapped in a list and sent
        // through the batch endpoint, so it shares that call's comma-joined format and reply
        // handling.
        List<String> idList = new ArrayList<>();
        idList.add(articleId);

        deleteCollectArticle(idList, uid, token, wcyCallback);

    }

    /**
     * 获取评论信息
     *
     * @param articleId    文章id
     * @param page         当前页码
     * @param time         刷新时间
     * @param wcyCallback  wcyCallback
     */
    public void getCommentList(final String articleId, final int page, int time, final WcyCallback<ResponseInfo> wcyCallback)
    {
        Common common = new Common();

        FormEncodingBuilder builder = generateBuilder(common);

        builder.add(ARTICLE_ID, articleId);
        // time is only sent to the server. The callback uses page alone to decide whether to
        // capture a new refresh time.
        builder.add("current_page", String.valueOf(page));
        builder.add(LAST_TIME, String.valueOf(time));
        // The requested page size is fixed at 20, but the load-more check below compares against
        // the size the server sends back.
        builder.add("size", String.valueOf(20));

        RequestBody body = builder.build();

        final Request request = new Request.Builder().url("http://api.live.example/video/?service=Read.GetCommentList")
                .post(body).build();

        run(request, new Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                wcyCallback.onFailure(request, e);
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                ResponseInfo responseInfo = new ResponseInfo();
                try
                {
                    JSONObject jsonObject = parseResponse2DataJson(response);
                    int code = jsonObject.getInt("code");

                    responseInfo.setCode(code);

                    if (code == HTTP_RESULT_OK)
                    {

                        JSONArray commentArray = jsonObject.getJSONArray(COMMENT_LIST);
                        List<CommentInfo> commentInfoList = AppContext.getInstance().getGson().fromJson(commentArray.toString(),
                                new TypeToken<List<CommentInfo>>()
                                {
                                }.getType());

                        responseInfo.setObject(commentInfoList);

                        // last_time is read only for the first page. For other pages the key is
                        // never looked up, so its absence there cannot fail the parse.
                        if (page == 0)
                        {
                            int refreshTime = jsonObject.getInt(LAST_TIME);
                            responseInfo.setRefreshTime(refreshTime);
                        }

                        // A page shorter than size is treated as the last one. With size 20, 13
                        // comments gives loadMore false, but 20 gives true even when nothing
                        // follows, so the next request may come back empty.
                        int size = jsonObject.getInt("size");
                        if (commentInfoList.size() < size)
                        {
                            responseInfo.setLoadMore(false);
                        }
                        else
                        {
                            responseInfo.setLoadMore(true);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    responseInfo.setCode(HTTP_RESULT_ANALYZE_ERROR);
                }
                finally
                {

                    wcyCallback.onResponse(responseInfo);

                }
            }
        });
    }

    /**
     * 发送评论
     *
     * @param articleId   文章id
     * @param content     评论内容
     * @param uid         用户id
     * @param token       用户token
     * @param wcyCallback wcyCallback
     */
    public void submitComment(String articleId, String content, String uid, String token, final WcyCallback<ResponseInfo> wcyCallback)
    {
        Common common = new Common();

        FormEncodingBuilder builder = generateBuilder(common);

        builder.add(ARTICLE_ID, articleId);
        builder.add(COMMENT_CONTENT, content);
        builder.add("uid", uid);
        builder.add("token", token);

        RequestBody body = builder.build();

        final Request request = new Request.Builder().url("http://api.live.example/video/?service=Read.CommitComment").post(body)
                .build();

        run(request, new Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                wcyCallback.onFailure(request, e);
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                ResponseInfo responseInfo = new ResponseInfo();
                try
                {
                    JSONObject jsonObject = parseResponse2DataJson(response);
                    int code = jsonObject.getInt("code");

                    responseInfo.setCode(code);

                    if (code == HTTP_RESULT_OK)
                    {
                        // On success the reply carries the stored comment under COMMENT_INFO, and
                        // that comment becomes the result object.
                        String commentJson = jsonObject.getString(COMMENT_INFO);
                        CommentInfo commentInfo = AppContext.getInstance().getGson().fromJson(commentJson, CommentInfo.class);

                        responseInfo.setObject(commentInfo);

                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    responseInfo.setCode(HTTP_RESULT_ANALYZE_ERROR);
                }
                finally
                {

                    wcyCallback.onResponse(responseInfo);

                }
            }
        });
    }

    /**
     * 获取收藏文章列表
     *
     * @param page            当前页码
     * @param time            刷新时间
     * @param wcyCallback     wcyCallback
     */
    public void getCollectArticleList(final int page, int time, String uid, final WcyCallback<ResponseInfo> wcyCallback)
    {
        Common common = new Common();

        FormEncodingBuilder builder = generateBuilder(common);

        builder.add("current_page", String.valueOf(page));
        builder.add(LAST_TIME, String.valueOf(time));
        // Only uid identifies the user here. No token is sent, unlike the calls that change data.
        builder.add("uid", uid);
        builder.add("size", String.valueOf(20));

        RequestBody body = builder.build();

        final Request request = new Request.Builder().url("http://api.live.example/video/?service=Read.GetFavoriteList").post(body)
                .build();

        run(request, new Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                wcyCallback.onFailure(request, e);
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                // page is passed through so that parseArticleData reads last_time only for page 0.
                parseArticleData(page, response, wcyCallback);

            }
        });
    }

    /**
     * 删除收藏文章
     *
     * @param idList
     * @param uid
     * @param token
     * @param wcyCallback wcyCallback
     */
    public void deleteCollectArticle(List<String> idList, String uid, String token, final WcyCallback<ResponseInfo> wcyCallback)
    {
        Common common = new Common();

        FormEncodingBuilder builder = generateBuilder(common);

        builder.add("uid", uid);
        builder.add("token", token);

        // The ids are joined with commas and no trailing separator. For example, ["7","9","12"]
        // becomes "7,9,12", a single id is sent as is, and an empty list sends an empty
        // article_ids value.
        String ids = "";

        for (int i = 0; i < idList.size(); i++)
        {
            if (i == 0)
            {
                ids = idList.get(0);
            }
            else
            {
                ids = ids + "," + idList.get(i);
            }
        }

        builder.add(ARTICLE_IDS, ids);

        RequestBody body = builder.build();

        final Request request = new Request.Builder().url("http://api.live.example/video/?service=Read.BatchDiscard").post(body)
                .build();

        run(request, new Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                wcyCallback.onFailure(request, e);
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                parseBasicData(response, wcyCallback);

            }
        });
    }

    /**
     * 获取搜索文章列表
     *
     * @param content       搜索内容
     * @param page            当前页码
     * @param time            刷新时间
     * @param wcyCallback     wcyCallback
     */
    public void getSearchArticleList(final String content, final int page, int time, final WcyCallback<ResponseInfo> wcyCallback)
    {
        Common common = new Common();

        FormEncodingBuilder builder = generateBuilder(common);

        // content is sent as the query field. Paging and page size follow the same scheme as
        // getCommentList.
        builder.add(SEARCH_CONTENT, content);
        builder.add("current_page", String.valueOf(page));
        builder.add(LAST_TIME, String.valueOf(time));
        builder.add("size", String.valueOf(20));

        RequestBody body = builder.build();

        final Request request = new Request.Builder().url("http://api.live.example/video/?service=Basic.SearchArticle").post(body)
                .build();

        run(request, new Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                wcyCallback.onFailure(request, e);
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                // Search results share the collect-list parser, so both replies must use the
                // "articles" key.
                parseArticleData(page, response, wcyCallback);

            }
        });
    }

    /**
     * 解析基础数据
     *
     * @param response
     * @param wcyCallback
     */
    private void parseBasicData(Response response, WcyCallback<ResponseInfo> wcyCallback)
    {
        // This is for calls whose reply holds nothing but a status code. The caller gets a
        // ResponseInfo with only the code set, or HTTP_RESULT_ANALYZE_ERROR if the body could not
        // be parsed.
        ResponseInfo responseInfo = new ResponseInfo();
        try
        {
            JSONObject jsonObject = parseResponse2DataJson(response);
            int code = jsonObject.getInt("code");

            responseInfo.setCode(code);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            responseInfo.setCode(HTTP_RESULT_ANALYZE_ERROR);
        }
        finally
        {

            wcyCallback.onResponse(responseInfo);

        }
    }

    /**
     * 解析文章列表
     *
     * @param page        当前页码
     * @param response    响应
     * @param wcyCallback
     */
    private void parseArticleData(int page, Response response, WcyCallback<ResponseInfo> wcyCallback)
    {
        ResponseInfo responseInfo = new ResponseInfo();
        try
        {
            JSONObject jsonObject = parseResponse2DataJson(response);
            int code = jsonObject.getInt("code");

            responseInfo.setCode(code);

            if (code == HTTP_RESULT_OK)
            {

                JSONArray articleArray = jsonObject.getJSONArray(ARTICLES);
                List<ArticleInfo> articleInfoList = AppContext.getInstance().getGson().fromJson(articleArray.toString(),
                        new TypeToken<List<ArticleInfo>>()
                        {
                        }.getType());

                responseInfo.setObject(articleInfoList);

                // The refresh time comes only from page 0; other pages never look up last_time.
                if (page == 0)
                {
                    int time = jsonObject.getInt(LAST_TIME);
                    responseInfo.setRefreshTime(time);
                }

                // Same last-page rule as getCommentList: fewer items than size clears loadMore.
                int size = jsonObject.getInt("size");
                if (articleInfoList.size() < size)
                {
                    responseInfo.setLoadMore(false);
                }
                else
                {
                    responseInfo.setLoadMore(true);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            responseInfo.setCode(HTTP_RESULT_ANALYZE_ERROR);
        }
        finally
        {

            wcyCallback.onResponse(responseInfo);

        }
    }
}
