/*
 * Stand-in for Google Play services' camera source (the camera is a device and Play services a
 * host program, neither of which is here). A started camera sees what the host holds in front of
 * it: showBarcode is the host's one input, used by the start and the tests. Each started camera
 * hands the code to its detector on a background thread, as the real one hands over its frames.
 */
package com.google.android.gms.vision;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraSource {

    public static class Builder {

        private final Context context;
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.context = context;
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(context, detector);
        }

    }

    private static final List<CameraSource> startedCameras = new ArrayList<CameraSource>();

    /**
     * Host input: holds a QR code with this raw value in front of every started camera. Each
     * camera's detector reports it to its processor from a background thread.
     */
    public static void showBarcode(final String rawValue) {
        List<CameraSource> cameras;
        synchronized (startedCameras) {
            cameras = new ArrayList<CameraSource>(startedCameras);
        }
        for (final CameraSource camera : cameras) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (startedCameras) {
                        if (!startedCameras.contains(camera)) {
                            return;
                        }
                    }
                    camera.detector.receiveShownCode(rawValue);
                }
            }, "CameraSource frame processing").start();
        }
    }

    private final Context context;
    private final Detector<?> detector;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /** Opens the camera (the CAMERA permission is required) and shows its preview on the holder. */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (context.checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("The CAMERA permission is required to start the camera.");
        }
        synchronized (startedCameras) {
            if (!startedCameras.contains(this)) {
                startedCameras.add(this);
            }
        }
        return this;
    }

    public void stop() {
        synchronized (startedCameras) {
            startedCameras.remove(this);
        }
    }

    /** Stops the camera and releases its detector. */
    public void release() {
        stop();
        detector.release();
    }

}
