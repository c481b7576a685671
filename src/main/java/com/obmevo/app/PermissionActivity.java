/*
 * Makes sure external storage read and write permissions are granted before DeviceSelectorActivity
 * opens. If both are already held, or on versions below API 23, it waits 500 ms and continues.
 * Otherwise it requests both, and onRequestPermissionsResult decides what happens next. Any denial
 * shows a tip, opens this app's system settings page after one second and closes the activity.
 */
package com.obmevo.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.obmevo.info.Info;
import com.obmevo.util.Log;

public class PermissionActivity extends AppCompatActivity {
    private static final String TAG = "WCD_APP_Per";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 23, where runtime permissions start, both storage permissions are checked and
        // requested if missing. Otherwise it moves on after the same 500 ms delay without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean readGranted = (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            boolean writeGranted = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if (readGranted && writeGranted) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gotoActivity();
                    }
                },500);
            } else {
                String [] permissions = new String [] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The result handler does not check the request code, so the 1 only labels this
                // request.
                requestPermissions(permissions, 1);
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    gotoActivity();
                }
            },500);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //回调
        boolean granted = true;
        for (int i = 0; i < permissions.length; i++) {
            // Stops at the shorter of the two arrays so the loop can't index past the end of
            // grantResults.
            if (i >= grantResults.length) {
                break;
            }
            Log.i(TAG, "name:" + permissions[i] + " grant:" + grantResults[i]);
            // A single denied permission is enough to send the user to settings.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                granted = false;
            }
        }
        if (granted) {
            gotoActivity();
        } else {
            gotoSettings();
        }
    }

    private void gotoActivity() {
        // The work directory is set up here, after storage access is settled and before the
        // selector opens.
        Info.initWorkDir(this);

        Intent intent = new Intent();
        intent.setClass(PermissionActivity.this, DeviceSelectorActivity.class);
        startActivity(intent);
        finish();
    }

    private void gotoSettings(){
        Toast.makeText(this, R.string.permission_tip, Toast.LENGTH_LONG).show();
        // Waits one second after the toast before opening settings. finish runs whether or not
        // that start succeeds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The settings action and package URI are only set from API 17.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        Log.e("HLQ_Struggle", "APPLICATION_DETAILS_SETTINGS");
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                    }
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("HLQ_Struggle", e.getLocalizedMessage());
                }
                finish();
            }
        }, 1000);
    }
}
