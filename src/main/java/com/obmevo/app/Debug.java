package com.obmevo.app;

import com.obmevo.info.Info;
import com.obmevo.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @ClassName Debug
 * @Description APP 调试信息导出
 */
public class Debug {
    private static final String TAG = "WCD_Debug";
    public static String debugFilePath;//调试文件路径（.log）
    private static Process process;//进程

    /**
     * @MethodName startDebug
     * @Description 开始调试
     */
    public static void startDebug() {
        // Only one capture runs at a time. A second call while one is running keeps the current
        // process and the current file.
        if(isDebug()){
            return ;
        }
        try {
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault());
            date.setTime(System.currentTimeMillis());
            String currentTime = dateFormat.format(date);
            // The name changes only by day, so every capture started on the same day uses the same
            // file name.
            String filename = Info.LogPath + currentTime + "_debug.log";
            Runtime runtime = Runtime.getRuntime();
            Log.i(TAG,"debug Log: "+filename);
            // exec uses no shell, so each command gets its own argument list. The buffer is
            // resized and cleared before the capture starts; destroy closes each finished
            // command's streams.
            Process setup = runtime.exec(new String[]{"logcat", "-G", "10m"});
            setup.waitFor();
            setup.destroy();
            setup = runtime.exec(new String[]{"logcat", "-c"});
            setup.waitFor();
            setup.destroy();
            // process is set only after every exec call returns. If one throws, isDebug() stays
            // false and callers can see the failure.
            process = runtime.exec(new String[]{"logcat", "-f", filename});
            debugFilePath = filename;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * @MethodName stopDebug
     * @Description 停止调试
     */
    public static void stopDebug(){
        if(!isDebug()){
            return ;
        }
        process.destroy();
        // Clearing process is what makes isDebug() false. debugFilePath still holds the last path.
        process = null;
    }
    /**
     * @MethodName isDebug
     * @Description 当前调试状态
     */
    public static boolean isDebug(){
        return process != null;
    }
}
