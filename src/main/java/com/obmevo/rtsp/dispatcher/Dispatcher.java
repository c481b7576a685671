/*
 * Wraps a native RTSP connection object, reached through the handle that create returns in the
 * constructor. Each public method forwards to its native counterpart with that handle. When the
 * handle is 0 it returns a default instead: nothing, false, -1 for the port or 0 for sizes and
 * bytes. close releases the native object and zeroes the handle, and the instance then stays
 * inert, since only the constructor creates a handle.
 */
package com.obmevo.rtsp.dispatcher;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Dispatcher {

    private long id = 0;
    private Listener listener = null;

    public Dispatcher() {
        id = create();
    }

    // 通知已播放
    private void onStarted(String msg) {
        if(listener != null) {
            listener.onStarted(msg);
        }
    }

    // 通知已停止
    private void onStopped() {
        if(listener != null) {
            listener.onStopped();
        }
    }

    // 启动连接
    public void open(String url, Listener listener) {
        this.listener = listener;
        if(id == 0) return;
        open(id, url);
    }

    public void startRecord(String mp4File) {
        if(id == 0) return;
        startRecord(id, mp4File);
    }

    public void stopRecord() {
        if(id == 0) return;
        stopRecord(id);
    }

    public boolean isPrepared() {
        if(id == 0) return false;
        return isPrepared(id);
    }

    // 停止连接
    public void close() {
        if(id == 0) return;
        close(id);
        release(id);
        id = 0;
    }

    // 获得端口
    public int getPort() {
        if(id == 0) return -1;
        return getPort(id);
    }

    public int getWidth() {
        if(id == 0) return 0;
        return getWidth(id);
    }

    public int getHeight() {
        if(id == 0) return 0;
        return getHeight(id);
    }

    public int readH264(ByteBuffer buf) {
        if(id == 0) return 0;
        ((Buffer) buf).position(0);
        return readH264(id, buf, buf.remaining());
    }

    private native long create();
    private native void open(long id, String url);
    private native void startRecord(long id, String mp4File);
    private native void stopRecord(long id);
    private native boolean isPrepared(long id);
    private native void close(long id);
    private native int getPort(long id);
    private native int getWidth(long id);
    private native int getHeight(long id);
    private native int readH264(long id, ByteBuffer buf, int maxSize);
    private native long release(long id);

    public interface Listener {
        // 通知已播放
        void onStarted(String msg);
        // 通知已停止
        void onStopped();
    }

    static {
        // Runs when the class initializes, before any native method can be called.
        System.loadLibrary("dispatcher");
    }
}
