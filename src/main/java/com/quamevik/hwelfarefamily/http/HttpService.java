/*
 * Sends a GET to the server root plus a path, with params as the query string, and hands the
 * parsed {code, data} envelope to a NetResponse. The data type is read from the callback's own
 * class, so Gson builds a NetResult whose data already has that type.
 */
package com.quamevik.hwelfarefamily.http;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quamevik.hwelfarefamily.comm.Constant;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class HttpService {

    public static <T> void get(String path, Map<String, String> params, final NetResponse<T> netResponse) {
        // Works only when netResponse's class directly extends NetResponse with a concrete type
        // argument. For example, an anonymous new NetResponse<VersionBean>(){} gives VersionBean,
        // so resultType becomes NetResult<VersionBean>; a raw subclass makes this cast throw.
        Type dataType = ((ParameterizedType) netResponse.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        final Type resultType = TypeToken.getParameterized(NetResult.class, dataType).getType();
        OkHttpUtils.get().url(Constant.BASE_URL + path).params(params).build()
                .execute(new Callback<NetResult<T>>() {
                    @Override
                    public NetResult<T> parseNetworkResponse(Response response) throws Exception {
                        // Reads the whole body into memory; a reply Gson cannot parse throws here,
                        // and that exception reaches onError instead of onResponse.
                        return new Gson().fromJson(response.body().string(), resultType);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        netResponse.onError(call, e);
                    }

                    @Override
                    public void onResponse(NetResult<T> response) {
                        netResponse.onResponse(response);
                    }
                });
    }
}
