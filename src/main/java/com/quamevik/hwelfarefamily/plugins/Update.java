/*
 * Cordova plugin that serves two JavaScript actions: replacing the web content with a zip
 * downloaded from a given URL, and asking the server whether a newer app build exists. execute
 * stores the callback and the argument in fields, then runs the work at once. On Android 6.0 and
 * above without storage write permission, it instead asks for that permission with request code 1
 * or 2. onRequestPermissionResult later resumes the same work from those fields. Every result
 * reaches JavaScript through the stored callback, so the callback of the latest execute call
 * receives all later results.
 */
package com.quamevik.hwelfarefamily.plugins;

import android.Manifest;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.quamevik.hwelfarefamily.entity.VersionBean;
import com.quamevik.hwelfarefamily.http.HttpService;
import com.quamevik.hwelfarefamily.http.NetResponse;
import com.quamevik.hwelfarefamily.http.NetResult;
import com.quamevik.hwelfarefamily.ui.fragment.AppUpdateDialogFragment;
import com.quamevik.hwelfarefamily.util.AppInfoUtil;
import com.quamevik.hwelfarefamily.util.FileUtils;
import com.quamevik.hwelfarefamily.util.ZipUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.util.HashMap;

import okhttp3.Call;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * @description： 热更新插件
 */
public class Update extends CordovaPlugin {

    /**
     * Callback of the most recent execute call; the download, the version check and the permission
     * handler all answer through it.
     */
    private CallbackContext mCallBackContext;
    /**
     * URL of the last downloadWebContent request, kept so the download can start after the
     * permission prompt is answered.
     */
    private String url;
    private ProgressDialog progressDialog;
    /**
     * Created at most once per plugin instance; while it is non-null, later version checks never
     * add another update dialog.
     */
    private AppUpdateDialogFragment appUpdateDialogFragment;


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        boolean flag = true;
        mCallBackContext = callbackContext;
        if ("downloadWebContent".equals(action)) {
            // The first argument is the zip URL; a missing argument makes getString throw
            // JSONException out of execute.
            url = args.getString(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //是否已经授权
                if (cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    downLoadWebContent(url);
                } else {
                    // Request codes 1 and 2 tell onRequestPermissionResult which action to resume;
                    // the JavaScript call stays pending until the user answers.
                    cordova.requestPermission(this, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            } else {
                downLoadWebContent(url);
            }
        } else if ("downloadAppContent".equals(action)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //是否已经授权
                if (cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    checkVersion();
                } else {
                    cordova.requestPermission(this, 2, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            } else {
                checkVersion();
            }
        } else {
            // Returning false makes Cordova treat the action as unsupported.
            flag = false;
        }
        return flag;
    }

    /**
     * 下载前端文件
     *
     * @param url
     */

    private void downLoadWebContent(String url) {
        // A non-cancelable spinner blocks the UI until the download, unzip and cleanup finish or
        // fail.
        progressDialog = new ProgressDialog(cordova.getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("正在更新，请稍候！");
        progressDialog.show();
        // The saved file name is the text after the last slash, e.g. a/b/web.zip gives web.zip,
        // and the same name is used again to find the file for extraction.
        final String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
        OkHttpUtils.get().url(url)
                .build()
                .execute(new FileCallBack(getWebDirectoryPath(cordova.getActivity()), fileName) {
                    @Override
                    public void inProgress(float progress, long total) {


                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        progressDialog.dismiss();
                        // A download failure passes the exception message to JavaScript as the
                        // error.
                        mCallBackContext.error(e.getMessage());
                    }

                    @Override
                    public void onResponse(File file) {
                        //先解压
                        try {
                            // Extracts the downloaded zip from the download directory into the www
                            // folder under the app's files directory.
                            ZipUtils.UnZipFolder(getWebDirectoryPath(cordova.getActivity()) + File.separator + fileName, cordova.getActivity().getFilesDir().getAbsolutePath() + "/www");
                            // Deletes the whole download directory afterwards; when external
                            // storage is unmounted, that directory is the app cache.
                            FileUtils.deleteFile(new File(getWebDirectoryPath(cordova.getActivity())));
                            // Success is reported one second after extraction, and the spinner
                            // closes at the same moment.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    mCallBackContext.success();
                                }
                            }, 1000);
                        } catch (Exception e) {
                            // Any unzip or delete failure closes the spinner and returns the
                            // exception's text.
                            progressDialog.dismiss();
                            mCallBackContext.error(e.toString());
                        }

                    }
                });
    }

