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
