package com.quamevik.hwelfarefamily.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quamevik.hwelfarefamily.R;
import com.quamevik.hwelfarefamily.util.AppInfoUtil;
import com.quamevik.hwelfarefamily.util.SharedPreferencesUtil;
import com.quamevik.hwelfarefamily.util.ZipUtils;

public class SplashActivity extends Activity {

    public static final String TAG = "SplashActivity";
    private ImageView startupImg;
    private Context mContext;


    @SuppressLint({"NewApi", "HandlerLeak"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 应用被带回前台时直接关闭，不再重复启动流程
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) {
            // Finishing here avoids a second splash run and a second launch of MainActivity.
            finish();
        } else {
            setContentView(R.layout.activity_splash);
            startupImg = findViewById(R.id.iv_splash);
            final String localVersion = SharedPreferencesUtil.getString(mContext, "versionCode", "");
            final String appVersion = AppInfoUtil.getAppVersion(mContext);
            //延时跳转
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    unzipWWW(localVersion,appVersion);
                }
            }, 2000);
        }
    }

    private void unzipWWW(String localVersion,String appVersion) {
        String filePath = mContext.getFilesDir().getAbsolutePath();
        try {
            // An empty stored version means no extraction has been recorded yet.
            if (TextUtils.isEmpty(localVersion)) { //首次安装APP,母包解压
                ZipUtils.UnZipFolder(mContext.getAssets().open("www.zip"), filePath);
                // The version is saved only after the unzip returns, so a failed extraction is
                // retried on the next launch.
                SharedPreferencesUtil.setString(mContext, "versionCode", appVersion);

            } else { //覆盖安装APP
                // With an equal version nothing is extracted, and the files directory is left as
                // it is.
                if (!TextUtils.isEmpty(localVersion) && !localVersion.equals(appVersion)) {
                    ZipUtils.UnZipFolder(mContext.getAssets().open("www.zip"), filePath);
                    SharedPreferencesUtil.setString(mContext, "versionCode", appVersion);
                }
            }
        } catch (Exception e) {
            // Extraction errors are only logged; MainActivity still starts.
            e.printStackTrace();
        }
        MainActivity.start(this);
        finish();

    }
}
