/*
 * Logs app startup and installs the crash handler before any activity is created.
 */
package com.obmevo.app;

import android.app.Application;

import com.obmevo.util.CrashHandler;
import com.obmevo.util.Log;

public class WcdApplication extends Application {

    private static final String TAG = "WCD_APP_App";

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "start app");
        CrashHandler.getInstance().init(getApplicationContext());
    }
}
