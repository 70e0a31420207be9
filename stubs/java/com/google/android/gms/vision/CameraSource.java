/*
 * Stand-in for Google Mobile Vision's CameraSource: the served play-services-vision needs the
 * Google Play services app and a camera, which Robolectric doesn't have. While started, it plays
 * the camera from a folder: on its own thread, every 250 ms, it hands the next image file in the
 * folder named by the system property qrpass.camera (by name, cycling) to its detector as a frame.
 * No property, no folder or no files means no frames. Nothing is drawn on the preview surface.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class CameraSource {

    public static final int CAMERA_FACING_BACK = 0;

    private final Detector<?> detector;
    private volatile Thread frameThread = null;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (frameThread == null) {
            frameThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    sendFrames();
                }
            }, "CameraSource frames");
            frameThread.setDaemon(true);
            frameThread.start();
        }
        return this;
    }

    /** When it returns, the detector gets no more frames. */
    public void stop() {
        Thread thread = frameThread;
        frameThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    private void sendFrames() {
        int next = 0;
        while (frameThread == Thread.currentThread()) {
            String folder = System.getProperty("qrpass.camera");
            File[] frames = folder == null ? null : new File(folder).listFiles();
            if (frames != null && frames.length > 0) {
                Arrays.sort(frames);
                detector.receiveFrame(frames[next++ % frames.length]);
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static class Builder {

        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /** There is one camera here; the facing is taken as it is. */
        public Builder setFacing(int facing) {
            return this;
        }

        /** Files need no focusing. */
        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        /** Frames come at the size of their files. */
        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        /** Frames come every 250 ms, as from a camera whose busy detector drops frames. */
        public Builder setRequestedFps(float fps) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
