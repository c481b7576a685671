/*
 * Replacement of the camera SDK's Util (the vendor SDK is not served by any registry): only the
 * member the app calls.
 */
package com.tortetec.util;

public class Util {
    /** The camera's own address on its Wi-Fi. */
    private static final String CAMERA_ADDRESS = "192.168.1.254";

    /**
     * The camera's address, host or host:port: the setting camera.address (a system property),
     * else the camera's own address.
     */
    public static String getDeciceIP() {
        return System.getProperty("camera.address", CAMERA_ADDRESS);
    }

    /** The host part of getDeciceIP. */
    public static String getDeviceHost() {
        String address = getDeciceIP();
        int colon = address.indexOf(':');
        return colon < 0 ? address : address.substring(0, colon);
    }

    /** A port from the setting name, else the camera's own port for it. */
    public static int getPort(String setting, int cameraPort) {
        return Integer.parseInt(System.getProperty(setting, "" + cameraPort));
    }
}
