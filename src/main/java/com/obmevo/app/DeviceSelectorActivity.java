/*
 * Lets the user page through device models defined in parallel resource arrays, showing an image,
 * name, description and a scrollable detail overlay for the model at the current index. Choosing a
 * model sets the shared Info.isSupportElevation flag and Info.DeviceName. The connect button sends
 * a battery status query through exec. When onDeviceResultChange gets a usable reply, it sends the
 * phone's date and time to the device and moves on to PreviewActivity; otherwise it shows a
 * connection error. Back closes the overlay first if it is open.
 */
package com.obmevo.app;

import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obmevo.BaseActivity;
import com.obmevo.info.Info;
import com.obmevo.preview.PreviewActivity;
import com.obmevo.util.Log;

import java.io.File;
import java.util.Calendar;

public class DeviceSelectorActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "WCD_APP_SelectorAct";

    private ImageView imageView = null;
    private TextView descView = null;
    private TextView titleView = null;
    private TextView nameView = null;
    private ViewGroup detailLayout = null;
    private TextView detailView = null;

    /**
     * Index into the device resource arrays of the model on screen. Only selectDevice changes it,
     * and only after its bounds checks pass.
     */
    private int curIndex = 0;
    private long preConnectTime = 0;    //上一次连接设备的时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_selector);

        imageView = findViewById(R.id.device_image_view);
        titleView = findViewById(R.id.desc_title_view);
        descView = findViewById(R.id.device_desc_text);
        nameView = findViewById(R.id.dev_name_view);

        findViewById(R.id.left_button).setOnClickListener(this);
        findViewById(R.id.right_button).setOnClickListener(this);

        detailLayout = findViewById(R.id.detail_layout);
        detailView = findViewById(R.id.detail_view);

        // The overlay consumes every touch by returning true, so views beneath it get none. Any
        // tap that lifts inside it closes it.
        detailLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    detailLayout.setVisibility(View.GONE);
                }
                return true;
            }
        });

        findViewById(R.id.view_detail_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailLayout.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.connect_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within one second of the last accepted tap are ignored. After an accepted
                // tap at 5000 ms, a tap at 5600 ms is dropped (600 < 1000) and one at 6200 ms goes
                // through. Only accepted taps reset the timer.
                if (System.currentTimeMillis() - preConnectTime < 1000){
                    return;
                }
                preConnectTime = System.currentTimeMillis();
                exec(DeviceCmd.QueryBatteryStatus);
            }
        });

        findViewById(R.id.log_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDebugActivity();
            }
        });
        // Shows the first model at start, which also sets the Info fields for it.
        selectDevice(0);
    }


    @Override
    protected void onWifiEventChange(String event) {
        super.onWifiEventChange(event);
    }

    @Override
    protected void onDeviceResultChange(DeviceResult result) {
        super.onDeviceResultChange(result);
        Log.i(TAG, "cmd: " + result.cmd + "  " + result.result);
        // Only the battery query reply leads anywhere; replies to other commands are just logged
        // above.
        if (result.cmd == DeviceCmd.QueryBatteryStatus){
            try{
                // A null result, the literal text "null" or a negative number counts as a failed
                // connection. Non-numeric text throws inside parseInt and lands in the catch
                // below, which shows the same error and does not navigate.
                if (result.result == null || "null".equals(result.result) || Integer.parseInt(result.result) < 0){
                    showConnectError();
                    return;
                }

                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, so March (2) is sent as 3.
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DATE);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                int second = cal.get(Calendar.SECOND);

                // Date and time go out as two commands of three string fields each, date first,
                // before this screen is left.
                exec(DeviceCmd.SetDeviceDate, year + "", month + "", day + "");
                exec(DeviceCmd.SetDeviceTime, hour + "", minute + "", second + "");

                gotoPreviewActivity();
            }catch (Exception e){
                e.printStackTrace();
                showConnectError();
            }
        }
    }

    private void gotoPreviewActivity(){
        Intent intent = new Intent();
        intent.setClass(this, PreviewActivity.class);
        startActivity(intent);
        // Finishing removes the selector from the back stack, so back from the preview does not
        // return here.
        finish();
    }

    @Override
    public void onClick(View view) {
        // Steps one model left or right. selectDevice ignores indexes outside the array, so paging
        // stops at both ends rather than wrapping.
        if (view.getId() == R.id.left_button) {
            selectDevice(curIndex - 1);
        } else if (view.getId() == R.id.right_button) {
            selectDevice(curIndex + 1);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open detail overlay instead of leaving the screen.
        if (detailLayout.getVisibility() == View.VISIBLE) {
            detailLayout.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    private void selectDevice(int index) {
        // Negative indexes, such as -1 from pressing left on model 0, change nothing.
        if (index < 0) {
            return;
        }

        TypedArray devImages = getResources().obtainTypedArray(R.array.dev_image_array);
        // The image array sets how many models there are. The name, description and detail arrays
        // are read at the same index, so each needs at least as many entries.
        if (index >= devImages.length()) {
            devImages.recycle();
            return;
        }

        curIndex = index;
        // Only the model at index 0 is marked as lacking elevation support; every other index sets
        // the flag to true.
        if (index == 0) {
            Info.isSupportElevation = false;
        } else {
            Info.isSupportElevation = true;
        }
        int imageId = devImages.getResourceId(index, 0);
        // Each TypedArray is recycled as soon as its resource id is read, and the image array is
        // also recycled on the early return above.
        devImages.recycle();

        //translate string
        TypedArray devDesc = getResources().obtainTypedArray(R.array.dev_desc_array);
        int devDescId = devDesc.getResourceId(index, 0);
        devDesc.recycle();

        TypedArray devName = getResources().obtainTypedArray(R.array.dev_name_array);
        int devNameId = devName.getResourceId(index, 0);
        devName.recycle();

        TypedArray devDetailDesc = getResources().obtainTypedArray(R.array.dev_detail_array);
        int devDetailDescId = devDetailDesc.getResourceId(index, 0);
        devDetailDesc.recycle();

        // Stores the resolved display name for other code that reads Info.
        Info.DeviceName = getString(devNameId);

        Log.i(TAG, "imageId:" + String.format("%#x", imageId) + "  desc:" + String.format("%#x", devDescId));

        imageView.setImageResource(imageId);
        titleView.setText(devNameId);
        nameView.setText(devNameId);
        // The description and detail strings are not shown directly. Their values are passed to
        // getFromAssets, and its result is what appears.
        descView.setText(getFromAssets(getString(devDescId)));
        detailView.setText(getFromAssets(getString(devDetailDescId)));
        // Lets long detail text scroll inside the TextView.
        detailView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    private void startDebugActivity() {
        Intent intent = new Intent();
        intent.setClass(this, DebugActivity.class);
        startActivity(intent);
    }

    private void openFolderApp(String folderPath) {
        File folder = new File(folderPath);
        if (!folder.exists()) {
            return;
        }
        Log.i(TAG, "openFolderApp: " + folderPath);
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //如果SDK版本>=24，即：Build.VERSION.SDK_INT >= 24
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    Uri documentUri = FileProvider.getUriForFile(getApplicationContext(), "com.obmevo.app.provider", folder);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(documentUri, "application/vnd.android.package-archive");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                intent.setDataAndType(Uri.fromFile(folder), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shareFile(String path){

        Log.i(TAG, "shareFile: " + path);
        File file =new File(path);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //如果SDK版本>=24，即：Build.VERSION.SDK_INT >= 24
                // From API 24 the file is shared as a FileProvider content URI with a read grant,
                // because plain file URIs can't be passed to other apps there.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.obmevo.app.provider", file));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            intent.setType("application/vnd.ms-excel");
            // setFlags replaces every flag set so far, so the read grant is added again on the
            // next line.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Lets the user pick the receiving app from a chooser.
            startActivity(Intent.createChooser(intent, "分享文件"));
        }else{

            Toast.makeText(this, "分享文件不存在", Toast.LENGTH_SHORT).show();
        }

    }
}
