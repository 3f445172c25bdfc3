package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 文章评论
 */
public class CommentInfo {

    @SerializedName(value = "portrait_url")
    private String portraitUrl;

    @SerializedName(value = "nick_name")
    private String nickName;

    @SerializedName(value = "date")
    private String date;

    @SerializedName(value = "content")
    private String content;

    /**
     * All fields are plain strings from the server. The date arrives already formatted and is not
     * parsed here.
     */
    public String getPortraitUrl() {
        return portraitUrl;
    }

    public String getNickName() {
        return nickName;
    }

    public String getDate() {
        return date;
    }

    public String getContent() {
        return content;
    }
}
