package com.obmevo.util;

import android.content.Context;

import com.obmevo.info.Info;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception (time, thread, stack trace) to a file under Info.LogPath, then
 * hands it to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "WCD_APP_CrashHandler";
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        // A second init keeps the handler it first replaced, so a crash is not handed to itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Date now = new Date();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(now);
        // LogPath is set once the first screen has made the work folders.
        if (Info.LogPath != null) {
            File dir = new File(Info.LogPath);
            dir.mkdirs();
            String name = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(now) + "_crash.log";
            try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, name)))) {
                out.println(time);
                out.println("thread: " + thread.getName());
                ex.printStackTrace(out);
            } catch (Exception e) {
                Log.e(TAG, "write crash log fail!", e);
            }
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
