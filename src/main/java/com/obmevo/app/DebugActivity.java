/*
 * Shows the media and log storage paths and lets the user turn logcat capture in Debug on and off
 * with a checkbox. Debug keeps its state in static fields, so a capture started earlier shows up
 * when this screen is reopened: the box starts checked and the current log file path is displayed.
 * Checking the box starts a capture and reports success or failure; unchecking it stops the
 * capture.
 */
package com.obmevo.app;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obmevo.info.Info;

/**
 * @ClassName DebugActivity
 * @Description 调试界面
 */
public class DebugActivity extends AppCompatActivity {
    /**
     * Kept as a field so the checkbox listener can show the new log file path; it is not cleared
     * when capture stops.
     */
    private TextView debugFileText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        //显示编译时间
        TextView timeText = findViewById(R.id.build_time_text);
        // A fixed string, not read from the build at run time.
        timeText.setText("2021-07-15 23:10:59");



        //绑定回退按钮
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //刷新按钮
        findViewById(R.id.flush_button).setVisibility(View.GONE);

        //设置标题
        ((TextView)findViewById(R.id.title_view)).setText(R.string.debug_mode);
        ((TextView)findViewById(R.id.debug_media_path_text)).setText(Info.MediaPath);    //媒体库路径（缩略图、照片、录像路径）
        ((TextView)findViewById(R.id.debug_log_path_text)).setText(Info.LogPath);        //Log存储路径（调试单片机数据、调试APP数据）
        //调试按钮
        CheckBox checkBox = findViewById(R.id.start_debug_mode);
        debugFileText = findViewById(R.id.debug_file_path_text);
        //当前调试状态
        if(Debug.isDebug()){
            // Checked before the listener is attached below, so restoring the state does not call
            // startDebug again.
            checkBox.setChecked(true);
            debugFileText.setText(Debug.debugFilePath);
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    //开启调试
                    Debug.startDebug();
                    // startDebug catches its own exceptions, so success is judged by checking
                    // isDebug afterwards.
                    if(Debug.isDebug()){
                        debugFileText.setText(Debug.debugFilePath);
                        Toast.makeText(DebugActivity.this,R.string.debug_tip_success,Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(DebugActivity.this,R.string.debug_tip_failure,Toast.LENGTH_SHORT).show();
                    }
                }else{
                    //结束调试
                    Debug.stopDebug();
                    // The close tip is shown even when no capture was running, because stopDebug
                    // simply returns in that case.
                    Toast.makeText(DebugActivity.this,R.string.debug_close_tip,Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
