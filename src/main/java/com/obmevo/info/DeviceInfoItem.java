/*
 * Holds one label and value pair for the device info grid; the activity builds a new instance for
 * each update rather than changing an existing one.
 */
package com.obmevo.info;

public class DeviceInfoItem {
    /**
     * Each constant is both a map key and an index into the label array, so the values must stay 0
     * through 5 with no gaps.
     */
    public static final int DEV_INFO_DEVICE_VERSION = 0;
    public static final int DEV_INFO_SDK_VERSION = 1;
    public static final int DEV_INFO_WIFI_NAME = 2;
    public static final int DEV_INFO_WIFI_PASSWORD = 3;
    public static final int DEV_INFO_DEVICE_MODE = 4;
    public static final int DEV_INFO_BATTERY_STATUS = 5;

    /**
     * Not set by the constructor, so it stays 0 unless setDevInfoId is called.
     */
    private int devInfoId = 0;
    private String name;
    private String value;

    public DeviceInfoItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public void setDevInfoId(int devInfoId) {
        this.devInfoId = devInfoId;
    }

    /**
     * 获取设备信息ID，用于区分种类
     */
    public int getDevInfoId() {
        return this.devInfoId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
