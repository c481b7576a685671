/*
 * Shows a grid of six device properties (firmware version, SDK version, Wi-Fi name and password,
 * mode, battery state) and refreshes them by sending queries to the device. Each row lives in
 * infoItemHashMap under its DeviceInfoItem index. It starts as the none text and is replaced when
 * onDeviceResultChange receives the matching answer. Every answer schedules a delayed adapter
 * refresh, so the grid redraws once after a burst of results. The flush button repeats the
 * queries, and both the back button and the system back key leave for PreviewActivity.
 */
package com.obmevo.info;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.tortetec.util.ProfileItem;
import com.obmevo.BaseActivity;
import com.obmevo.app.R;
import com.obmevo.preview.PreviewActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceInfoActivity extends BaseActivity {
    private static final String TAG = "WCD_APP_DeviceInfoAct";
    private TextView deviceTitleView = null;
    private GridView gridView = null;

    /**
     * Display labels indexed by the DeviceInfoItem constants and loaded in onCreate; the resource
     * array needs at least six entries, or each label lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private String [] devInfoNameArray = null;
    /**
     * Rows keyed by DeviceInfoItem index; the adapter uses the grid position as the key, so keys
     * must stay contiguous from 0 for every position up to the size to find an item.
     */
    private HashMap<Integer, DeviceInfoItem> infoItemHashMap = new HashMap<>();

    private BaseAdapter baseAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return infoItemHashMap.size();
        }

        @Override
        public DeviceInfoItem getItem(int position) {
            return infoItemHashMap.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the grid supplies one and otherwise inflates the row
            // layout; both text views are refilled on every call, so a recycled row never keeps
            // the text of another property.
            ViewGroup view = (ViewGroup) convertView;
            if (view == null) {
                view = (ViewGroup) View.inflate(DeviceInfoActivity.this, R.layout.device_info_item, null);
            }
            DeviceInfoItem item = getItem(position);
            TextView nameView = view.findViewById(R.id.dev_name_view);
            TextView valueView = view.findViewById(R.id.dev_value_view);

            nameView.setText(item.getName() + ":");
            valueView.setText(item.getValue());

            return view;
        }
    };

    /**
     * Filled from the QueryDeviceStatus and QueryMenuItemList answers and kept across refreshes
     * until the next answer of the same kind replaces them.
     */
    public Map deviceStatus = null;
    public ProfileItem profileItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_info);

        // Hides the status bar while this screen is shown.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        deviceTitleView = findViewById(R.id.title_view);
        // The title comes from the static Info.DeviceName, so that value must be set before this
        // screen opens for a name to appear.
        deviceTitleView.setText(Info.DeviceName);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoBack();
            }
        });

        findViewById(R.id.flush_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateView();
            }
        });

        gridView = findViewById(R.id.info_grid_view);
        gridView.setAdapter(baseAdapter);

        // Seeding all six rows with the none text gives the grid its full set of entries at once;
        // later answers replace each row by the same key, so the count never changes.
        devInfoNameArray = getResources().getStringArray(R.array.dev_info_name_array_nvg10);
        infoItemHashMap.put(DeviceInfoItem.DEV_INFO_DEVICE_VERSION, new DeviceInfoItem(devInfoNameArray[DeviceInfoItem.DEV_INFO_DEVICE_VERSION], getString(R.string.none)));
        infoItemHashMap.put(DeviceInfoItem.DEV_INFO_SDK_VERSION, new DeviceInfoItem(devInfoNameArray[DeviceInfoItem.DEV_INFO_SDK_VERSION], getString(R.string.none)));
        infoItemHashMap.put(DeviceInfoItem.DEV_INFO_WIFI_NAME, new DeviceInfoItem(devInfoNameArray[DeviceInfoItem.DEV_INFO_WIFI_NAME], getString(R.string.none)));
        infoItemHashMap.put(DeviceInfoItem.DEV_INFO_WIFI_PASSWORD, new DeviceInfoItem(devInfoNameArray[DeviceInfoItem.DEV_INFO_WIFI_PASSWORD], getString(R.string.none)));
        infoItemHashMap.put(DeviceInfoItem.DEV_INFO_DEVICE_MODE, new DeviceInfoItem(devInfoNameArray[DeviceInfoItem.DEV_INFO_DEVICE_MODE], getString(R.string.none)));
        infoItemHashMap.put(DeviceInfoItem.DEV_INFO_BATTERY_STATUS, new DeviceInfoItem(devInfoNameArray[DeviceInfoItem.DEV_INFO_BATTERY_STATUS], getString(R.string.none)));

        updateView();
    }

    /**
     * 向设备查询全部信息
     */
    public void updateView() {
        // Only sends requests; the values arrive later through onDeviceResultChange, which matches
        // each answer by its cmd, so calling this again just refreshes every row.
        exec(DeviceCmd.QueryMenuItemList);

        exec(DeviceCmd.QueryDeviceStatus);

        exec(DeviceCmd.QueryFWVersion);

        exec(DeviceCmd.QuerySDKVersion);

        exec(DeviceCmd.QuerySSID);

        exec(DeviceCmd.QueryMode);

        exec(DeviceCmd.QueryBatteryStatus);
    }

    private void updateDeviceStatus(ProfileItem profileItem, Map deviceStatus) {
    }

    @Override
    protected void onDeviceResultChange(DeviceResult result) {
        super.onDeviceResultChange(result);

        // The menu list and the device status can arrive in either order, so each branch stores
        // its part and calls updateDeviceStatus only when the other part is already present.
        if (result.cmd == DeviceCmd.QueryMenuItemList) {
            profileItem = new ProfileItem();
            profileItem.fillProfile(result.menuItemList);
            if (deviceStatus != null && profileItem != null) {
                updateDeviceStatus(profileItem, deviceStatus);
            }
        } else if (result.cmd == DeviceCmd.QueryDeviceStatus) {
            deviceStatus = result.deviceStatus;
            if (deviceStatus != null && profileItem != null) {
                updateDeviceStatus(profileItem, deviceStatus);
            }
        } else if (result.cmd == DeviceCmd.QueryFWVersion) {
            infoItemHashMap.put(DeviceInfoItem.DEV_INFO_DEVICE_VERSION, new DeviceInfoItem(devInfoNameArray[DeviceInfoItem.DEV_INFO_DEVICE_VERSION], result.result));
        } else if (result.cmd == DeviceCmd.QuerySDKVersion) {
            infoItemHashMap.put(DeviceInfoItem.DEV_INFO_SDK_VERSION, new DeviceInfoItem(devInfoNameArray[DeviceInfoItem.DEV_INFO_SDK_VERSION], result.result));
        } else if (result.cmd == DeviceCmd.QuerySSID) {
            // Only keys present in the returned map update their rows; a missing ssid or
            // passphrase leaves the previous text of that row in place.
            if (result.ssidAndPassword != null) {
                String ssid = (String) result.ssidAndPassword.get("ssid");
                String passphrase = (String) result.ssidAndPassword.get("passphrase");
                if (ssid != null) {
                    infoItemHashMap.put(DeviceInfoItem.DEV_INFO_WIFI_NAME, new DeviceInfoItem(devInfoNameArray[DeviceInfoItem.DEV_INFO_WIFI_NAME], ssid));
                }
                if (passphrase != null) {
                    infoItemHashMap.put(DeviceInfoItem.DEV_INFO_WIFI_PASSWORD, new DeviceInfoItem(devInfoNameArray[DeviceInfoItem.DEV_INFO_WIFI_PASSWORD], passphrase));
                }
            }
        } else if (result.cmd == DeviceCmd.QueryMode) {
            // Info.getMode turns the numeric code into a label and returns the none text when the
            // code does not parse or is out of range.
            infoItemHashMap.put(DeviceInfoItem.DEV_INFO_DEVICE_MODE, new DeviceInfoItem(devInfoNameArray[DeviceInfoItem.DEV_INFO_DEVICE_MODE], Info.getMode(this, result.result)));
        }  else if (result.cmd == DeviceCmd.QueryBatteryStatus) {
            try {
                /*状态 0-4 对应电量区间 100~80 ... 20~0，状态 5 单独提示*/
                int status = Integer.parseInt(result.result);
                if (status == 5) {
                    infoItemHashMap.put(DeviceInfoItem.DEV_INFO_BATTERY_STATUS, new DeviceInfoItem(devInfoNameArray[DeviceInfoItem.DEV_INFO_BATTERY_STATUS], getString(R.string.battery_change)));
                } else if (status >= 0 && status <=4) {
                    // Example: status 1 gives val 80 and the text 60%-80%; status 4 gives val 20
                    // and " 0%-20%", because %2d pads single digits to two columns.
                    int val = 100 - status *20;
                    String text = String.format(Locale.getDefault(), "%2d%s-%2d%s", val - 20, "%", val, "%");
                    infoItemHashMap.put(DeviceInfoItem.DEV_INFO_BATTERY_STATUS, new DeviceInfoItem(devInfoNameArray[DeviceInfoItem.DEV_INFO_BATTERY_STATUS], text));
                } else {
                    infoItemHashMap.put(DeviceInfoItem.DEV_INFO_BATTERY_STATUS, new DeviceInfoItem(devInfoNameArray[DeviceInfoItem.DEV_INFO_BATTERY_STATUS], getString(R.string.none)));
                }

            } catch (Exception e) {
                // A non-numeric result only prints the stack trace and leaves the previous battery
                // row unchanged; the grid refresh below still runs.
                e.printStackTrace();
            }
        }

        // Runs for every result, including commands that change no row, which only reschedules the
        // refresh.
        updateGridView();
    }

    /**
     * Created while the activity is constructed on the main thread, so the posted runnable calls
     * notifyDataSetChanged on that thread's looper.
     */
    private Handler updateGridViewHandler = new Handler();
    private Runnable updateGridViewRunnable = new Runnable() {
        @Override
        public void run() {
            baseAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Removing the pending runnable before posting means answers arriving less than 500 ms apart
     * trigger a single notifyDataSetChanged, 500 ms after the last one.
     */
    private void updateGridView() {
        updateGridViewHandler.removeCallbacks(updateGridViewRunnable);
        updateGridViewHandler.postDelayed(updateGridViewRunnable, 500);
    }

    @Override
    public void onBackPressed() {
        gotoBack();
    }

    /**
     * Explicitly starts PreviewActivity and finishes this one, so going back always lands on the
     * preview screen rather than on whichever screen opened this one.
     */
    private void gotoBack() {
        Intent intent = new Intent();
        intent.setClass(DeviceInfoActivity.this, PreviewActivity.class);
        startActivity(intent);
        finish();
    }
}
