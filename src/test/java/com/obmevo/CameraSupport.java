package com.obmevo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.StandInCamera;

/** Starts the stand-in camera for a test class, over an empty media folder of its own. */
public abstract class CameraSupport {
    protected static StandInCamera camera;
    protected static File cameraMedia;

    @BeforeClass
    public static void startCamera() throws Exception {
        cameraMedia = Files.createTempDirectory("camera-media").toFile();
        camera = new StandInCamera(cameraMedia);
    }

    @AfterClass
    public static void stopCamera() throws Exception {
        camera.close();
        for (File f : cameraMedia.listFiles()) f.delete();
        cameraMedia.delete();
    }

    /** A movie file whose MP4 header gives its length in ms. */
    public static void writeMovie(File file, int lengthMs) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeInt(16);
        out.writeBytes("ftypisom");
        out.writeInt(0);
        out.writeInt(8 + 8 + 100);
        out.writeBytes("moov");
        out.writeInt(8 + 100);
        out.writeBytes("mvhd");
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(1000);
        out.writeInt(lengthMs);
        out.write(new byte[80]);
        out.write(new byte[5000]);
        Files.write(file.toPath(), bytes.toByteArray());
    }

    /** Runs the main looper until the condition holds, as the camera's replies come on pool threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
