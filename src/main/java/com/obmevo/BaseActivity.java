/*
 * Base activity that links screens to a camera device through NVTKitModel and PrivateMsg. On
 * creation it prepares the work directory, measures the display and registers a Wi‑Fi event
 * listener and a UDP GPS listener, and it removes both in onDestroy. A command is packed into a
 * DeviceParam, passed through the exec overloads to a new DeviceAsyncTask, run on the thread pool,
 * and returned as a DeviceResult to onDeviceResultChange on the main thread. Subclasses override
 * the protected hooks to react to device results, Wi‑Fi events, GPS fixes and download progress.
 * Helpers format durations and sizes and read assets.
 */
package com.obmevo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tortetec.gps.NVTKitGPS;
import com.tortetec.gps.NVTKitGPSFile;
import com.tortetec.msg.PrivateMsg;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.nvtkit.y;
import com.tortetec.util.ErrorCode;
import com.tortetec.util.ParseResult;
import com.obmevo.app.R;
import com.obmevo.info.Info;
import com.obmevo.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.util.EncodingUtils;

/**
 * Subclasses get the device plumbing by extending this class and overriding the empty or logging
 * hooks; none of the hooks has to call super.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Shared by the static nested handlers and the task, which log under the same tag as the
     * activity.
     */
    private static final String TAG = "WCD_APP_BaseActivity";
    /**
     * Stays (0, 0) until onCreate fills it with the real display size, which includes system
     * decoration areas; reading it earlier gives zeros.
     */
    protected Point screen = new Point(0, 0);

    /**
     * Captured once when the instance is created and compared against LOLLIPOP in onCreate to
     * choose which ABI fields to log.
     */
    int devVersion = android.os.Build.VERSION.SDK_INT;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the activity, the main thread; downloadFile posts progress to it from the task's
     * worker thread.
     */
    private Handler handler = new Handler();

    /**
     * Registers the listeners here and removes them in onDestroy, so each activity instance keeps
     * its own registration for the time it is alive.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Called before the listeners are registered, so the work directory setup comes before any
        // device callback can arrive.
        Info.initWorkDir(this);

        getWindowManager().getDefaultDisplay().getRealSize(screen);
        // The SDK holds these handlers, but each keeps only a weak reference to the activity, so
        // the registration does not keep a destroyed activity in memory.
        NVTKitModel.setWifiEventListener(new WifiEventHandler(this));
        NVTKitModel.openUdpGpsListener(new GpsHandler(this));
        Log.i(TAG, "SDK_INT:" + Build.VERSION.SDK_INT);
        Log.i(TAG, "devVersion:" + devVersion);

        // SUPPORTED_ABIS exists from API 21; because the test is strictly greater than LOLLIPOP,
        // API 21 itself takes the else branch and logs the older CPU_ABI fields.
        if (devVersion > Build.VERSION_CODES.LOLLIPOP) {
            for (String supportABI : Build.SUPPORTED_ABIS) {
                Log.i(TAG, "SUPPORTED_ABIS:" + supportABI);
            }
        } else {
            Log.i(TAG, "CPU_ABI:" + Build.CPU_ABI + "  " + Build.CPU_ABI2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a media directory removed while the activity was paused is
        // created again before any download writes into it.
        File media = new File(Info.MediaPath);
        try {
            // mkdirs is tried only when the directory is missing, and the toast appears only if
            // that attempt returns false.
            if (!media.exists() && !media.mkdirs()) {
                Toast.makeText(this, "创建工作目录失败!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The shorter overloads fill the missing arguments with empty strings rather than null,
     * because doInBackground calls isEmpty on strArg, strArg2 and strArg3; for example
     * exec(QueryFWVersion) becomes DeviceParam(QueryFWVersion, "", "", "").
     */
    public void exec(DeviceCmd cmd) {
        exec(cmd, "", "", "");
    }

    public void exec(DeviceCmd cmd, String strArg) {
        exec(cmd, strArg, "", "");
    }

    public void exec(DeviceCmd cmd, String strArg, String strArg2) {
        exec(cmd, strArg, strArg2, "");
    }

    public void exec(DeviceCmd cmd, String strArg, String strArg2, String strArg3) {
        exec(new DeviceParam(
                cmd, strArg, strArg2, strArg3));
    }

    /**
     * A null param is ignored without a callback. Each call starts a new task on
     * THREAD_POOL_EXECUTOR, so several commands can run at once and their results may come back in
     * a different order than they were sent.
     */
    public void exec(DeviceParam param) {
        if (param == null) {
            return;
        }
        new DeviceAsyncTask(this).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, param);
    }

    @Override
    protected void onDestroy() {
        // The listeners are removed before super.onDestroy so no SDK callback is routed to an
        // activity that is being torn down.
        NVTKitModel.removeWifiEventListener();
        NVTKitModel.closeUdpGpsListener();
        super.onDestroy();
    }

    /**
     * Static and holding a weak reference, so queued Wi‑Fi messages cannot keep the activity
     * alive; a message that arrives after the activity is collected is only logged.
     */
    private static class WifiEventHandler extends Handler {
        WeakReference<BaseActivity> activityWeakReference;

        WifiEventHandler(BaseActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Expects msg.obj to be set, because toString is called on it before any check.
            String info = msg.obj.toString();
            Log.i(TAG, "WifiEventHandler info:" + info);
            if (activityWeakReference.get() != null)
                activityWeakReference.get().onWifiEventChange(info);
        }
    }

    /**
     * The default only logs the raw event next to the text that ErrorCode.getString maps it to;
     * subclasses override it to react.
     */
    protected void onWifiEventChange(String info) {
        Log.i(
                TAG,
                "------------WifiEventHandler------------WifiEventHandler" +
                        " info:" + info + " string:" + ErrorCode.getString(info)
        );
    }

    /**
     * Static and holding a weak reference, for the same reason as WifiEventHandler; it turns the
     * SDK's GPS messages into onGpsChange calls.
     */
    private static class GpsHandler extends Handler {
        WeakReference<BaseActivity> activityWeakReference;

        GpsHandler(BaseActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            String info = msg.obj.toString();
            int code = msg.what;
            Log.i(TAG, "--------GpsHandler-------- code:" + code + "  info_white:" + info);
            // Only messages with what == 1 are parsed; the rest are logged. The info needs at
            // least two comma-separated fields, each with a colon, and the part after the first
            // colon is kept: "a:22.5,b:113.9" gives lati "22.5" and longi "113.9".
            if (code == 1) {
                String[] list_gps = info.split(",");
                String[] list_lati = list_gps[0].split(":");
                String[] list_longi = list_gps[1].split(":");

                if (activityWeakReference.get() != null)
                    activityWeakReference.get().onGpsChange(list_lati[1], list_longi[1]);
            }
        }
    }

    /**
     * Receives the coordinates as the strings cut from the message, not as numbers; the default
     * only logs them.
     */
    protected void onGpsChange(String lati, String longi) {
        Log.i(
                TAG,
                "--------GpsHandler--------" +
                        "lati:" + lati
                        + " longi:" + longi
        );
    }

    protected void showConnectError() {
        Toast.makeText(this, R.string.connect_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the "###" placeholder in the is_reply text with info. Cancel only dismisses the
     * dialog, and OK runs the caller's listener.
     */
    protected void showReplyDialog(final String info, final DialogInterface.OnClickListener listener) {
        new AlertDialog
                .Builder(this)
                .setTitle(R.string.tip)
                .setMessage(getString(R.string.is_reply).replace("###", info))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, listener)
                .create()
                .show();
    }

    /**
     * Each constant selects one branch of the switch in DeviceAsyncTask.doInBackground; a constant
     * without a branch there leaves the result string empty.
     */
    public enum DeviceCmd {
        SetDeviceDate,
        SetDeviceTime,
        SetPowerOffTime,
        SetDeviceLanguage,
        SetTVFormat,
        SetPipStyle,
        QueryFWVersion,
        QuerySDKVersion,
        QueryBatteryStatus,
        QueryCardStatus,
        QueryDiskSpace,
        QuerySSID,
        QueryDeviceStatus,
        QueryMode,
        QueryDeviceCapForTVOut,
        QueryMenuItemList,
        QueryDeviceCapForSocketHB,
        StartSocketHB,
        DevHeartBeat,
        DevSaveAllSettings,
        DevQryFWUploadURL,
        DevExeFWUpdate,
        DevFormatStorage,
        DevSysReset,
        CustomFunctionForCommand,
        SendHotSpotSsidPwd,
        SetStationMode,
        SetWifiSSID,
        SetWifiPassword,
        NetReconnect,
        NetRemoveLast,
        QuerySession,
        StartSession,
        CloseSession,
        SetDevAutoGPSIntervalLevel,
        QueryDevGPSOnce,
        SetPreviewColor,
        SetPreviewZoom,
        SetQuasiStyle,
        SetQuasiColor,
        SetPhotoSize,
        SetMovieEV,
        QueryMaxPhotoNum,
        ChangeMode,
        RecordStart,
        RecordStop,
        TakePictureOnRecord,
        TakePhoto,
        SetMovieRecordSize,
        SetMovieDTOSD,
        SetMovieWDR,
        SetMovieAudio,
        SetMovieCyclicRec,
        SetMovieBRCLevel,
        SetMovieBRCEnableFWAdjust,
        QueryMaxRecSec,
        QueryRecTime,
        QueryDeviceRecSizeList,
        SetMovieMotionDet,
        SetMovieGSensorSens,
        SetMovieRecOnConnect,
        SetRtspAudio,
        GetFileList,
        GetThumbnailImageFromURL,
        GetScreenImageFromURL,
        DelFileFromUrl,
        DelAllDeviceFile,
        GetGpsFile,
        SaveGPSFile,
        LoadGPSFile,
        GetGPSFormat,
        GetGPSDataList,
        QueryGPSFromGPSDataList,
        DownloadMedia,
        QueryDevRotation,
        QueryReticleAdj,
        SetReticleAdj
    }

    /**
     * The three strArg fields are generic arguments. The named fields are read only by specific
     * commands: wifiName by SetWifiSSID, wifiPassword by SetWifiPassword, screenImageUrl by
     * GetScreenImageFromURL, saveGpsFile and saveGpsFilePath by SaveGPSFile, gpsFilePath by
     * LoadGPSFile and gpsRemoteUrl by GetGpsFile.
     */
    public static class DeviceParam {

        public DeviceCmd cmd;
        public String strArg;
        public String strArg2;
        public String strArg3;
        public String wifiName;
        public String wifiPassword;
        public String screenImageUrl;
        public String saveGpsFilePath;
        public NVTKitGPSFile saveGpsFile;
        public String gpsFilePath;
        public String gpsRemoteUrl;

        /**
         * Leaves every string field null, so a command whose branch calls isEmpty on a field needs
         * that field set before exec.
         */
        public DeviceParam(DeviceCmd cmd) {
            this.cmd = cmd;
        }

        /**
         * Leaves the named fields null; callers set the one their command reads before passing the
         * object to exec.
         */
        public DeviceParam(DeviceCmd cmd, String strArg, String strArg2, String strArg3) {
            this.cmd = cmd;
            this.strArg = strArg;
            this.strArg2 = strArg2;
            this.strArg3 = strArg3;
        }
    }

    /**
     * For each command only the field its branch writes is filled. result is always set to the
     * string reply, which is empty when the branch returns another type or makes no call, and
     * param carries the request back to the receiver.
     */
    public static class DeviceResult {
        public DeviceCmd cmd;
        public String result;
        public long freeDiskSpace;
        public String freeDiskSpaceStr;
        public Map ssidAndPassword;
        public Map deviceStatus;
        public TreeMap menuItemList;
        public ParseResult fileList;
        public Bitmap thumbnailImageFromURL;
        public Bitmap screenImageFromURL;
        public NVTKitGPS gpsItem;
        public NVTKitGPSFile gpsFile;
        public y gps;
        public ParseResult deviceRecSizeList;
        public DeviceParam param;
        public InputStream takePictureOnRecordStream = null;
        public boolean isSessionEnable = false;
        public Map takePhotoMap;
    }

    /**
     * Static with a weak reference to the activity, so a long device call or download does not
     * keep a finished activity alive; if the activity is gone the result is dropped.
     */
    public static class DeviceAsyncTask extends AsyncTask<DeviceParam, Integer, DeviceResult> {

        WeakReference<BaseActivity> activityWeakReference;

        public DeviceAsyncTask(BaseActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected DeviceResult doInBackground(DeviceParam... deviceParams) {
            // With no parameter or no activity it returns null, which onPostExecute treats as
            // nothing to deliver.
            if (deviceParams.length < 1) {
                return null;
            }
            BaseActivity activity = activityWeakReference.get();
            if (activity == null) {
                return null;
            }
            DeviceParam param = deviceParams[0];
            // QueryDevRotation is left out of the log here and in onPostExecute; every other
            // command is logged with its three generic arguments.
            if (param.cmd != DeviceCmd.QueryDevRotation) {
                Log.i(
                        TAG,
                        "====doInBackground====" +
                                param.cmd +
                                " strArg: " + param.strArg +
                                " strArg2: " + param.strArg2 +
                                " strArg3: " + param.strArg3
                );
            }
            DeviceResult result = new DeviceResult();
            result.cmd = param.cmd;
            result.param = param;

            // 执行命令
            String ret = "";
            // One try covers the whole switch, so any exception, such as NumberFormatException
            // from parseInt or NullPointerException from an unset field, is logged. The caller
            // still gets a result holding whatever ret held, usually "".
            try {
                switch (param.cmd) {
                    case SetDeviceDate:
                        // Commands guarded by isEmpty make no device call when an argument is
                        // empty, and their result string stays "".
                        if (!param.strArg.isEmpty() && !param.strArg2.isEmpty() && !param.strArg3.isEmpty()) {
                            ret = NVTKitModel.setMovieDate(param.strArg, param.strArg2, param.strArg3);
                        }
                        break;
                    case SetDeviceTime:
                        if (!param.strArg.isEmpty() && !param.strArg2.isEmpty() && !param.strArg3.isEmpty()) {
                            ret = NVTKitModel.setMovieTime(param.strArg, param.strArg2, param.strArg3);
                        }
                        break;
                    case SetPowerOffTime:
                        if (!param.strArg.isEmpty()) {
                            ret = NVTKitModel.setPowerOffTime(param.strArg);
                        }
                        break;
                    case SetDeviceLanguage:
                        if (!param.strArg.isEmpty()) {
                            ret = NVTKitModel.setDeviceLanguage(param.strArg);
                        }
                        break;
                    case SetTVFormat:
                        if (!param.strArg.isEmpty()) {
                            ret = NVTKitModel.setTVFormat(param.strArg);
                        }
                        break;
                    case SetPipStyle:
                        if (!param.strArg.isEmpty()) {
                            // The style arrives as text and must parse as an integer; otherwise
                            // the outer catch leaves ret empty.
                            ret = NVTKitModel.setMoviePipStyle(Integer.parseInt(param.strArg));
                        }
                        break;
                    case QueryFWVersion:
                        ret = NVTKitModel.qryFWVersion();
                        break;
                    case QuerySDKVersion:
                        ret = NVTKitModel.getVersion();
                        break;
                    case QueryBatteryStatus:
                        ret = NVTKitModel.qryBatteryStatus();
                        break;
                    case QueryCardStatus:
                        ret = NVTKitModel.qryCardStatus();
                        break;
                    case QueryDiskSpace:
                        // The reply is kept in ret and also parsed as a byte count; for example
                        // "2147483648" gives freeDiskSpace 2147483648 and freeDiskSpaceStr
                        // "2.00GB". If parsing fails, freeDiskSpace stays 0 and freeDiskSpaceStr
                        // stays null.
                        ret = NVTKitModel.qryDiskSpace();
                        try {
                            result.freeDiskSpace = Long.parseLong(ret);
                            result.freeDiskSpaceStr = activity.sizeFormat(result.freeDiskSpace);
                            Log.i(TAG, "freeDiskSpaceStr: " + result.freeDiskSpaceStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case QuerySSID:
                        result.ssidAndPassword = NVTKitModel.qrySSID();
                        break;
                    case QueryDeviceStatus:
                        result.deviceStatus = NVTKitModel.qryDeviceStatus();
                        break;
                    case QueryMode:
                        ret = NVTKitModel.qryMode();
                        break;
                    case QueryDeviceCapForTVOut:
                        ret = NVTKitModel.qryDeviceCapForTVOut();
                        break;
                    case QueryMenuItemList:
                        result.menuItemList = PrivateMsg.getMenuItemList();
                        break;
                    case QueryDeviceCapForSocketHB:
                        // The boolean capability is turned into a localized string, so the
                        // receiver gets readable text in result rather than a raw reply.
                        ret = activity.getString(
                                NVTKitModel.qryDeviceCapForSocketHB() ?
                                        R.string.support : R.string.unsupported);
                        break;
                    case StartSocketHB:
                        // This call has no return value, so the result string stays empty.
                        NVTKitModel.startSocketHB();
                        break;
                    case DevHeartBeat:
                        ret = NVTKitModel.devHeartBeat();
                        break;
                    case DevSaveAllSettings:
                        ret = NVTKitModel.devSaveAllSettings();
                        break;
                    case DevQryFWUploadURL:
                        ret = NVTKitModel.devQryFWUploadURL();
                        break;
                    case DevExeFWUpdate:
                        ret = NVTKitModel.devExeFWUpdate();
                        break;
                    case DevFormatStorage:
                        if (!param.strArg.isEmpty()) {
                            ret = NVTKitModel.devFormatStorage(param.strArg);
                        }
                        break;
                    case DevSysReset:
                        ret = NVTKitModel.devSysReset();
                        break;
                    case CustomFunctionForCommand:
                        if (!param.strArg.isEmpty()) {
                            ret = NVTKitModel.customFunctionForCommand(param.strArg);
                        }
                        break;
                    case SendHotSpotSsidPwd:
                        if (!param.strArg.isEmpty() && !param.strArg2.isEmpty()) {
                            ret = NVTKitModel.send_hotspot_ssid_pwd(param.strArg, param.strArg2);
                        }
                        break;
                    case SetStationMode:
                        // Boolean.parseBoolean gives true only for "true" in any case; "", null
                        // and any other text give false.
                        ret = NVTKitModel.set_station_mode(Boolean.parseBoolean(param.strArg));
                        break;
                    case SetWifiSSID:
                        if (!param.wifiName.isEmpty()) {
                            ret = NVTKitModel.netSetSSID(param.wifiName);
                        }
                        break;
                    case SetWifiPassword:
                        if (!param.wifiPassword.isEmpty()) {
                            ret = NVTKitModel.netSetPassword(param.wifiPassword);
                        }
                        break;
                    case NetReconnect:
                        NVTKitModel.netReConnect();
                        break;
                    case NetRemoveLast:
                        ret = NVTKitModel.netRemoveLast();
                        break;
                    case QuerySession:
                        result.isSessionEnable = NVTKitModel.devAPPSessionFuncEnabled();
                        break;
                    case StartSession:
                        ret = NVTKitModel.devAPPSessionOpen();
                        break;
                    case CloseSession:
                        ret = NVTKitModel.devAPPSessionClose();
                        break;
                    case SetDevAutoGPSIntervalLevel:
                        ret = NVTKitModel.setDevAutoGPSIntervalLevel(Integer.parseInt(param.strArg));
                        break;
                    case SetPreviewColor:
                        // Each of these four preview commands writes strArg to one fixed
                        // PrivateMsg menu item id, with no check for empty input.
                        ret = PrivateMsg.setMenuItem("3042", param.strArg);
                        break;
                    case SetPreviewZoom:
                        ret = PrivateMsg.setMenuItem("3043", param.strArg);
                        break;
                    case SetQuasiStyle:
                        ret = PrivateMsg.setMenuItem("3044", param.strArg);
                        break;
                    case SetQuasiColor:
                        ret = PrivateMsg.setMenuItem("3045", param.strArg);
                        break;
                    case SetPhotoSize:
                        if (!param.strArg.isEmpty()) {
                            ret = NVTKitModel.setPhotoSize(param.strArg);
                        }
                        break;
                    case SetMovieEV:
                        if (!param.strArg.isEmpty()) {
                            ret = NVTKitModel.setMovieEV(param.strArg);
                        }
                        break;
                    case QueryMaxPhotoNum:
                        ret = NVTKitModel.qryMaxPhotoNum();
                        break;
                    case ChangeMode:
                        ret = NVTKitModel.changeMode(Integer.parseInt(param.strArg));
                        break;
                    case RecordStart:
                        ret = NVTKitModel.recordStart();
                        break;
                    case RecordStop:
                        ret = NVTKitModel.recordStop();
                        break;
                    case TakePictureOnRecord:
                        result.takePictureOnRecordStream = NVTKitModel.takePicOnrecord();
                        break;
                    case TakePhoto:
                        // Calls changeMode(0) before takePhoto and discards its reply; the photo
                        // data comes back in takePhotoMap, not in the result string.
                        NVTKitModel.changeMode(0);
                        result.takePhotoMap = NVTKitModel.takePhoto();
                        Log.i(TAG, "result.takePhotoMap:" + result.takePhotoMap);
                        break;
                    case SetMovieRecordSize:
                        if (!param.strArg.isEmpty()) {
                            ret = NVTKitModel.setMovieRecordSize(param.strArg);
                        }
                        break;
                    case SetMovieDTOSD:
                        // "ON".equals is safe on null, and anything other than exactly "ON" turns
                        // the option off; the same rule holds for the other ON/OFF commands below.
                        ret = NVTKitModel.setMovieDTOSD("ON".equals(param.strArg));
                        break;
                    case SetMovieWDR:
                        ret = NVTKitModel.setMovieWDR("ON".equals(param.strArg));
                        break;
                    case SetMovieAudio:
                        ret = NVTKitModel.setMovieAudio("ON".equals(param.strArg));
                        break;
                    case SetMovieCyclicRec:
                        // Unlike most setters, this passes strArg to the device without an
                        // emptiness check.
                        ret = NVTKitModel.setMovieCyclicRec(param.strArg);
                        break;
                    case SetMovieBRCLevel:
                        ret = NVTKitModel.setMovieBRCLevel(Integer.parseInt(param.strArg));
                        break;
                    case SetMovieBRCEnableFWAdjust:
                        ret = NVTKitModel.setMovieBRCEnableFWAdjust("ON".equals(param.strArg));
                        break;
                    case QueryMaxRecSec:
                        ret = NVTKitModel.qryMaxRecSec();
                        break;
                    case QueryRecTime:
                        ret = NVTKitModel.qryRecTime();
                        break;
                    case QueryDeviceRecSizeList:
                        result.deviceRecSizeList = NVTKitModel.qryDeviceRecSizeList();
                        break;

                    case SetMovieMotionDet:
                        ret = NVTKitModel.setMovieMotionDet("ON".equals(param.strArg));
                        break;
                    case SetMovieGSensorSens:
                        if (!param.strArg.isEmpty()) {
                            ret = NVTKitModel.setMovieGSensorSens(param.strArg);
                        }
                        break;
                    case SetMovieRecOnConnect:
                        ret = NVTKitModel.setMovieRecOnConnect("ON".equals(param.strArg));
                        break;

                    case GetFileList:
                        result.fileList = NVTKitModel.getFileList();
                        break;
                    case GetThumbnailImageFromURL:
                        if (!param.strArg.isEmpty()) {
                            result.thumbnailImageFromURL = NVTKitModel.getThumbnailImageFromURL(param.strArg);
                        }
                        break;
                    case GetScreenImageFromURL:
                        if (!param.screenImageUrl.isEmpty()) {
                            result.screenImageFromURL = NVTKitModel.getScreenImageFromURL(param.screenImageUrl);
                        }
                        break;
                    case DelFileFromUrl:
                        if (!param.strArg.isEmpty()) {
                            try {
                                // Has its own try so a failure reports "failure" instead of the
                                // empty string the outer catch would leave.
                                ret = NVTKitModel.delFileFromUrl(param.strArg);
                                Log.i(TAG, "DelFileFromUrl ret:" + ret);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ret = "failure";
                            }
                        }
                        break;
                    case DelAllDeviceFile:
                        // Before the device files are deleted, the local media path is registered
                        // with deleteOnExit, which only acts when the VM exits, and is created if
                        // missing. The device call runs whatever happened locally.
                        File media = new File(Info.MediaPath);

                        try {
                            media.deleteOnExit();
                            if (!media.exists()) {
                                media.mkdirs();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ret = NVTKitModel.delAllDeviceFile();
                        break;
                    case GetGpsFile:
                        // The remote URL is read from gpsRemoteUrl, not strArg.
                        if (!param.gpsRemoteUrl.isEmpty()) {
                            result.gpsFile = NVTKitModel.GetGpsFile(param.gpsRemoteUrl);
                        }
                        break;
                    case SaveGPSFile:
                        // Needs both the parsed GPS file object and a target path. The save call
                        // returns nothing, so the result string stays empty.
                        if (param.saveGpsFile != null && !param.saveGpsFilePath.isEmpty()) {
                            NVTKitModel.saveGPSFile(param.saveGpsFile, param.saveGpsFilePath);
                        }
                        break;
                    case LoadGPSFile:
                        if (!param.gpsFilePath.isEmpty()) {
                            // Both GetGpsFile and LoadGPSFile report through result.gpsFile, and
                            // the receiver tells them apart by cmd.
                            result.gpsFile = NVTKitModel.loadGPSFile(param.gpsFilePath);
                        }
                        break;
                    case DownloadMedia:
                        if (!param.strArg.isEmpty() && !param.strArg2.isEmpty()) {
                            // strArg is the source URL, strArg2 the local path and strArg3 a name
                            // that is passed only to the progress callbacks. The download runs on
                            // this worker thread and returns "success" or "failure".
                            ret = activity.downloadFile(param.strArg, param.strArg2, param.strArg3);
                        }
                        break;
                    case QueryDevRotation:
                        ret = PrivateMsg.queryDevRotation();
                        break;
                    case QueryReticleAdj:
                        ret = PrivateMsg.queryReticleAdj();
                        break;
                    case SetReticleAdj:
                        ret = PrivateMsg.setReticleAdj(param.strArg);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Assigned after the switch so every path, including the one that threw, hands back
            // the last value of ret.
            result.result = ret;
            return result;
        }

        @Override
        protected void onPostExecute(DeviceResult result) {
            // doInBackground returns null when the activity was collected, so there is nothing to
            // deliver.
            if (result == null) {
                return;
            }
            // Logged before the activity check, so a result for a collected activity still shows
            // in the log.
            if (result.cmd != DeviceCmd.QueryDevRotation) {
                Log.i(TAG, "====onPostExecute====" + result.cmd + " ret: " + result.result);
            }
            BaseActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            // Delivered on the main thread.
            activity.onDeviceResultChange(result);
            // Cleared after the callback returns, so a receiver that keeps the DeviceResult must
            // read result inside onDeviceResultChange.
            result.result = "";
        }
    }

    /**
     * Empty by default; subclasses override it and switch on result.cmd to find which field was
     * filled.
     */
    protected void onDeviceResultChange(DeviceResult result) {
    }

    /**
     * Splits seconds into hours, minutes and seconds without capping hours: 3725 gives "01:02:05"
     * and 360000 gives "100:00:00".
     */
    protected String timeToString(int second) {
        int h = second / 3600;
        int rest = second - h * 3600;
        int m = rest / 60;
        int s = rest - m * 60;
        return String.format(
                Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
    }

    /**
     * Chooses the unit by thresholds of 1024: 1536 gives "1.50KB" and 5242880 gives "5.00MB". The
     * int constants stay below Integer.MAX_VALUE, and the decimal separator follows the default
     * locale.
     */
    protected String sizeFormat(long size) {
        if (size < 1024 * 1024) { // < 1M
            return String.format(Locale.getDefault(), "%.2fKB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) { // < 1G
            return String.format(Locale.getDefault(), "%.2fMB", size / 1024.0 / 1024.0);
        } else {
            return String.format(Locale.getDefault(),
                    "%.2fGB", size / 1024.0 / 1024.0 / 1024.0);
        }
    }

    /**
     * An inner class so run can call the activity's onDownloadFileProgress. Each instance freezes
     * the values at posting time, so later loop changes don't alter a queued update.
     */
    private class UpdateDownloadFileProgressRunnable implements Runnable {

        private String path;
        private String name;
        private float progress;

        UpdateDownloadFileProgressRunnable(
                String path, String name, float progress) {
            this.path = path;
            this.name = name;
            this.progress = progress;
        }

        @Override
        public void run() {
            onDownloadFileProgress(path, name, progress);
        }
    }

    /**
     * Appends to any existing local file and asks the server only for the bytes after its current
     * length, so a repeated call resumes an interrupted transfer. The result is the text that
     * becomes DeviceResult.result.
     */
    private String downloadFile(String strUrl, String path, String name) {

        int count;
        OutputStream output = null;
        InputStream input = null;
        try {
            URL url = new URL(strUrl);
            URLConnection connection = url.openConnection();
            File file = new File(path);
            // An existing file is kept, not truncated, because its length is used as the resume
            // offset.
            if (!file.exists() && !file.createNewFile()) {
                Log.i(TAG, "create file fail! " + path);
                return "failure";
            }

            // Opened in append mode so the received range goes after the bytes already saved.
            output = new FileOutputStream(path, true);

            // resume from the bytes already saved locally
            connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
            connection.connect();
            // The reply carries only the rest of the file, so the whole file is the bytes already
            // saved plus the reply's length.
            long lengthOfFile = file.length() + connection.getContentLength();

            input = new BufferedInputStream(connection.getInputStream()); // input stream to read file

            byte data[] = new byte[1024];

            // Starts at the saved length so the progress describes the whole file, not just this
            // transfer.
            long total = file.length();
            float lastProgress = 0;
            float progress = 0;

            while ((count = input.read(data)) != -1) {
                total += count;

                output.write(data, 0, count); // writing data to file

                // For example, total 750 of 1000 gives 75.0.
                progress = total * 100f / lengthOfFile;
                // Posts only when progress has grown by at least two percentage points since the
                // last post: with lastProgress 10.0, a value of 11.5 is skipped and 12.1 is posted
                // and becomes the new base.
                if (progress >= 2 + lastProgress) {
                    handler.post(new UpdateDownloadFileProgressRunnable(path, name, progress));
                    lastProgress = progress;
                }

                Log.i(TAG, "total:" + total + " lengthOfFile:" + lengthOfFile + " progress:" + progress);
            }

            output.flush();

            output.close(); // closing streams
            input.close();

            // A final post after the loop reports the last computed progress even if it rose less
            // than two points since the previous post; if no bytes arrived, this reports 0.
            handler.post(new UpdateDownloadFileProgressRunnable(path, name, progress));

            return "success";

        } catch (Exception e) {
            // On any error the partial bytes stay in the local file, so a later call resumes from
            // them.
            Log.e(TAG, "downloadFile Error: ", e);
            return "failure";
        } finally {
            // Closes the streams when a failure skipped the closes above; closing twice is harmless.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the main thread through handler; the default only logs.
     */
    protected void onDownloadFileProgress(String path, String name, float progress) {
        Log.i(TAG, "onDownloadFileProgress name:" + name + "    " + progress + "%");
    }

    /**
     * 获取Assert里面的文件内容
     *
     * @param fileName
     * @return
     */
    public String getFromAssets(String fileName) {
        // Sizes the buffer from available() and fills it with one read, then decodes the bytes as
        // UTF-8. Returns "" if the asset can't be opened or read.
        String result = "";
        // try-with-resources closes the asset stream on both the success path and the error path.
        try (InputStream in = getResources().getAssets().open(fileName)) {
//        获取文件的字节数
            int length = in.available();
//        创建byte数组
            byte[] buffer = new byte[length];
//        将文件中的数据读到byte数组中
            in.read(buffer);
            result = EncodingUtils.getString(buffer, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when the asset can't be opened or when BitmapFactory can't decode its bytes.
     */
    protected Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap image = null;
        AssetManager am = getResources().getAssets();
        InputStream is = null;
        try {
            is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally so a decoding failure does not leave the asset open.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return image;
    }
}
