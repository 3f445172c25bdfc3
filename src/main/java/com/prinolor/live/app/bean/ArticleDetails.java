package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 文章详情
 */
public class ArticleDetails {

    @SerializedName(value = "favorite_status")
    private String collect;

    @SerializedName(value = "like_status")
    private String praise;

    @SerializedName(value = "like_count")
    private String praiseNum;

    @SerializedName(value = "comment_count")
    private String commentNum;

    /**
     * Status fields hold "1" or "0"; any other value reads as false, and a missing key leaves the
     * field null, which throws here.
     */
    public boolean isPraise() {
        return praise.equals("1");
    }

    public void setPraise(boolean isPraise) {
        if(isPraise){
            praise = "1";
        }else {
            praise = "0";
        }
    }

    public boolean isCollect() {
        return collect.equals("1");
    }

    public void setCollect(boolean isCollect) {
        if(isCollect){
            collect = "1";
        }else {
            collect = "0";
        }
    }


    /**
     * Counts arrive as strings; a non-numeric value throws NumberFormatException.
     */
    public int getPraiseNum() {
        return Integer.valueOf(praiseNum);
    }

    public void setPraiseNum(int praiseNum) {
        this.praiseNum = String.valueOf(praiseNum);
    }


    public int getCommentNum() {
        return Integer.valueOf(commentNum);
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = String.valueOf(commentNum);
    }
}
