// Stand-in for the Play services vision Detector: holds the processor that detections are handed
// to. It analyses no frames itself. Not the real library.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {

        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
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

    protected synchronized Processor<T> getProcessor() {
        return processor;
    }

    /**
     * Always true here; the real one waits for its libraries.
     */
    public boolean isOperational() {
        return true;
    }
}
