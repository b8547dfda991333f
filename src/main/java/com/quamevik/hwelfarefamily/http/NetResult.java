/*
 * Reply envelope filled by Gson; HttpService sets data's type from the callback's T.
 */
package com.quamevik.hwelfarefamily.http;

/**
 * 服务器返回结果 {"code":0,"data":{...}}
 */
public class NetResult<T> {

    private int code;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
