package com.prinolor.live.app.interfaces;

import com.squareup.okhttp.Request;

import java.io.IOException;

/**
 * Json返回类
 */
public interface WcyCallback<T> {
    void onResponse(T response);

    /**
     * Receives the OkHttp request that failed and its I/O error.
     */
    void onFailure(Request request, IOException e);
}
