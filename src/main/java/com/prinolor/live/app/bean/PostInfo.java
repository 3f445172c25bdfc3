package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 频道评论
 */
public class PostInfo {

    @SerializedName(value = "comment_id")
    private int commentId;

    @SerializedName(value = "content")
    private String content;

    @SerializedName(value = "nick_name")
    private String nickName;

    /**
     * "1" 表示主播
     */
    @SerializedName(value = "host")
    private String host;

    /**
     * 评论时间，下次轮询以此为起点
     */
    @SerializedName(value = "create_time")
    private int createTime;

    public int getComment_id() {
        return commentId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * Compare with the string "1", because the host flag is a string, not an int.
     */
    public String getHost() {
        return host;
    }

    /**
     * The next poll starts from this time, so it must come from the newest post received.
     */
    public int getCreateTime() {
        return createTime;
    }
}
