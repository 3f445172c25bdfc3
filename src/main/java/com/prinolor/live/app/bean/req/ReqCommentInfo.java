package com.prinolor.live.app.bean.req;

import com.prinolor.live.app.annotation.ParamName;

/**
 * 频道评论请求参数：拉取评论与发送评论共用
 */
public class ReqCommentInfo extends Common {

    @ParamName(value = "chan_id")
    public int chanId;

    @ParamName(value = "current_page")
    public int currentPage;

    /**
     * Fetching uses size, currentPage and lastTime, while posting uses content, uid and token. Int
     * fields left unset stay 0.
     */
    public int size;

    @ParamName(value = "last_time")
    public int lastTime;

    public String content;

    public String uid;

    public String token;

    public void setChanId(int chanId) {
        this.chanId = chanId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
