package com.welletor.panorama;

/**
 * The camera engine's values, read when the capture screen resumes.
 */
public class CameraValues {
	public static int primaryValue, secondaryValue;
}
