/*
 * Stand-in for Google Play services' vision detector (Play services is a host program that isn't
 * here; see CameraSource.java). A detector looks at what its camera sees and hands what it found
 * to its processor, on the camera's background thread, as the real one does for every frame.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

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

    private Processor<T> processor;

    public synchronized void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** The detector's code is here, in this process: it is ready at once. */
    public boolean isOperational() {
        return true;
    }

    public void release() {
        Processor<T> released;
        synchronized (this) {
            released = processor;
            processor = null;
        }
        if (released != null) {
            released.release();
        }
    }

    /** The items this detector finds in a code held in front of the camera (empty when none). */
    protected abstract SparseArray<T> detect(String shownCode);

    /** Called by CameraSource on its background thread for what the camera sees. */
    void receiveShownCode(String shownCode) {
        Processor<T> current;
        synchronized (this) {
            current = processor;
        }
        if (current != null) {
            current.receiveDetections(new Detections<T>(detect(shownCode)));
        }
    }

}
