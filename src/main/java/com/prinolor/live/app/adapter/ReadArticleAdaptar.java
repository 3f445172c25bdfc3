package com.prinolor.live.app.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.prinolor.live.app.R;
import com.prinolor.live.app.bean.ArticleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for articles. It has an edit mode in which rows show a remove marker and can be
 * toggled as selected.
 */
public class ReadArticleAdaptar extends BaseAdapter {

    private Context context;
    private List<ArticleInfo> articleInfoList;
    private boolean showEdit;

    public ReadArticleAdaptar(Context context) {
        this.context = context;
        articleInfoList = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself, so edits made here reach the caller.
     */
    public ReadArticleAdaptar(Context context, List<ArticleInfo> articleInfoList) {
        this.context = context;
        this.articleInfoList = articleInfoList;
    }

    public boolean isShowEdit() {
        return showEdit;
    }

    public void setShowEdit(boolean showEdit) {
        this.showEdit = showEdit;
        if (!showEdit) {//退出编辑模式时清除所有选中状态
            for (ArticleInfo info : articleInfoList) {
                info.setSelected(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Toggles the selection of the tapped row and keeps the marker view and the item's flag in
     * step. Outside edit mode nothing changes and the result is false.
     */
    public boolean toggleItemSelected(View view, int position) {
        boolean isChecked=false;
        if (showEdit) {//点击事件发生在编辑模式
            ImageView removeImg = (ImageView) view.findViewById(R.id.img_remove);
            isChecked=!removeImg.isSelected();
            removeImg.setSelected(isChecked);
            ArticleInfo articleInfo = articleInfoList.get(position);
            if (articleInfo != null) {
                articleInfo.setSelected(isChecked);
            }
        }
        return isChecked;
    }

    public void updateData(List<ArticleInfo> articleInfoList) {
        // Copied first: the list may be the one this adapter holds.
        List<ArticleInfo> newList = new ArrayList<>(articleInfoList);
        this.articleInfoList.clear();
        this.articleInfoList.addAll(newList);
        notifyDataSetChanged();
    }

    public void addData(List<ArticleInfo> articleInfoList) {
        this.articleInfoList.addAll(articleInfoList);
        notifyDataSetChanged();
    }

    /**
     * Removes at most one article per id. The break leaves the for-each loop right after remove,
     * which keeps the iterator from throwing ConcurrentModificationException. Ids that match
     * nothing are ignored.
     */
    public void deleteData(List<String> idList){
        for (String id :idList){
            for (ArticleInfo articleInfo:articleInfoList){
                if (id.equals(articleInfo.getId())){
                    articleInfoList.remove(articleInfo);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return articleInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return articleInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        convertView = convertView == null ? LayoutInflater.from(context).inflate(R.layout
                .item_read_article, null) : convertView;
        if (convertView != null) {
            ArticleInfo articleInfo = articleInfoList.get(position);
            ImageView removeImg = (ImageView) convertView.findViewById(R.id.img_remove);
            RelativeLayout normalView = (RelativeLayout) convertView.findViewById(R.id
                    .relative_normal);
            TextView titleNormalTxt = (TextView) convertView.findViewById(R.id.txt_normal_title);
            TextView dateNormalTxt = (TextView) convertView.findViewById(R.id.txt_normal_date);
            SimpleDraweeView normalImg = (SimpleDraweeView) convertView.findViewById(R.id
                    .img_normal);
            LinearLayout imgView = (LinearLayout) convertView.findViewById(R.id.linear_img);
            TextView titleImgTxt = (TextView) convertView.findViewById(R.id.txt_img_title);
            TextView dateImgTxt = (TextView) convertView.findViewById(R.id.txt_img_date);
            if (showEdit) {
                removeImg.setVisibility(View.VISIBLE);
                // This calls articleInfo.isSelected() before the null check below, so a null entry
                // throws here in edit mode.
                removeImg.setSelected(articleInfo.isSelected());
            } else {
                removeImg.setVisibility(View.GONE);
            }
            if (articleInfo != null) {
                String imgUrl = articleInfo.getImageUrl();
                // "".endsWith(imgUrl) is true only when imgUrl is empty. So a null or empty URL
                // picks the text-only layout, and any other value picks the layout with the image.
                if (imgUrl == null || "".endsWith(imgUrl)) {
                    normalView.setVisibility(View.GONE);
                    imgView.setVisibility(View.VISIBLE);
                    titleImgTxt.setText(articleInfo.getTitle());
                    dateImgTxt.setText(articleInfo.getDate());
                } else {
                    normalView.setVisibility(View.VISIBLE);
                    imgView.setVisibility(View.GONE);
                    titleNormalTxt.setText(articleInfo.getTitle());
                    dateNormalTxt.setText(articleInfo.getDate());
                    normalImg.setImageURI(Uri.parse(articleInfo.getImageUrl()));
                }
            }
        }
        return convertView;
    }
}
