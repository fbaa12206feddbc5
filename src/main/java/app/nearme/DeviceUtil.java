package app.nearme;

import android.os.Build;

/**
 * What the running Android release supports.
 */
public class DeviceUtil {

    /** View.setBackground exists from Jelly Bean (API 16) on. */
    public static boolean supportsSetBackground() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** Activity transitions (finishAfterTransition) exist from Lollipop (API 21) on. */
    public static boolean supportsTransitions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** PanoToVideoCreator needs MediaMuxer and EGL14 from Jelly Bean MR2 (API 18) on. */
    public static boolean supportsPhotoVideoExport() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
