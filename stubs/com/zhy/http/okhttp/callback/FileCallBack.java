/* Stand-in for okhttputils' FileCallBack: saves the body to the file, reporting progress 0..1. */
package com.zhy.http.okhttp.callback;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

/**
 * Copies the response body into the destination file, posting progress to the main thread per
 * chunk.
 */
public abstract class FileCallBack extends Callback<File> {

    private final File file;

    public FileCallBack(String destFileDir, String destFileName) {
        file = new File(destFileDir, destFileName);
    }

    @Override
    public File parseNetworkResponse(Response response) throws Exception {
        long total = response.body().contentLength();
        long sum = 0;
        byte[] buffer = new byte[8192];
        file.getParentFile().mkdirs();
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            for (int len; (len = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
                float progress = (sum += len) * 1f / total;
                OkHttpUtils.runOnMain(() -> inProgress(progress, total));
            }
        }
        return file;
    }
}
