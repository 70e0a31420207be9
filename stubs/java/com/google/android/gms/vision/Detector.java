/*
 * Stand-in for Google Mobile Vision's Detector: the served play-services-vision needs the Google
 * Play services app, which Robolectric doesn't have. CameraSource hands it frames, image files
 * here; a subclass finds the items in a frame, and every frame's result, empty or not, goes to
 * the processor on the camera's thread.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

import java.io.File;
import java.io.IOException;

public abstract class Detector<T> {

    private Processor<T> processor = null;

    public interface Processor<T> {

        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {

        private final SparseArray<T> detectedItems;

        Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }

    public synchronized void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public synchronized void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    protected abstract SparseArray<T> detect(File frame) throws IOException;

    synchronized void receiveFrame(File frame) {
        if (processor != null) {
            try {
                processor.receiveDetections(new Detections<T>(detect(frame)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
