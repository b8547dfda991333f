/*
 * Shared settings: the server root that HttpService puts before every request path, and the
 * permissions asked for at startup.
 */
package com.quamevik.hwelfarefamily.comm;

import android.Manifest;

public class Constant {

    /** 服务器地址(设置) */
    public static String BASE_URL = "http://127.0.0.1:8080";

    /** 启动时申请的权限 */
    public static final String[] permArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
}
