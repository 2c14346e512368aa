// Stand-in for the Play services vision CameraSource: opens no camera and sends no frames; start,
// stop and release only track state. Not the real library.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    public static class Builder {

        private final Context context;
        private final Detector<?> detector;
        private int previewWidth;
        private int previewHeight;
        private boolean autoFocusEnabled;

        public Builder(Context context, Detector<?> detector) {
            if (context == null)
                throw new IllegalArgumentException("No context supplied.");
            if (detector == null)
                throw new IllegalArgumentException("No detector supplied.");
            this.context = context;
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0)
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            previewWidth = width;
            previewHeight = height;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            autoFocusEnabled = enabled;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }

    private final Detector<?> detector;
    private boolean started;
    private boolean released;

    /**
     * The constructor keeps only the detector. The preview size and auto-focus set on the builder
     * are dropped, whereas the real Play services source uses them when it opens the camera.
     */
    private CameraSource(Builder builder) {
        detector = builder.detector;
    }

    // The real source opens the camera here, which can fail with an IOException.
    public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (released)
            throw new IOException("Camera source has been released");
        started = true;
        return this;
    }

    public synchronized void stop() {
        started = false;
    }

    public synchronized void release() {
        started = false;
        released = true;
    }
}
