/*
 * Replacement of the camera SDK's NVTKitGPSFile: the bytes of a GPS file, moved by
 * NVTKitModel.GetGpsFile, saveGPSFile and loadGPSFile.
 */
package com.tortetec.gps;

public class NVTKitGPSFile {
    public final byte[] data;

    public NVTKitGPSFile(byte[] data) {
        this.data = data;
    }
}
