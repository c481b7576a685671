/*
 * Decodes the H.264 stream a Dispatcher delivers and renders it onto a Surface on its own thread.
 * create stores the inputs and starts the thread, so it can be called once per instance. release
 * only clears the volatile run flag; the loop notices it between steps and tears the decoder down
 * on the way out. The loop waits for the dispatcher to be prepared, builds a decoder sized from
 * it, then feeds one read at a time and renders at most one output buffer per input. The first
 * rendered frame fires onStarted on this thread and fixes the reported width and height.
 */
package com.obmevo.rtsp.dispatcher;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Rtsp解码播放
 */
public class RtspPlayer extends Thread {

    private static String TAG = "RtspPlayer";

    private Dispatcher dispatcher = null;
    private Surface surface = null;
    private Listener listener = null;

    /**
     * Written by release on another thread; it is volatile so that the loop sees the change.
     */
    private volatile boolean isRun = false;
    /**
     * Never reset, so onStarted fires at most once per player.
     */
    private boolean isStarted = false;
    private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    /**
     * Both stay 0 until the first frame has been rendered.
     */
    private int width = 0;
    private int height = 0;

    public interface Listener {
        void onStarted();
    }

    public void create(Dispatcher dispatcher, Surface surface, Listener listener) {
        this.dispatcher = dispatcher;
        this.surface = surface;
        this.listener = listener;

        isRun = true;
        start();
    }

    public void release() {
        isRun = false;
    }

    private void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MediaCodec createDec() {
        MediaCodec codec = null;
        // 创建
        try {
            // A null return comes only from this step failing, and decLoop then retries after 100
            // ms. Failures in configure or start propagate instead and end the thread through run.
            codec = MediaCodec.createDecoderByType("video/avc");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // 配置
        Log.i(TAG, "will create dec " + dispatcher.getWidth() + "x" + dispatcher.getHeight());
        MediaFormat format = MediaFormat.createVideoFormat("video/avc",
                dispatcher.getWidth(), dispatcher.getHeight());
        // An exception from configure or start releases the codec before it reaches decLoop.
        try {
            codec.configure(format, surface, null, 0);

            // 启动
            codec.start();
        } catch (RuntimeException e) {
            codec.release();
            throw e;
        }

        return codec;
    }

    private void decLoop() {
        // 远端数据
        ByteBuffer inBuffer = ByteBuffer.allocateDirect(2 * 1024 * 1024);

        // 解码器
        MediaCodec dec = null;

        // 循环
        int inputId = 0;
        // The decoder is stopped and released however the loop ends, an exception included.
        try {
            while (isRun) {
                if (dec == null) {
                    // 未准备好
                    if (!dispatcher.isPrepared()) {
                        sleepMs(100);
                        continue;
                    }

                    dec = createDec();
                    if (dec == null) {
                        sleepMs(100);
                        continue;
                    } else {
                        Log.i(TAG, "create dec success!");
                    }
                }

                // 读取数据
                ((Buffer) inBuffer).clear();
                int size = dispatcher.readH264(inBuffer);
                if (size <= 0) {
                    sleepMs(20);
                    continue;
                }
                ((Buffer) inBuffer).limit(size);

                // 申请输入
                while (isRun) {
                    inputId  = dec.dequeueInputBuffer(20 * 1000);
                    if (inputId >= 0) {
                        ByteBuffer buf = dec.getInputBuffer(inputId);
                        if (buf != null) {
                            ((Buffer) buf).clear();
                            // If the codec's input buffer holds fewer than size bytes, put throws
                            // BufferOverflowException, which ends the thread.
                            buf.put(inBuffer);
                            ((Buffer) buf).position(0);
                            break;
                        } else {
                            sleepMs(20);
                        }
                    } else {
                        sleepMs(20);
                    }
                }

                // The inner loop also exits when the player is stopped before it gets a buffer,
                // and inputId must not be queued in that case.
                if(!isRun) {
                    break;
                }

                // 放入数据
                dec.queueInputBuffer(inputId, 0, size, 0, 0);

                // 输出数据
                int outputId = dec.dequeueOutputBuffer(info, 20 * 1000);
                if (outputId >= 0) {
                    if (!isStarted) {
                        // 通知已开始
                        isStarted = true;
                        width = dispatcher.getWidth();
                        height = dispatcher.getHeight();
                        if(listener != null) {
                            listener.onStarted();
                        }
                    }
                    // Passing true renders the buffer onto the Surface.
                    dec.releaseOutputBuffer(outputId, true);
                }
            }
        } finally {
            // 停止 解码器停止
            if (dec != null) {
                try {
                    dec.stop();
                } finally {
                    dec.release();
                }
            }
        }
    }

    @Override
    public void run() {
        try {
            decLoop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
