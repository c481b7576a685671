/*
 * Replacement of the camera SDK's GPS value type y: the app only holds it in DeviceResult.gps and
 * calls none of its members.
 */
package com.tortetec.nvtkit;

public class y {
}
