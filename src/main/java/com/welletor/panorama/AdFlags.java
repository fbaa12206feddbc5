package com.welletor.panorama;

/**
 * Globals of the capture, viewer and gallery screens: whether ads are shown (until the ad-free
 * purchase is verified) and the screen size in the device's natural orientation.
 */
public class AdFlags {
	public static boolean showAds = true;
	public static int screenWidth, screenHeight;
	public static double aspectRatio;
	public static int maxCachedBitmaps;

	/** True when the device's natural orientation is landscape. */
	public static boolean isLandscape() {
		return screenWidth > screenHeight;
	}
}
