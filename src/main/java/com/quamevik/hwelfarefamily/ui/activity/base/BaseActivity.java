/*
 * Shared superclass for AppCompat activities: the lifecycle overrides only forward to the
 * superclass, and the rest handles runtime permissions. isPermissionGranted and
 * isPermissionAllGranted check permissions and, when something is missing, start the system
 * request and return false at once. The user's answer arrives later in onRequestPermissionsResult,
 * which sends request code 4 to the batch summary and code 5 to the location prompt. Subclasses
 * must pass those codes for this handling to apply; other codes go to the superclass.
 */
package com.quamevik.hwelfarefamily.ui.activity.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.quamevik.hwelfarefamily.comm.Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity 作为所有 activity 的基类
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    /**
     *  **************************************以下是工具方法********************************************
     **/

    /**
     * 检查权限
     * @param permission 需要申请的权限
     * @param requestCode
     * @return
     */
    protected boolean isPermissionGranted(String permission,int requestCode) {
        // Below Android 6.0, permissions are granted at install time, so true is returned without
        // checking.
        boolean granted=true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { // 获取权限
            int checkPermission = checkSelfPermission(permission);
            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                granted=false;
                // false means a request is now pending, not that the permission was refused; the
                // outcome comes to onRequestPermissionsResult with this requestCode.
                requestPermissions(new String[]{permission},requestCode);
            }
        }
        return granted;
    }

    /**
     * 批量检查权限
     * @param permissions
     * @param requestCode
     * @return
     */
    protected boolean isPermissionAllGranted(String[] permissions,int requestCode){
        boolean granted=true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Only permissions not yet granted are requested, so the result arrays later hold just
            // those; an empty input array finds nothing denied and returns true.
            List<String> deniedPerms=new ArrayList<>();
            for (int i=0;i<permissions.length&&permissions.length>0;i++){
                int checkPermission=checkSelfPermission(permissions[i]);
                if(checkPermission!= PackageManager.PERMISSION_GRANTED){
                   deniedPerms.add(permissions[i]);
                }
            }

            int denyPermNum=deniedPerms.size();
            if(denyPermNum!=0){
                granted=false;
                requestPermissions(deniedPerms.toArray(new String[denyPermNum]),requestCode);
            }

        }
        return granted;
    }


    /**
     * 批量授权处理
     */
    private void doPermissionAll(String[] permissions, int[] grantResults) {
        // Counts grants among the returned results; if fewer than the number of requested
        // permissions are granted, one toast covers the whole batch.
        int grantedPermNum=0;
         int totalPermissons=permissions.length;
        int totalResults=grantResults.length;

        HashMap<String,Integer> hashMap=new HashMap<String,Integer>();
        for(String permission:Constant.permArray){
            hashMap.put(permission,-1);
        }

        // permissions and grantResults are read at the same index, relying on the system returning
        // arrays of equal length.
        for(int i=0;i<totalResults;i++){
            hashMap.put(permissions[i],grantResults[i]);
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                grantedPermNum+=1;
            }
        }

        if(grantedPermNum!=totalPermissons){
            showShortMsg("批量申请权限失败，将会影响正常使用！");
        }
    }

    /**
     * 授权结果
     * @param requestCode   授权时的请求码
     * @param permissions   申请的权限列表
     * @param grantResults  授权结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array means the request was interrupted, so nothing is shown.
        if(grantResults.length==0){ //权限请求被取消
            return;
        }

        switch(requestCode){

            case 4://批量授权结果
                doPermissionAll(permissions,grantResults);
                break;

            case 5://授权定位信息操作
                // Only the first result is checked, so code 5 suits a single location request; a
                // denial opens a dialog that offers the settings page.
                if(grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    popAlterDialog("拨打电话","位置信息权限被禁止，将导致定位失败。。是否开启该权限？(步骤：应用信息->权限->'勾选'位置)");
                }
                break;
            default:
                // Other codes go to AppCompatActivity so that they still receive default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * 显示提示消息
     * @param text 提示文字
     */
    private void showShortMsg(String text){
        Toast.makeText(this,text,Toast.LENGTH_SHORT).show();
    }


    /**
     * 弹出AleatDialog
     * @param msgFlg
     * @param msgInfo
     */
    private void popAlterDialog(String msgFlg,String msgInfo){
        // Two-button dialog: cancel just closes it, and the settings button opens this app's
        // details page in system settings.
        new AlertDialog.Builder(this).setTitle("使用警告")
                .setMessage(msgInfo)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 跳转到应用详情设置页
                        try {
                            // The package: URI points the settings screen at this app, and
                            // NEW_TASK lets it start as its own task.
                            Uri packageURI = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            // If no activity can handle the intent, startActivity throws and a
                            // toast is shown instead; the dialog closes either way.
                            showShortMsg("跳转失败");
                        }
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

}
