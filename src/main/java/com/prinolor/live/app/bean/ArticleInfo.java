package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 文章信息，作为Intent参数传递
 */
public class ArticleInfo implements Serializable {

    /**
     * This object travels in Intent extras, so the fixed id must stay as long as the field set
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName(value = "id")
    private String id;

    @SerializedName(value = "title")
    private String title;

    @SerializedName(value = "url")
    private String url;

    @SerializedName(value = "image_url")
    private String imageUrl;

    @SerializedName(value = "date")
    private String date;

    /**
     * 收藏列表编辑模式下是否选中，仅本地使用
     */
    private transient boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Because the field is transient, Gson and Java serialization both skip it, so it is false
     * again after passing through an Intent.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
