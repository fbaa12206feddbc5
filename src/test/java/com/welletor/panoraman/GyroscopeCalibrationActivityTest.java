/*
 * Tests gyroscope calibration with Robolectric's sensor manager. setUp registers one gyroscope and
 * one accelerometer before the activity is built, then presses Calibrate. Events are sent straight
 * to the listeners, and the ring view is drawn by hand on a bitmap canvas. A level device with
 * small rates ends in a success toast and stores the mean rate; a tilted one fails and stores
 * nothing.
 */
package com.welletor.panoraman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;
import android.widget.Button;

import com.welletor.panorama.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** Settings' gyroscope calibration, with Robolectric's sensor manager as the device. */
@RunWith(RobolectricTestRunner.class)
public class GyroscopeCalibrationActivityTest {

	private ShadowSensorManager sensors;
	private Sensor gyro, accelerometer;
	private GyroscopeCalibrationActivity activity;

	@Before
	public void setUp() {
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		sensors.addSensor(accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		activity = Robolectric.buildActivity(GyroscopeCalibrationActivity.class).setup().get();
		activity.findViewById(R.id.buttonCalibrate).performClick();
	}

	/**
	 * Sends x and y with z fixed at 9.8, gravity for a device lying flat.
	 */
	private void send(Sensor sensor, float x, float y) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { x, y, 9.8f }).build(), sensor);
	}

	/** The ring only moves when the view draws; Robolectric draws no frames, so draw them here. */
	private void draw() {
		ViewGroup root = activity.findViewById(R.id.relativeLayoutCalibrate);
		// The ring is the calibrate layout's last child; it is drawn on a 200 by 200 bitmap.
		root.getChildAt(root.getChildCount() - 1).draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void aSteadyDeviceSavesTheMeanRate() throws Exception {
		// A small x and y reading counts as level.
		send(accelerometer, 0.01f, -0.02f);
		// Three y rates, 0.01, 0.02 and 0.03, whose mean 0.02 is the value asserted below.
		for (float rate : new float[] { 0.01f, 0.02f, 0.03f })
			send(gyro, 0f, rate);
		draw();
		// The draws after this sleep see more than three seconds of real time passed since the
		// first draw.
		Thread.sleep(3100);
		draw();
		draw();
		Ui.idle(1);
		assertEquals("Calibration finished!", ShadowToast.getTextOfLatestToast());
		assertTrue(((Button) activity.findViewById(R.id.buttonCalibrate)).isEnabled());
		assertEquals(0.02f, activity.getSharedPreferences("DMDPref", 0).getFloat("GyroCalibration", 0f), 1e-6f);
	}

	@Test
	public void aTiltedDeviceFailsTheCalibration() {
		// A y reading of -1 counts as tilted: the failure toast comes without any draw, and the
		// button is enabled again.
		send(accelerometer, 0f, -1f);
		Ui.idle(1);
		assertEquals("Calibration failed!", ShadowToast.getTextOfLatestToast());
		assertTrue(((Button) activity.findViewById(R.id.buttonCalibrate)).isEnabled());
		assertFalse(activity.getSharedPreferences("DMDPref", 0).contains("GyroCalibration"));
	}
}