    /**
     * 获取更新目录
     *
     * @param context
     * @return
     */

    public static String getWebDirectoryPath(Context context) {
        // Uses <external storage>/Android/data/<package>/web when external storage is mounted,
        // otherwise the internal cache directory.
        File file;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Android/data/" + context.getPackageName() + "/web/");
        } else {
            file = context.getCacheDir();
        }
        // mkdirs makes sure the directory exists before the download writes into it; its result is
        // ignored, so an existing directory is fine.
        file.mkdirs();
        return file.getAbsolutePath();
    }

    /**
     * 获取app是否有最新的版本
     */

    private void checkVersion() {  //1 有新版本 0 无新版本
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("type", "0");
        parameters.put("appType", "3");
        HttpService.get("/v1/app/version", parameters, new NetResponse<VersionBean>() {
            @Override
            public void onResponse(NetResult<VersionBean> response) {
                // Only response code 0 counts as an answer; any other code reports error 2, the
                // same as a network failure.
                if (response.getCode() == 0) {
                    VersionBean versionInfo = response.getData();
                    String versionName = AppInfoUtil.getAppVersion(cordova.getActivity());
                    if (versionInfo != null) {
                        // An exact string match with the installed version means no update and
                        // reports 0.
                        if (versionName.equals(versionInfo.getLastVersion())) { //无新版本
                            mCallBackContext.success(0);
                        } else { //有新版本
                            // Starts as optional (1) and becomes forced (0) only when the
                            // installed version is below a non-empty lastForceVersion, e.g.
                            // installed 1.2 with force version 1.3.
                            int forceUpdate = 1; // 0 强制更新  1 非强制更新
                            if (compareVersion(versionName, versionInfo.getLastVersion()) < 0) { //需要更新
                                if (!TextUtils.isEmpty(versionInfo.getLastForceVersion())) { //有强制更新版本
                                    if (compareVersion(versionName, versionInfo.getLastForceVersion()) < 0) {  //强制更新
                                        forceUpdate = 0;
                                    } else {
                                        forceUpdate = 1;
                                    }
                                }
                                if (appUpdateDialogFragment == null) {
                                    appUpdateDialogFragment = AppUpdateDialogFragment.newInstance(versionInfo.getLastVersion(), versionInfo.getVersionDesc(), versionInfo.getDownloadUrl(), forceUpdate);
                                    // commitAllowingStateLoss lets the dialog be added even after
                                    // the activity has saved its state.
                                    FragmentTransaction ft = cordova.getActivity().getFragmentManager().beginTransaction().add(appUpdateDialogFragment, "update");
                                    ft.commitAllowingStateLoss();
                                }
                            }
                            // 1 is reported whenever the version strings differ, while the dialog
                            // appears only when the installed version compares lower.
                            mCallBackContext.success(1);
                        }
                    } else { //无新版本
                        // A successful response without data is treated as no new version.
                        mCallBackContext.success(0);
                    }
                } else {
                    mCallBackContext.error(2);
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                mCallBackContext.error(2);//2  网络请求失败
            }
        });

    }

    /** 按数值逐段比较版本号 */
    private static int compareVersion(String a, String b) {
        // Splits on dots and compares segment by segment: numeric pairs compare as numbers, so
        // 1.10 vs 1.9 compares 10 with 9 and returns a positive value, while any non-numeric pair
        // falls back to string order.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < x.length && i < y.length; i++) {
            if (!x[i].equals(y[i])) {
                return x[i].matches("\\d+") && y[i].matches("\\d+") ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : x[i].compareTo(y[i]);
            }
        }
        // When all shared segments match, the version with more segments is larger: 1.2 vs 1.2.0
        // returns 2 - 3 = -1.
        return x.length - y.length;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Cordova delivers the outcome of requestPermission here, and the codes match those chosen
        // in execute.
        switch (requestCode) {
            case 1:
                // An empty result array counts as a denial; on grant, the download resumes with
                // the stored url.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downLoadWebContent(url);
                } else {
                    Toast.makeText(cordova.getActivity(), "请打开手机权限允许访问", Toast.LENGTH_SHORT).show();
                    // A denial both shows a toast and fails the pending JavaScript call with the
                    // same text.
                    mCallBackContext.error("请打开手机权限允许访问");
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkVersion();
                } else {
                    Toast.makeText(cordova.getActivity(), "请打开手机权限允许访问", Toast.LENGTH_SHORT).show();
                    mCallBackContext.error("请打开手机权限允许访问");
                }
                break;
            default:
                break;
        }
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
