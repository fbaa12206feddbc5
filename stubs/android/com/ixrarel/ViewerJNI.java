// Stand-in for com.ixrarel.ViewerJNI, the maker's native panorama renderer, which this machine
// lacks (a plain stand-in for pano/video/PanoToVideoCreator). It draws nothing: view() reads the
// panorama (a panorama folder or an image file), the first draw() after it makes it ready, and it
// answers the panorama's horizontal field of view (data.txt's fovx, else from its shape) and a
// heading in radians from the panorama's left edge. For less than a full turn the heading stays
// where a frame of the set size can look without leaving the picture ([h, fovx - h], h being half
// the frame's horizontal view angle, the frame showing the panorama's whole height); a full turn
// (fovx 2 pi) takes any heading. getErrorCode() is 1 when the panorama could not be read.
package com.ixrarel;

import android.graphics.Bitmap;

import java.io.File;

public class ViewerJNI {
    private static boolean loaded, ready;
    private static int errorCode, panoWidth, panoHeight, viewWidth = 1, viewHeight = 1;
    private static double fovx, heading;

    public static void view(boolean offscreen, int availableMemoryKb, String assetsDir, String path, String name,
            int width, int height, float density, int flags) {
        release();
        File source = new File(path, name);
        try {
            Bitmap panorama = PanoramaFiles.load(source);
            panoWidth = panorama.getWidth();
            panoHeight = panorama.getHeight();
            panorama.recycle();
            int degrees = PanoramaFiles.fovxOf(panoWidth, panoHeight, PanoramaFiles.typeOf(panoWidth, panoHeight));
            String stored = source.isDirectory() ? PanoramaFiles.readData(source).get("fovx") : null;
            if (stored != null)
                degrees = Integer.parseInt(stored.trim());
            fovx = Math.toRadians(Math.max(1, Math.min(360, degrees)));
            loaded = true;
        } catch (Exception e) {
            errorCode = 1;
        }
        setDim(width, height, 0);
    }

    public static void setDim(int width, int height, int flags) {
        viewWidth = Math.max(1, width);
        viewHeight = Math.max(1, height);
    }

    public static void draw() {
        if (loaded)
            ready = true;
    }

    public static boolean isReady() {
        return ready;
    }

    public static int getErrorCode() {
        return errorCode;
    }

    /** Nothing moves by itself here: the heading changes only through setHeading. */
    public static void start(int x, int y) {
    }

    public static void setHeading(double value) {
        if (fovx >= 2 * Math.PI - 1e-6) {
            heading = value;
            return;
        }
        double half = fovx * panoHeight / panoWidth * viewWidth / viewHeight / 2;
        double low = Math.min(half, fovx / 2);
        heading = Math.max(low, Math.min(fovx - low, value));
    }

    public static double getHeading() {
        return heading;
    }

    public static double getFovx() {
        return fovx;
    }

    public static void release() {
        loaded = false;
        ready = false;
        errorCode = 0;
        panoWidth = panoHeight = 0;
        fovx = heading = 0;
    }
}
