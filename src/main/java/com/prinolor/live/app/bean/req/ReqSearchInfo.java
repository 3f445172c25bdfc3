package com.prinolor.live.app.bean.req;

import com.prinolor.live.app.annotation.ParamName;

/**
 * 搜索请求参数
 */
public class ReqSearchInfo extends Common {

    /**
     * The search text. Set it again before each new search, because paging fields carry over.
     */
    public String query;

    @ParamName(value = "current_page")
    public int currentPage;

    /**
     * On later pages, set this to the refresh time that page 0 returned, so the results stay tied
     * to that refresh.
     */
    @ParamName(value = "last_time")
    public int lastTime;

    public int size;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setLastTime(int lastTime) {
        this.lastTime = lastTime;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
