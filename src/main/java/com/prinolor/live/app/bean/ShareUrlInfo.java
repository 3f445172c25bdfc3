package com.prinolor.live.app.bean;

import com.umeng.socialize.media.UMImage;

/**
 * 分享内容
 */
public class ShareUrlInfo {

    /**
     * Every field is null until set, so consumers must expect any of them to be missing.
     */
    private String title;

    private String content;

    private String url;

    /**
     * An image object from the share SDK, not a URL.
     */
    private UMImage image;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public UMImage getImage() {
        return image;
    }

    public void setImage(UMImage image) {
        this.image = image;
    }
}
