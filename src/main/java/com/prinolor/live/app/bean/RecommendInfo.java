package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 首页推荐文章
 */
public class RecommendInfo {

    /**
     * article_id is a string, unlike the int id in BannerInfo.
     */
    @SerializedName(value = "article_id")
    private String articleId;

    @SerializedName(value = "title")
    private String title;

    @SerializedName(value = "content_url")
    private String contentUrl;

    /**
     * 为空时显示无图样式
     */
    @SerializedName(value = "image_url")
    private String imageUrl;

    @SerializedName(value = "time")
    private String time;

    public String getArticleId() {
        return articleId;
    }

    public String getTitle() {
        return title;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    /**
     * May be null or empty. Callers check it to pick the layout without an image.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public String getTime() {
        return time;
    }
}
