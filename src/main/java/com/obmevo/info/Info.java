/*
 * Holds process-wide static settings and small converters from the device's numeric text answers
 * to display strings. getMode and getSDcardStatus parse the text as an index into a string-array
 * resource, while getDeviceCaps maps a few fixed codes. Each converter returns the none string
 * when parsing or lookup fails. initWorkDir picks a readable and writable storage directory once
 * and derives MediaPath and LogPath from it, then makes sure both folders exist. The path fields
 * stay null until it has run.
 */
package com.obmevo.info;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.obmevo.app.R;
import com.obmevo.util.Log;

import java.io.File;

public class Info {
    private static final String TAG = "WCD_Info";
    public static String WorkPath = null;
    public static String MediaPath = null;
    public static String LogPath = null;
    /**
     * Read by DeviceInfoActivity as its title; null until assigned.
     */
    public static String DeviceName = null;
    public static boolean isSupportElevation = true;

    public static String getMode(Context context, String data) {
        String result = context.getString(R.string.none);

        try {
            // Any parse failure or index outside the array, including a negative value, is caught
            // and the none string is returned; for example "2" returns the third entry of
            // mode_array.
            int value = Integer.parseInt(data);
            String [] array = context.getResources().getStringArray(R.array.mode_array);
            result = array[value];
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getDeviceCaps(Context context, String data) {
        String result = context.getString(R.string.none);

        try {
            int value = Integer.parseInt(data);
            // Only 1, 10 and 11 are recognized; 11 yields both labels joined by a space, and any
            // other number, including 0, keeps the none string.
            switch (value) {
                case 1:
                    result = context.getString(R.string.device_cap_tv_out);
                    break;
                case 10:
                    result = context.getString(R.string.device_cap_g_sensor);
                    break;
                case 11:
                    result = context.getString(R.string.device_cap_tv_out) + " " + context.getString(R.string.device_cap_g_sensor);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getSDcardStatus(Context context, String data) {
        String result = context.getString(R.string.none);

        try {
            // Same lookup as getMode, but against sdcard_status_array, with the same fallback on
            // bad input.
            int value = Integer.parseInt(data);
            String [] array = context.getResources().getStringArray(R.array.sdcard_status_array);
            result = array[value];
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void initWorkDir(Activity activity) {
        // Selection runs only while MediaPath is unset, so later calls keep the first chosen
        // location and only recreate the folders.
        if (null == MediaPath || MediaPath.isEmpty()) {
            Log.i(TAG, "gotoActivity...");

            /*
             * 依次尝试各候选路径，选取第一个可读写的目录作为工作目录
             * */
            String filePath = null;
            // Candidates are tried in this order: /sdcard/, primary external storage when mounted,
            // /storage/sdcard0/, /storage/sdcard1/, the app's external files dirs, its internal
            // files dir, then its external cache dir. Each later block runs only while filePath is
            // still null.
            filePath = "/sdcard/";
            Log.i(TAG, "static: " + filePath);
            File dst = new File(filePath);
            if (!dst.canWrite() || !dst.canRead()) {
                Log.i(TAG, "dir rw fail! " + filePath);
                filePath = null;
            }

            if (null == filePath) {
                // If the state is anything other than mounted, this candidate is skipped entirely.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File sd = Environment.getExternalStorageDirectory();
                    filePath = sd.getAbsolutePath();
                    Log.i(TAG, "getExternalStorageDirectory: " + filePath);
                    dst = new File(filePath);
                    if (!dst.canWrite() || !dst.canRead()) {
                        Log.i(TAG, "dir rw fail! " + filePath);
                        filePath = null;
                    }
                }
            }

            if (null == filePath) {
                filePath = "/storage/sdcard0/";
                Log.i(TAG, "static: " + filePath);
                dst = new File(filePath);
                if (!dst.canWrite() || !dst.canRead()) {
                    Log.i(TAG, "dir rw fail! " + filePath);
                    filePath = null;
                }
            }

            if (null == filePath) {
                filePath = "/storage/sdcard1/";
                Log.i(TAG, "static: " + filePath);
                dst = new File(filePath);
                if (!dst.canWrite() || !dst.canRead()) {
                    Log.i(TAG, "dir rw fail! " + filePath);
                    filePath = null;
                }
            }
            if (null == filePath) {
                // getExternalFilesDirs exists only from API 19, so older devices go straight on to
                // the internal files dir.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The first entry that is both readable and writable is kept; if none is,
                    // filePath ends null. An unmounted volume's entry is null and is skipped.
                    File[] fs = activity.getExternalFilesDirs(null);
                    for (File f : fs) {
                        Log.i(TAG, "getExternalFilesDirs: " + f);
                    }
                    for (File f : fs) {
                        if (f == null) {
                            continue;
                        }
                        filePath = f.getAbsolutePath();
                        if (f.canWrite() && f.canRead()) {
                            break;
                        } else {
                            Log.i(TAG, "dir rw fail! " + filePath);
                            filePath = null;
                        }
                    }
                }
            }
            if (null == filePath) {
                filePath = activity.getFilesDir().getPath();
                Log.i(TAG, "getFilesDir: " + filePath);
                dst = new File(filePath);
                if (!dst.canWrite() || !dst.canRead()) {
                    Log.i(TAG, "dir rw fail! " + filePath);
                    filePath = null;
                }
            }
            if (null == filePath) {
                // getExternalCacheDir can return null when shared storage is unavailable, hence
                // the check before use.
                File externalCacheDir = activity.getExternalCacheDir();
                if (externalCacheDir != null) {
                    filePath = externalCacheDir.getAbsolutePath();
                    if (!externalCacheDir.canWrite() || !externalCacheDir.canRead()) {
                        Log.i(TAG, "dir rw fail! " + filePath);
                        filePath = null;
                    }
                }
            }

            Log.i(TAG, "select filePath:" + filePath);
            WorkPath = filePath;

            // Both folders hang off the chosen root; for example a root of /storage/emulated/0
            // gives /storage/emulated/0/wcd/media/ and /storage/emulated/0/wcd/log/.
            MediaPath = WorkPath + "/wcd/media/";
            LogPath = WorkPath + "/wcd/log/";
        }
        Log.i(TAG, "MediaPath:" + MediaPath);
        Log.i(TAG, "LogPath:" + LogPath);

        try {
            /*创建媒体目录，存放图片视频等数据*/
            File mediaFile = new File(MediaPath);
            if (!mediaFile.exists()) {
                // mkdirs also creates the missing wcd parent. A failure here only logs and shows a
                // toast, and the log folder below is still attempted.
                if (!mediaFile.mkdirs()) {
                    Log.i(TAG, "create media dir fail! " + mediaFile.getAbsolutePath());
                    Toast.makeText(activity, "创建工作目录失败!", Toast.LENGTH_SHORT).show();
                }
            }
            /*创建日志目录，存储程序运行日志*/
            File logFile = new File(LogPath);
            if (!logFile.exists()) {
                if (!logFile.mkdirs()) {
                    Log.i(TAG, "create log dir fail! " + logFile.getAbsolutePath());
                    Toast.makeText(activity, "创建日志目录失败!", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Any exception from creating the folders is only printed, and the paths chosen above
            // stay set.
            e.printStackTrace();
        }
    }

}
