/*
 * Drives a full capture with Robolectric's camera and sensor shadows. It follows MainActivity's
 * camera button into ShooterActivity, through a simulated full turn, to the viewer's share, then
 * back to MainActivity, whose local tab lists the new panorama. setUp registers one back-facing
 * camera and an orientation sensor before any activity is built. The camera that the shooter
 * opened is read from CameraController's static field by reflection, so the test can push a
 * preview frame to it.
 */
package com.welletor.panorama;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;

import com.welletor.dmd_lib.CameraController;
import com.welletor.panoraman.MainActivity;
import com.welletor.panoraman.Ui;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import app.nearme.AppSettings;
import app.nearme.GalleryTabsFragment;

/** The older capture and viewer (family B), from MainActivity's camera button. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	/**
	 * The orientation sensor whose first value the test sends as the device's heading in degrees.
	 */
	private Sensor heading;

	@Before
	public void setUp() {
		// A static flag, reset so MainActivity's signed-in state does not depend on other tests.
		AppSettings.loggedIn = false;
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		heading = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(heading);
	}

	@Test
	public void captureFromCameraButtonIsSavedSharedAndListedInLocalTab() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(com.welletor.panorama.R.id.fab_camera).performClick();
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(ShooterActivity.class.getName(), started.getComponent().getClassName());
		// MainActivity is paused and stopped while the shooter is in front; it is restarted and
		// resumed near the end.
		main.pause().stop();

		ShooterActivity shooter = Robolectric.buildActivity(ShooterActivity.class, started).setup().get();
		Ui.idle(2);
		// The first run shows the info over the camera: a touch closes it.
		shooter.infoImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Tapping the camera view starts capturing.
		shooter.cameraView.performClick();
		assertTrue(shooter.capturing);
		// The device turns a full circle, 45 degrees a shot, while the camera gives frames.
		Camera camera = camera();
		Camera.Size size = camera.getParameters().getPreviewSize();
		// One preview frame of width * height * 3 / 2 bytes, the NV21 size; a 640 by 480 preview
		// would take 460800 bytes.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		SensorManager sensors = (SensorManager) shooter.getSystemService(Context.SENSOR_SERVICE);
		// Eight heading events at 0, 45, 90 … 315 degrees; the loop stops before 360.
		for (int degrees = 0; degrees < 360; degrees += 45)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(heading).setValues(new float[] { degrees, 0, 0 }).build());
		// The shooter starts the viewer on its own after the last shot; the wait covers the work
		// between the shot and that start.
		assertTrue(Ui.idleUntil(() -> shadowOf(shooter).peekNextStartedActivity() != null));
		Intent toViewer = shadowOf(shooter).getNextStartedActivity();
		String name = toViewer.getStringExtra("PanoramaName");
		// The data folder named in the intent already holds data.txt when the viewer is started.
		assertTrue(new File(toViewer.getStringExtra("PanoramaDataFolderPath"), "data.txt").exists());

		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, toViewer).setup().get();
		Ui.idle(2);
		// Sharing writes the picture to Panoramas/<name>.jpg and sends its file URI through a
		// chooser, checked below to be non-empty.
		viewer.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_viewer_share));
		assertTrue(Ui.idleUntil(() -> shadowOf(viewer).peekNextStartedActivity() != null));
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		File image = new File(Environment.getExternalStorageDirectory(), "Panoramas/" + name + ".jpg");
		assertEquals(Uri.fromFile(image), shared);
		assertTrue(image.length() > 0);

		// Back finishes the viewer; the panorama's data.txt then has to appear under the storage
		// dir's .DMD_Pano/<name> folder, so the test waits for it.
		viewer.onBackPressed();
		assertTrue(viewer.isFinishing());
		File kept = new File(AppSettings.getStorageDir(viewer) + "/.DMD_Pano/" + name, "data.txt");
		assertTrue(Ui.idleUntil(kept::exists));

		// Bringing MainActivity back shows GalleryTabsFragment in the content frame, and its text
		// must come to include the new name.
		main.restart().resume();
		Ui.idle(4);
		assertTrue(main.get().getSupportFragmentManager().findFragmentById(com.welletor.panorama.R.id.content_frame) instanceof GalleryTabsFragment);
		assertTrue(Ui.idleUntil(() -> Ui.texts(main.get().findViewById(android.R.id.content)).contains(name)));
		// and opens the new panorama, ready to copy it to the gallery.
		Intent detail = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(name, ((app.nearme.PanoInfo) detail.getSerializableExtra("panorama_item")).getFolderName());
		// exportPending is a static flag on ImageDetailActivity, checked directly rather than
		// through the intent.
		assertTrue(com.welletor.panoraman.ImageDetailActivity.exportPending);
	}

	/**
	 * Reads the private static camera field (hence the null target), the instance the shooter
	 * opened and the one holding the preview callback.
	 */
	private static Camera camera() throws Exception {
		Field field = CameraController.class.getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(null);
	}
}
