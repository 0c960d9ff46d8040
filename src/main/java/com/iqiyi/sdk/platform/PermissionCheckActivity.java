/*
 * Requests storage and phone-state permissions and reports the result to a static listener.
 * checkPermission is a static pre-check that callers can use without starting the activity. When
 * the activity runs, onResume collects the missing permissions and either requests them or reports
 * onAllow at once. onRequestPermissionsResult turns the answers into a single onAllow or onDeny,
 * and the activity finishes itself after reporting. The listener is static, so it must be set
 * before the activity starts; otherwise nothing is reported.
 */
package com.iqiyi.sdk.platform;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.selnorio.plugin.utils.GameLog;

import java.util.ArrayList;
import java.util.List;

public class PermissionCheckActivity extends FragmentActivity {


    private static GamePlatformCheckPermissionListener permissionListener;

    /**
     * Request code that comes back in onRequestPermissionsResult; results carrying any other code
     * are ignored.
     */
    private static final int requestPermission = 110;
    private static String[] permissionGroup = new String[]{
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE
    };
    private List<String> unauthorizedGroup = new ArrayList<>();

    public static void setPermissionListener(GamePlatformCheckPermissionListener mListener) {
        permissionListener = mListener;
    }

    /**
     * True only if every permission in permissionGroup is granted. It stops at the first one that
     * is missing.
     */
    public static boolean checkPermission(Activity activity){

        boolean allowed = true;
        for (String permission : permissionGroup){
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity,permission)){
                allowed = false;
                break;
            }
        }

        return allowed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 权限对话框关闭后已经 finish，不再重复请求
        if (isFinishing()){
            return;
        }

        // Cleared first because onResume can run more than once on the same instance, which would
        // otherwise duplicate entries.
        unauthorizedGroup.clear();
        getUnAuthorizePermission(this);
        if (unauthorizedGroup.size() > 0){
            ActivityCompat.requestPermissions(this, unauthorizedGroup.toArray(new String[0]),requestPermission);
        }else {
            if (permissionListener != null){
                permissionListener.onAllow();
            }
            finish();
        }
    }

    private void getUnAuthorizePermission(Activity activity){
        for (String permission : permissionGroup){
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity,permission)){
                unauthorizedGroup.add(permission);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestPermission == requestCode){
            boolean allowed = false;
            for (String permission : unauthorizedGroup){
                for (int p = 0; p < permissions.length; p++){
                    GameLog.log_d("permission : " + permissions[p]);
                    if (TextUtils.equals(permission,permissions[p])){
                        int grant = grantResults[p];
                        if (PackageManager.PERMISSION_GRANTED == grant){
                            allowed = true;
                        }else {
                            allowed = false;
                            break;
                        }
                    }
                }
                if (!allowed){
                    break;
                }
            }
            if (allowed){
                if (permissionListener != null){
                    permissionListener.onAllow();
                }
            }else {
                if (permissionListener != null){
                    permissionListener.onDeny();
                }
            }

            finish();
        }
    }
}
