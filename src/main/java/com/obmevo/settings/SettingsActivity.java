/*
 * Settings screen that fills its option spinners from two device queries issued on every resume:
 * the device status and the menu item list. Results arrive through onDeviceResultChange in either
 * order. Whichever of the two lands second builds all spinners through updateOptionsView, once the
 * status map is non-null and the profile's capture-size list is non-empty. Each spinner's
 * selection is mapped through an index list to the value sent with its set command, and any other
 * command that answers "success" shows a toast. Format and factory reset go through a confirmation
 * dialog, and leaving always starts the preview screen.
 */
package com.obmevo.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import com.tortetec.util.ProfileItem;
import com.obmevo.BaseActivity;
import com.obmevo.app.R;
import com.obmevo.preview.PreviewActivity;
import com.obmevo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SettingsActivity extends BaseActivity {

    private static final String TAG = "WCD_APP_Settings";

    /**
     * Status values keyed by string; updateOptionsView reads each spinner's starting position from
     * it.
     */
    private Map deviceStatusMap = null;
    /**
     * Filled once from the first menu list, and a non-empty capture-size list in it is the
     * readiness test.
     */
    private ProfileItem profileItem = new ProfileItem();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化UI
        setContentView(R.layout.activity_settings);

        TextView titleView = findViewById(R.id.title_view);
        titleView.setText(R.string.settings);

        findViewById(R.id.flush_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoBack();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 查询设备状态
        exec(DeviceCmd.QueryDeviceStatus);
        exec(DeviceCmd.QueryMenuItemList);
    }

    @Override
    protected void onDeviceResultChange(DeviceResult deviceResult) {
        super.onDeviceResultChange(deviceResult);

        if (deviceResult.cmd == DeviceCmd.QueryDeviceStatus) {
            updateDeviceStatus(deviceResult);
        } else if (deviceResult.cmd == DeviceCmd.QueryMenuItemList) {
            updateMenuItemList(deviceResult);
        } else {
            // Answers to any other command, such as a set, format or reset, only show a toast on
            // success; failures pass silently.
            if ("success".equals(deviceResult.result)) {
                Toast.makeText(this, R.string.set_success, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void updateDeviceStatus(DeviceResult deviceResult) {
        // Stored before the null check, so a null status clears the previous map and blocks
        // refreshing until a non-null one arrives.
        deviceStatusMap = deviceResult.deviceStatus;
        if (deviceStatusMap == null) {
            return;
        }

        // Logging only. A non-String key or value throws ClassCastException, which stops the
        // logging but not the refresh below.
        Iterator it = deviceStatusMap.entrySet().iterator();
        try {
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                String strValue = (String) entry.getValue();
                Log.i(TAG, "updateDeviceStatus key: " + key + " value: " + strValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //如果profileItem也有数据了，刷新
        if (deviceStatusMap != null
                && !profileItem.list_capture_size.isEmpty()) {
            updateOptionsView();
        }
    }

    private void updateMenuItemList(DeviceResult deviceResult) {
        // Once the profile is filled, later menu lists are skipped entirely, logging included.
        if (profileItem.list_capture_size.isEmpty()) {
            try {
                TreeMap treeMap;
                Set<String> keySet;
                for (String key : (Set<String>) deviceResult.menuItemList.keySet()) {
                    treeMap = (TreeMap) deviceResult.menuItemList.get(key);
                    keySet = treeMap.keySet();
                    for (String menuListKeys : keySet) {
                        String menuListValue = (String) treeMap.get(menuListKeys);
                        Log.i(TAG, "updateMenuItemList key: " + key + " menuListKeys: " + menuListKeys + " menuListValue: " + menuListValue);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            profileItem.fillProfile(deviceResult.menuItemList);
        }

        //如果devStatus也有数据了，刷新
        if (deviceStatusMap != null
                && !profileItem.list_capture_size.isEmpty()) {
            updateOptionsView();
        }
    }

    /**
     * Runs again each time both results are present, rebuilding adapters and listeners, so the
     * spinners reflect the latest status.
     */
    private void updateOptionsView() {
        Log.i(TAG, "updateOptionsView...");


        // 休息时间
        setOptionsItem(R.id.auto_close_time_spinner,
                "3007", DeviceCmd.SetPowerOffTime,
                profileItem.list_auto_power_off,
                profileItem.list_auto_power_off_index);


        // 语言
        setOptionsItem(R.id.language_spinner,
                "3008", DeviceCmd.SetDeviceLanguage,
                profileItem.list_language,
                profileItem.list_language_index);

        // 频率
        setOptionsItem(R.id.tv_format_out_spinner,
                "3009", DeviceCmd.SetTVFormat,
                profileItem.list_tv_format,
                profileItem.list_tv_format_index);

        // 画中画类型
        ArrayList<String> menuList = new ArrayList<>();
        menuList.add(getResources().getString(R.string.pip_style_front));
        menuList.add(getResources().getString(R.string.pip_style_behind));
        menuList.add(getResources().getString(R.string.pip_style_both));
        menuList.add(getResources().getString(R.string.pip_style_both2));

        ArrayList<String> menuIndexList = new ArrayList<>();
        menuIndexList.add("0");
        menuIndexList.add("1");
        menuIndexList.add("2");
        menuIndexList.add("3");

        // A null status key leaves the picture-in-picture spinner at position 0, and its positions
        // 0 to 3 are sent as the strings 0 to 3.
        setOptionsItem(R.id.pip_style_spinner,null,
                DeviceCmd.SetPipStyle,menuList,menuIndexList);


        // 格式化
        ArrayAdapter formatAdapter = new ArrayAdapter<>(this, R.layout.options_item_text_view,
                getResources().getStringArray(R.array.format_type_array));
        AppCompatSpinner sdcardSpinner = findViewById(R.id.format_spinner);
        sdcardSpinner.setAdapter(formatAdapter);
        findViewById(R.id.format_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button button = (Button) view;
                String str = button.getText().toString();

                // The spinner position is read when the button is clicked and is sent as a string
                // once the dialog is confirmed. The prompt joins the button label and the chosen
                // type name.
                int pos = ((Spinner) findViewById(R.id.format_spinner)).getSelectedItemPosition();
                String[] types = getResources().getStringArray(R.array.format_type_array);
                String posString = types[pos];

                showReplyDialog(str + posString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 格式化
                        exec(DeviceCmd.DevFormatStorage, "" + pos);
                    }
                });
            }
        });

        // 恢复出厂设置
        findViewById(R.id.reset_factory_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button button = (Button) view;
                String str = button.getText().toString();
                showReplyDialog(str, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Sent only after confirmation, with no argument.
                        exec(DeviceCmd.DevSysReset);
                    }
                });
            }
        });
    }

    /**
     * Builds one spinner. The adapter shows menuList, the status entry under devStatusKey gives
     * the starting position, and menuListIndex maps a chosen position to the value sent with
     * itemCmd. The status value is parsed directly as a position and is not looked up in
     * menuListIndex. Any exception, such as a non-numeric status value, is printed and leaves the
     * spinner without a selection listener.
     */
    private void setOptionsItem(int viewId, String devStatusKey,
                                final DeviceCmd itemCmd, ArrayList<String> menuList,
                                ArrayList<String> menuListIndex) {
        try {
            ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.options_item_text_view,
                    menuList);
            AppCompatSpinner spinner = findViewById(viewId);
            spinner.setAdapter(adapter);

            if (devStatusKey != null) {
                String indexString = (String) deviceStatusMap.get(devStatusKey);

                if (indexString != null) {
                    Log.i(TAG, "setOptionsItem cmd:" + itemCmd
                            + " " + devStatusKey
                            + "  menuList.size:" + menuList.size()
                            + "  indexList.size:" + menuListIndex.size()
                            + " indexStr:" + indexString);

                    spinner.setSelection(Integer.parseInt(indexString));
                }
            }

            // The listener starts from the position just selected, so the selection callback the
            // spinner reports for that position sends nothing.
            spinner.setOnItemSelectedListener(
                    new OptionItemSelectedAdapter(menuListIndex, itemCmd,
                            spinner.getSelectedItemPosition()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a set command only when the user picks a position other than the last one applied.
     */
    private class OptionItemSelectedAdapter implements AdapterView.OnItemSelectedListener {

        private BaseActivity.DeviceCmd cmd;
        private ArrayList<String> indexList;
        private int curIndex = 0;

        OptionItemSelectedAdapter(ArrayList<String> indexList,
                                  BaseActivity.DeviceCmd cmd, int curIndex) {
            this.indexList = indexList;
            this.cmd = cmd;
            this.curIndex = curIndex;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            if (curIndex == position) {
                return;
            }
            Log.i(TAG, "onItemSelected " + position + "  indexList:" + indexList.size());
            try {
                // curIndex advances only when exec returns normally, so after a failed send the
                // same position can be retried. A position beyond indexList also throws and is
                // caught here.
                exec(cmd, indexList.get(position));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            curIndex = position;
        }
    }

    @Override
    public void onBackPressed() {
        gotoBack();
    }

    /**
     * Opens the preview screen explicitly and finishes, instead of relying on the back stack; the
     * back key is routed here too.
     */
    private void gotoBack() {
        Intent intent = new Intent();
        intent.setClass(this, PreviewActivity.class);
        startActivity(intent);
        finish();
    }
}
