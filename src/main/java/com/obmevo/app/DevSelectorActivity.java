/*
 * Entry screen that sends the phone's current date and time to the device, fixes the device choice
 * to index 1 with the switch arrows hidden, and connects when the device name is tapped.
 * Connecting means sending a battery-status query, and its answer comes back through
 * onDeviceResultChange. There, a non-negative number opens PreviewActivity and finishes this
 * screen, while null, "null" or a negative number shows a connection error. The isGotoPreview flag
 * keeps the preview from starting twice and is cleared in onResume.
 */
package com.obmevo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.obmevo.BaseActivity;
import com.obmevo.info.Info;
import com.obmevo.preview.PreviewActivity;
import com.obmevo.util.Log;

import java.util.Calendar;

/**
 * @ClassName DevSelectorActivity
 * @Description 设备选择
 */
public class DevSelectorActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "WCD_APP_SelectorAct";
    private ImageView bg = null;
    private int curIndex = 0;
    private long preConnectTime = 0;           //上次连接时间(by Ms)
    private boolean isGotoPreview = false;


    /**
     * Backgrounds by device index; selectDevice treats index 0 as lacking elevation support and
     * indices 1 and 2 as having it.
     */
    private final int[] devList = {R.drawable.pq1w_bg,
            R.drawable.nvg10_bg,R.drawable.nvr10_bg};

    /**
     * @MethodName onCreate
     * @Description 加载界面
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_selector);

        bg = findViewById(R.id.dev_sel_bg);
        //绑定名字（设备连接）
        findViewById(R.id.dev_name_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the last accepted tap at 5000 ms, a tap at 5600 ms gives 600 < 1000 and is
                // ignored, while a tap at 6000 ms is accepted and becomes the new reference.
                if(System.currentTimeMillis() - preConnectTime < 1000){
                    return ;
                }
                preConnectTime = System.currentTimeMillis();
                Toast.makeText(DevSelectorActivity.this,R.string.connect_tip,Toast.LENGTH_LONG).show();
                exec(DeviceCmd.QueryBatteryStatus);
            }
        });
        //绑定Log 按钮
        findViewById(R.id.log_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDebugActivity();
            }
        });
        //切换设备按钮
        findViewById(R.id.left_button).setOnClickListener(this);
        findViewById(R.id.right_button).setOnClickListener(this);
        //获取时间
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so July (6) is sent as 7.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);

        // Fields go out as plain decimal strings with no zero padding, for example 7 rather than
        // 07; HOUR_OF_DAY gives a 24-hour value.
        exec(DeviceCmd.SetDeviceDate , ""+year,""+month,""+day);
        exec(DeviceCmd.SetDeviceTime , ""+hour,""+minute,""+sec);

        // Selects the second entry, which enables elevation support; with both arrows hidden, this
        // choice cannot be changed from the screen.
        selectDevice(1);
        findViewById(R.id.left_button).setVisibility(View.GONE);
        findViewById(R.id.right_button).setVisibility(View.GONE);
    }

    /**
     * @MethodName onWifiEventChange
     * @Description WI-FI 状态信息回调
     * @param message
     */
    @Override
    protected void onWifiEventChange(String message) {
        super.onWifiEventChange(message);
    }

    /**
     * @MethodName onDeviceResultChange
     * @Description 设备指令执行结果回调
     * @param result
     */
    @Override
    protected void onDeviceResultChange(DeviceResult result) {
        super.onDeviceResultChange(result);
        Log.i(TAG,"cmd: " +result.cmd + "  "+ result.result);
        if(result.cmd == DeviceCmd.QueryBatteryStatus){
            //电池电量指令(连接设备)
            try{
                // A null reply, the text "null" or a negative level counts as a failed connection;
                // a non-numeric reply makes parseInt throw, which is caught below, so neither the
                // error nor the preview is shown.
                if(result.result == null || "null".equals(result.result) || Integer.parseInt(result.result) < 0){
                    showConnectError();
                }else{
                    gotoPreviewActivity();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        isGotoPreview = false;
    }

    private void gotoPreviewActivity (){
        // Several battery replies can arrive, for example from taps more than a second apart, and
        // each would otherwise start another PreviewActivity.
        if(isGotoPreview){
            return ;
        }
        isGotoPreview = true;
        Intent intent = new Intent();
        intent.setClass(this,PreviewActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * @MethodName onClick
     * @Description 设备切换按钮
     * @param v
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.left_button){
            selectDevice(curIndex -1);
        }else if(v.getId() == R.id.right_button){
            selectDevice(curIndex +1);
        }
    }

    /**
     * @MethodName selectDevice
     * @Description 设备选择
     * @param index
     */
    private void selectDevice(int index){
        // Out-of-range indices are ignored, so curIndex stays within 0 to 2 and the arrows do
        // nothing at either end.
        if(index < 0){return ;}
        if(index >= devList.length){
            return ;
        }
        curIndex = index;
        //根据index 设置对应的配置
        if(index == 0){
            Info.isSupportElevation = false;
        }else{
            Info.isSupportElevation =true;
        }
        //更换背景
        bg.setImageResource(devList[curIndex]);
    }

    //启动调试界面
    private void startDebugActivity(){
        Intent intent = new Intent();
        intent.setClass(this, DebugActivity.class);
        startActivity(intent);
    }

}
