/*
 * Shows the camera preview on a SurfaceView that fills this view. start() and the surface
 * callbacks both go through startIfReady(), which starts the CameraSource only when a start was
 * requested, the surface exists and a source is set, whichever of these comes last. stop()
 * withdraws the request and release() drops the source.
 */
package kr.co.alririo.qrpass.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

import kr.co.alririo.qrpass.util.DebugLog;

/**
 * Camera preview: a SurfaceView filling this view. start() starts the camera source on the
 * surface, at once if the surface exists, otherwise as soon as it is created.
 */
public class CameraSourcePreview extends ViewGroup {

    private SurfaceView surfaceView;
    private CameraSource cameraSource = null;
    /**
     * True from start() until the source has actually started or stop() is called.
     */
    private boolean startRequested = false;
    private boolean surfaceAvailable = false;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    // Starts a source whose start() came before the surface existed; an
                    // IOException from the camera is only printed.
                    startIfReady();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // A later start() then waits for the next surfaceCreated.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource) throws IOException {
        this.cameraSource = cameraSource;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        // Cleared first, so a surface created after stop() does not start the camera again.
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            // Nulled so startIfReady() cannot start a released source until start() hands in a new
            // one.
            cameraSource = null;
        }
    }

    @SuppressLint("MissingPermission")
    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable && cameraSource != null) {
            DebugLog.e("camera source start");
            cameraSource.start(surfaceView.getHolder());
            // Cleared after starting, so a recreated surface does not restart the source without a
            // new start().
            startRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each child gets this view's full size in its own coordinates: bounds from 100 to 500
            // across give the child 0 to 400.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
