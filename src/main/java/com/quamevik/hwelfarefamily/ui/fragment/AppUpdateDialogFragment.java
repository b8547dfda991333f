/*
 * Shows the new version and its notes; on Update it downloads the package into Update's web
 * directory and starts the system installer through a FileProvider URI. All state lives in the
 * arguments, so it survives the fragment being recreated. forceUpdate decides whether the dialog
 * can be closed.
 */
package com.quamevik.hwelfarefamily.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import com.quamevik.hwelfarefamily.plugins.Update;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;

import okhttp3.Call;

/**
 * app更新提示框，forceUpdate: 0 强制更新(不能关闭) 1 非强制更新
 */
public class AppUpdateDialogFragment extends DialogFragment implements View.OnClickListener {

    public static AppUpdateDialogFragment newInstance(String version, String desc, String url, int forceUpdate) {
        Bundle args = new Bundle();
        args.putString("version", version);
        args.putString("desc", desc);
        args.putString("url", url);
        args.putInt("forceUpdate", forceUpdate);
        AppUpdateDialogFragment fragment = new AppUpdateDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only 1 makes the dialog cancelable. 0, or any other value, gives a dialog that back
        // presses and outside taps cannot close and that has no Close button.
        setCancelable(getArguments().getInt("forceUpdate") == 1);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("发现新版本 " + getArguments().getString("version"))
                .setMessage(getArguments().getString("desc"))
                .setPositiveButton("更新", null);
        if (isCancelable()) {
            builder.setNegativeButton("关闭", null);
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
    }

    /** 下载安装包，交给系统安装 */
    @Override
    public void onClick(final View button) {
        final Activity activity = getActivity();
        final String url = getArguments().getString("url");
        // Disabled so that a second tap cannot start a parallel download; only the error path
        // enables it again.
        button.setEnabled(false);
        OkHttpUtils.get().url(url).build()
                .execute(new FileCallBack(Update.getWebDirectoryPath(activity), url.substring(url.lastIndexOf("/") + 1)) {
                    @Override
                    public void onError(Call call, Exception e) {
                        button.setEnabled(true);
                        Toast.makeText(activity, "下载失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(File file) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The authority must match a FileProvider declared as package name plus
                        // .fileprovider, with paths covering the download folder, or getUriForFile
                        // throws. The read grant lets the installer open the content URI.
                        intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file),
                                "application/vnd.android.package-archive");
                        activity.startActivity(intent);
                    }
                });
    }
}
