/*
 * Measures the gyroscope's resting bias while the device lies flat and stays still. The
 * accelerometer's x and y, smoothed by a moving average, move a dot in CalibrationView and show
 * the tilt. Pressing Calibrate clears the sums and starts a blue ring that shrinks over about
 * three seconds. While it runs, gyroListener adds up axis-1 readings from the gyroscope and, where
 * present, from the uncalibrated gyroscope. Tilting past 0.25 stops the ring and reports a
 * failure. When the ring ends, calibrationFinishedTask averages the sums, chooses which offset to
 * keep and saves it to shared preferences.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.nearme.AppSettings;
import com.welletor.panorama.R;

public class GyroscopeCalibrationActivity extends AppCompatActivity {
	private Button calibrateButton;
	private TextView titleView;
	private SensorManager sensorManager;
	private Sensor gyroSensor;
	private Sensor uncalibratedGyroSensor;
	private Sensor accelerometer;
	private float gyroSum;
	private float compassSum;
	private int gyroSampleCount;
	private int compassSampleCount;
	private float gyroOffset;
	private float compassOffset;
	private boolean useUncalibrated;
	private boolean calibrating;
	private boolean firstSample;
	private CalibrationView calibrationView;
	private RelativeLayout rootLayout;
	private GestureDetector gestureDetector;
	private Handler handler;
	/**
	 * Runs through the handler when tilt stops the ring; it only re-enables the button, and no
	 * offset is computed or saved.
	 */
	private Runnable calibrationFailedTask = new Runnable() {
		@Override
		public void run() {
			calibrateButton.setEnabled(true);
			calibrateButton.setText("Calibrate");
			Toast.makeText(GyroscopeCalibrationActivity.this,
					"Calibration failed!", Toast.LENGTH_SHORT).show();
		}
	};
	private Runnable calibrationFinishedTask = new Runnable() {
		@Override
		public void run() {
			// The mean of the axis-1 samples; with zero samples the float division gives NaN
			// rather than an exception.
			gyroOffset = gyroSum / gyroSampleCount;
			if (uncalibratedGyroSensor != null) {
				compassOffset = compassSum / compassSampleCount;
				// The uncalibrated reading is chosen only when the plain gyroscope's bias exceeds
				// 0.03 and is also larger than the uncalibrated one's; for example, 0.05 against
				// 0.02 saves 0.02, while 0.02 against 0.01 keeps the plain offset.
				if (Math.abs(gyroOffset) > 0.03f
						&& Math.abs(gyroOffset) > Math.abs(compassOffset))
					useUncalibrated = true;
			}
			Toast.makeText(GyroscopeCalibrationActivity.this,
					"Calibration finished!", Toast.LENGTH_SHORT).show();
			saveCalibration();
			calibrateButton.setEnabled(true);
			calibrateButton.setText("Calibrate");
		}
	};
	/**
	 * Registered for both gyroscope sensors; the sensor type tells which sum gets the sample, and
	 * samples outside a calibration run are dropped.
	 */
	private SensorEventListener gyroListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (!calibrating)
				return;
			if (event.sensor.getType() == gyroSensor.getType()) {
				gyroSum += event.values[1];
				gyroSampleCount++;
			} else if (uncalibratedGyroSensor != null
					&& uncalibratedGyroSensor.getType() == event.sensor
							.getType()) {
				compassSum += event.values[1];
				compassSampleCount++;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	private int smoothingWindowSize = 20;
	/**
	 * Ring buffer of the last 20 accelerometer x values (row 0) and y values (row 1); windowIndex
	 * marks the oldest slot, which is replaced next.
	 */
	private float smoothingWindow[][] = new float[2][smoothingWindowSize];
	private int windowIndex = 0;
	private float smoothedValues[] = new float[2];

	/**
	 * Despite its name, this listener is registered for the accelerometer, and it feeds both the
	 * dot position and the movement check.
	 */
	private SensorEventListener uncalibratedListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];

			// moving average over the last smoothingWindowSize samples
			if (firstSample) {
				// The first sample after each resume fills the whole window, so the mean starts at
				// that value instead of ramping up from zero.
				firstSample = false;
				for (int i = 0; i < smoothingWindowSize; i++) {
					smoothingWindow[0][i] = x;
					smoothingWindow[1][i] = y;
				}
				smoothedValues[0] = x;
				smoothedValues[1] = y;
			} else {
				// Running mean update: the oldest value's share is swapped for the new one. With a
				// mean of 0.1, an old slot of 0.1 and a new x of 0.5, the mean becomes 0.1 +
				// 0.4/20 = 0.12.
				smoothedValues[0] += (x - smoothingWindow[0][windowIndex])
						/ smoothingWindowSize;
				smoothedValues[1] += (y - smoothingWindow[1][windowIndex])
						/ smoothingWindowSize;
				smoothingWindow[0][windowIndex] = x;
				smoothingWindow[1][windowIndex] = y;
			}
			windowIndex = (windowIndex + 1) % smoothingWindowSize;
			calibrationView.setOffset(smoothedValues[0], smoothedValues[1]);

			// device moved while calibrating
			if ((Math.abs(smoothedValues[0]) > 0.25f || Math.abs(smoothedValues[1]) > 0.25f)
					&& calibrationView.isAnimating()) {
				// The check applies only while the ring is running, and stopping it here means
				// onAnimationEnd is never reached, so this failed run cannot also post the
				// finished task.
				calibrationView.stopRadiusAnimation();
				handler.post(calibrationFailedTask);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Only onAnimationEnd matters; CalibrationView calls it itself with a null animation, which
	 * this listener never reads.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			handler.post(calibrationFinishedTask);
		}
	};

	/**
	 * Writes the chosen offset under one key and the choice flag under another; commit writes
	 * synchronously before the button is re-enabled.
	 */
	private void saveCalibration() {
		SharedPreferences.Editor editor = getSharedPreferences("DMDPref",
				Context.MODE_PRIVATE).edit();
		if (useUncalibrated) {
			editor.putFloat("GyroCalibration", compassOffset);
			editor.putBoolean("GyroUseUncalibrated", true);
		} else {
			editor.putFloat("GyroCalibration", gyroOffset);
			editor.putBoolean("GyroUseUncalibrated", false);
		}
		editor.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calibrate_activity);
		
		if (savedInstanceState != null)
			AppSettings.isTablet = savedInstanceState.getBoolean("is_tablet");

		handler = new Handler();

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar2);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayoutCalibrate);
		calibrateButton = (Button) findViewById(R.id.buttonCalibrate);
		titleView = (TextView) findViewById(R.id.textViewCalibrateTitle);
		calibrateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both sums and both offsets are reset before the ring starts, so each run
				// averages only its own samples.
				gyroSampleCount = 0;
				compassSampleCount = 0;
				gyroSum = gyroOffset = 0;
				compassSum = compassOffset = 0;
				calibrateButton.setText("Calibrating");
				calibrateButton.setEnabled(false);
				calibrationView.startRadiusAnimation();
				calibrating = true;
			}
		});

		gestureDetector = new GestureDetector(this,
				new CalibrationGestureListener());
		// The detector is fed touches on the title only, so a double tap there shows the stored
		// offset.
		titleView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		calibrationView = new CalibrationView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		calibrationView.setLayoutParams(layoutParams);
		calibrationView.setAnimationListener(animationListener);
		rootLayout.addView(calibrationView);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			// The uncalibrated gyroscope type needs API level 18; below that it stays null and
			// only the plain offset is computed.
			if (Build.VERSION.SDK_INT >= 18) {
				uncalibratedGyroSensor = sensorManager
						.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
			}
			accelerometer = sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		if (AppSettings.isTablet)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (sensorManager != null && gyroSensor != null && accelerometer != null) {
			sensorManager.unregisterListener(gyroListener);
			sensorManager.unregisterListener(uncalibratedListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Listeners are registered only when both a gyroscope and an accelerometer exist;
		// gyroscopes use the fastest rate and the accelerometer the game rate.
		if (sensorManager != null && gyroSensor != null && accelerometer != null) {
			sensorManager.registerListener(gyroListener, gyroSensor,
					SensorManager.SENSOR_DELAY_FASTEST);
			if (uncalibratedGyroSensor != null) {
				sensorManager.registerListener(gyroListener,
						uncalibratedGyroSensor,
						SensorManager.SENSOR_DELAY_FASTEST);
			}
			sensorManager.registerListener(uncalibratedListener, accelerometer,
					SensorManager.SENSOR_DELAY_GAME);
		}
		// Set on every resume so the moving average is reseeded from the next reading after any
		// pause.
		firstSample = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_tablet",AppSettings.isTablet);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (getPackageName().equals("com.example.panoramaa")
				|| getPackageName().equals("com.example.partnerapp")) {
		} else if (getPackageName().equals("com.example.panoraman")) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private class CalibrationGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		/**
		 * Returning true from onDown lets the detector follow the rest of the gesture, which it
		 * needs in order to detect a double tap.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (useUncalibrated) {
				Toast.makeText(GyroscopeCalibrationActivity.this,
						"Uncalibrated " + compassOffset, Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(GyroscopeCalibrationActivity.this,
						"Calibrated " + gyroOffset, Toast.LENGTH_LONG).show();
			}
			return true;
		}
	}

	/**
	 * Draws the crosshair, three guide circles, the tilt dot and, during calibration, the
	 * shrinking ring. It gets no animation timer, so redraws come from the invalidate in
	 * setOffset, which runs on each accelerometer event.
	 */
	private class CalibrationView extends View {
		private float offsetX;
		private float offsetY;
		private boolean animating;
		private float circleRadius;
		private float outerRadiusRatio = 0.85f;
		private float midRadiusRatio = 0.5f;
		private float innerRadiusRatio = 0.30f;
		private float dotRadiusRatio = 0.21f;
		private long lastFrameTime;
		private long frameDelta;
		private Animation.AnimationListener animationListener;
		private Paint paint;

		@SuppressWarnings("deprecation")
		public CalibrationView(Context context) {
			super(context);
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(getResources().getDimension(
					R.dimen.cropLineWidth));
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setAlpha(255);
		}

		public synchronized boolean isAnimating() {
			return animating;
		}

		public void setAnimationListener(Animation.AnimationListener animationListener) {
			this.animationListener = animationListener;
		}

		/**
		 * Clamps each axis to [-3, 3] and flips the sign of y, so (4, 1) is stored as (3, -1).
		 */
		public synchronized void setOffset(float offsetX, float offsetY) {
			if (offsetX < 0)
				this.offsetX = Math.max(offsetX, -3);
			else
				this.offsetX = Math.min(offsetX, 3);

			offsetY = -offsetY;
			if (offsetY < 0)
				this.offsetY = Math.max(offsetY, -3);
			else
				this.offsetY = Math.min(offsetY, 3);
			invalidate();
		}

		/**
		 * A radius of -1 tells onDraw to start the ring at the outer circle on its next frame.
		 */
		public synchronized void startRadiusAnimation() {
			circleRadius = -1;
			animating = true;
			invalidate();
		}

		public synchronized void stopRadiusAnimation() {
			animating = false;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.GRAY);
			float height = canvas.getHeight();
			float width = canvas.getWidth();
			canvas.drawLine(0, height / 2, width, height / 2, paint);
			canvas.drawLine(width / 2, 0, width / 2, height, paint);
			float outerRadius = outerRadiusRatio * (width / 2);
			float midRadius = midRadiusRatio * (width / 2);
			float innerRadius = innerRadiusRatio * (width / 2);
			canvas.drawCircle(width / 2, height / 2, outerRadius, paint);
			canvas.drawCircle(width / 2, height / 2, midRadius, paint);
			canvas.drawCircle(width / 2, height / 2, innerRadius, paint);
			// Red uses the same 0.25 limit as the movement check, so a red dot during calibration
			// means the run will fail.
			if (Math.abs(offsetX) > 0.25f || Math.abs(offsetY) > 0.25f)
				paint.setColor(Color.RED);
			else
				paint.setColor(Color.GREEN);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			float dotRadius = dotRadiusRatio * (width / 2);
			// Reduces to outerRadius minus half the dot radius: a full offset of 3 moves the dot's
			// center that far from the middle. At width 1000 this is 425 - 52.5 = 372.5, so
			// offsetX 3 puts it at x 127.5.
			float dx = (width / 2) - (width / 2 - outerRadius) - (dotRadius / 2);
			float translatedDotX = (width / 2) - offsetX / 3 * dx;
			float translatedDotY = (height / 2) - offsetY / 3 * dx;
			canvas.drawCircle(translatedDotX, translatedDotY, dotRadius, paint);
			if (animating) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.BLUE);
				// ring shrinks from the outer to the inner circle in 3 seconds
				if (circleRadius < 0) {
					// Each frame shrinks the ring by the outer-to-inner gap times the elapsed
					// milliseconds over 3000. At width 1000 that is 275 px over three seconds,
					// about 1.5 px per 16 ms frame.
					circleRadius = outerRadius;
				} else {
					circleRadius -= (outerRadius - innerRadius)
							* ((float) frameDelta / 3000.0f);
					// Once it passes the inner circle, the ring stops and the end callback fires
					// inside this draw call.
					if (circleRadius < innerRadius) {
						animating = false;
						invalidate();
						if (animationListener != null)
							animationListener.onAnimationEnd(null);
					}
				}
				canvas.drawCircle(width / 2, height / 2, circleRadius, paint);
			}
			// frameDelta is measured here for the next frame. It stays 0 until a previous frame
			// exists, so the first frame after start uses the gap before it.
			if (lastFrameTime > 0) {
				frameDelta = System.currentTimeMillis() - lastFrameTime;
			}
			lastFrameTime = System.currentTimeMillis();
		}
	}
}
