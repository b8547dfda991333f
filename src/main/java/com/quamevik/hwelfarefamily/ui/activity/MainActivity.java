/*
 * Hosts a Cordova WebView built by hand from config.xml preferences and plugin entries, loads
 * www/index.html from the app's files folder, and asks for the startup permissions. Permission
 * results go first to Cordova, so a plugin that asked gets its answer, and then to the base class.
 */
package com.quamevik.hwelfarefamily.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quamevik.hwelfarefamily.comm.Constant;
import com.quamevik.hwelfarefamily.ui.activity.base.BaseActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.json.JSONException;

/**
 * 主界面：Cordova WebView
 */
public class MainActivity extends BaseActivity {

    private CordovaInterfaceImpl cordovaInterface;
    private CordovaWebView webView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        cordovaInterface = new CordovaInterfaceImpl(this);
        // The engine is built from the parsed preferences, so parse must run first; the view is
        // attached before init sets up the plugin manager with the parsed entries.
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(this, parser.getPreferences()));
        setContentView(webView.getView());
        webView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());
        // The page comes from the files folder rather than the APK, so it exists only after www
        // has been unpacked there.
        webView.loadUrl("file://" + getFilesDir().getAbsolutePath() + "/www/index.html");
        isPermissionAllGranted(Constant.permArray, 4);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after Cordova, so BaseActivity still sees every request code, including codes a
        // plugin used.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Destroys the webview and its plugins while the activity is still alive.
        webView.handleDestroy();
        super.onDestroy();
    }
}
