/*
 * Callback for HttpService.get; subclasses must fix T concretely, since get reads it by
 * reflection.
 */
package com.quamevik.hwelfarefamily.http;

import okhttp3.Call;

/**
 * 网络请求回调，T 为返回数据 data 的类型
 */
public abstract class NetResponse<T> {

    public abstract void onResponse(NetResult<T> response);

    public abstract void onError(Call call, Exception e);
}
