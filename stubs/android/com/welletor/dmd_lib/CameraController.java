// Stand-in for com.welletor.dmd_lib.CameraController, the wrapper of the maker's native panorama
// capture engine, which this machine lacks (a plain stand-in). The device does the work: the back
// camera (android.hardware.Camera) shows its preview in the view and gives the frames, and the
// orientation sensor gives the heading (azimuth, values[0], degrees). startCapture takes a shot of
// the latest preview frame at once, then one each time the device has turned STEP degrees further
// in the direction of its first turn; after SHOTS shots (a full turn) it joins them, first to last
// from left to right, into a panorama folder (PanoramaFiles) at the path given to startCapture.
// The callbacks (see CaptureListener) come on the main looper. The "feature" is locking exposure and
// white balance during a capture, so that the shots match; the primary and secondary values are the
// preview's width and height.
package com.welletor.dmd_lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixrarel.PanoramaFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraController implements Camera.PreviewCallback, SensorEventListener, SurfaceHolder.Callback {
    private static final int SHOTS = 8;
    private static final float STEP = 360f / SHOTS;

    /** The folder of the last finished capture: PanoramaViewer.createView shows it. */
    static String lastCapture;
    private static Camera camera;
    private static boolean lockWanted;
    private static int previewWidth, previewHeight;

    private CaptureListener listener;
    private SurfaceView preview;
    private SensorManager sensors;
    private int displayRotation;
    private byte[] frame;
    private float heading = Float.NaN, lastShot;
    private int direction;
    private String folder;
    private final List<Bitmap> shots = new ArrayList<Bitmap>();

    public ViewGroup createView(Activity activity, CaptureListener listener, int rotation) {
        this.listener = listener;
        displayRotation = rotation;
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        FrameLayout layout = new FrameLayout(activity);
        preview = new SurfaceView(activity);
        preview.getHolder().addCallback(this);
        layout.addView(preview);
        open();
        return layout;
    }

    private static void open() {
        if (camera == null)
            camera = Camera.open();
    }

    private static Camera.CameraInfo backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                return info;
        }
        return null;
    }

    /** Degrees the preview (and each shot) is turned to show upright on the display. */
    private int frameRotation() {
        Camera.CameraInfo info = backCamera();
        int sensor = info == null ? 0 : info.orientation;
        int[] degrees = { 0, 90, 180, 270 };
        return (sensor - degrees[displayRotation & 3] + 360) % 360;
    }

    public static boolean isFeatureAvailable() {
        if (camera == null)
            return false;
        Camera.Parameters parameters = camera.getParameters();
        return parameters.isAutoExposureLockSupported() && parameters.isAutoWhiteBalanceLockSupported();
    }

    public static void enableFeature() {
        lockWanted = true;
    }

    /** A device whose back camera's sensor lies along its natural orientation is a landscape one. */
    public static boolean isLandscapeLayout() {
        Camera.CameraInfo info = backCamera();
        return info != null && info.orientation % 180 == 0;
    }

    public static int getPrimaryValue() {
        return previewWidth;
    }

    public static int getSecondaryValue() {
        return previewHeight;
    }

    /** Opens the camera, takes the preview size nearest to width x height and starts the preview. */
    public void resume(Activity activity, int width, int height) {
        open();
        if (camera == null)
            return;
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes())
            if (best == null || Math.abs(size.width * size.height - width * height) < Math.abs(best.width * best.height - width * height))
                best = size;
        if (best != null)
            parameters.setPreviewSize(best.width, best.height);
        camera.setParameters(parameters);
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        camera.setDisplayOrientation(frameRotation());
        camera.setPreviewCallback(this);
        Surface surface = preview.getHolder().getSurface();
        if (surface != null && surface.isValid())
            surfaceCreated(preview.getHolder());
        Sensor orientation = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (orientation != null)
            sensors.registerListener(this, orientation, SensorManager.SENSOR_DELAY_GAME);
    }

    public void pause() {
        sensors.unregisterListener(this);
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startCapture(String dataFolderPath) {
        shots.clear();
        direction = 0;
        folder = dataFolderPath;
        lock(true);
    }

    public void stopCapture() {
        folder = null;
        shots.clear();
        lock(false);
    }

    private void lock(boolean on) {
        if (camera != null && lockWanted && isFeatureAvailable()) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setAutoExposureLock(on);
            parameters.setAutoWhiteBalanceLock(on);
            camera.setParameters(parameters);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera source) {
        frame = data;
        shoot();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        heading = event.values[0];
        shoot();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void shoot() {
        if (folder == null || frame == null || Float.isNaN(heading))
            return;
        if (shots.isEmpty()) {
            lastShot = heading;
        } else {
            float turned = ((heading - lastShot) % 360 + 540) % 360 - 180;
            if (direction == 0 && Math.abs(turned) >= STEP)
                direction = turned > 0 ? 1 : -1;
            if (direction == 0 || turned * direction < STEP)
                return;
            lastShot = (lastShot + direction * STEP + 360) % 360;
        }
        Bitmap picture = toBitmap(frame, previewWidth, previewHeight);
        if (picture == null)
            return;
        final Bitmap shot = PanoramaFiles.rotate(picture, frameRotation());
        final int turn = direction;
        shots.add(shot);
        PanoramaFiles.post(() -> listener.onShotTaken(shot, turn));
        if (shots.size() == SHOTS)
            finish();
    }

    private void finish() {
        final String target = folder;
        final List<Bitmap> taken = new ArrayList<Bitmap>(shots);
        if (direction < 0)
            Collections.reverse(taken);
        stopCapture();
        Thread writer = new Thread(() -> {
            String written = null;
            try {
                Bitmap panorama = PanoramaFiles.join(taken);
                PanoramaFiles.writeFolder(panorama, new File(target),
                        PanoramaFiles.typeOf(panorama.getWidth(), panorama.getHeight()), 360, System.currentTimeMillis());
                lastCapture = written = target;
            } catch (Exception e) {
                Log.e("CameraController", "capture: " + e.getMessage());
            }
            final String result = written;
            PanoramaFiles.post(() -> listener.onCaptureFinished(result));
        }, "panorama-capture");
        writer.setDaemon(true);
        writer.start();
    }

    /** An NV21 preview frame as a picture; null when the frame is shorter than the preview size. */
    private static Bitmap toBitmap(byte[] nv21, int width, int height) {
        if (width <= 0 || height <= 0 || nv21.length < width * height * 3 / 2)
            return null;
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            int uv = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                float lum = 1.164f * Math.max(0, (nv21[y * width + x] & 0xff) - 16);
                int v = (nv21[uv + (x & ~1)] & 0xff) - 128, u = (nv21[uv + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp(lum + 1.596f * v), g = clamp(lum - 0.813f * v - 0.391f * u), b = clamp(lum + 2.018f * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null)
            return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("CameraController", "preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null)
            camera.stopPreview();
    }
}
