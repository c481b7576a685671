/*
 * Replacement of the camera SDK's NVTKitGPS: the app only holds it in DeviceResult.gpsItem and
 * calls none of its members.
 */
package com.tortetec.gps;

public class NVTKitGPS {
}
