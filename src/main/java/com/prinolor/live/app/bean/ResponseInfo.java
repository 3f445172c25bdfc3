package com.prinolor.live.app.bean;

/**
 * 接口请求结果：错误码、解析出的数据、刷新时间和是否还能加载更多
 */
public class ResponseInfo {

    /**
     * 接口返回的错误码，0 成功，1000 数据解析错误
     */
    private int code;

    private Object object;

    /**
     * 第0页返回的刷新时间，加载后续页时带上
     */
    private int refreshTime;

    private boolean loadMore;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * The payload is untyped. Callers cast it to the type the engine produced, such as a list of
     * beans, and only when the code is 0.
     */
    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public int getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(int refreshTime) {
        this.refreshTime = refreshTime;
    }

    /**
     * false tells list screens to turn off load-more.
     */
    public boolean isLoadMore() {
        return loadMore;
    }

    public void setLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
    }
}
