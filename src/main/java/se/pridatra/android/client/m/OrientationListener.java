/*
 * Turns accelerometer and magnetometer readings into a compass heading in degrees. The sensor
 * framework calls onAccuracyChanged and onSensorChanged. Each event keeps a copy of the latest
 * reading for its sensor type. Once both sensors have reported and both accuracies are above low,
 * a rotation matrix is built and remapped, and its first orientation angle is stored as the
 * azimuth.
 */
package se.pridatra.android.client.m;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationListener implements SensorEventListener {
	
	/**
	 * Current azimuth, units degrees.
	 */
	private float azimuth = 0;
	
	/**
	 * Both accuracies start at zero, which is at or below low, so no azimuth is computed until
	 * onAccuracyChanged reports better accuracy for both sensors.
	 */
	private int accelerometerAccuracy;
	private int magnetometerAccuracy;
	
	private float[] accelerometerValues;
	private float[] magnetometerValues;
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		switch (sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				accelerometerAccuracy = accuracy;
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				magnetometerAccuracy = accuracy;
				break;
		}
	}
	
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				// The values are copied because the framework may reuse the event object for later
				// readings.
				accelerometerValues = event.values.clone();
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				magnetometerValues = event.values.clone();
				break;
			default: 
				// Not sensor we are interested in.
				return;
		}
		
		// Nothing is computed until each sensor has reported at least once.
		if (accelerometerValues == null) {
			return;
		}
		if (magnetometerValues == null) {
			return;
		}
		if (accelerometerAccuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW
			|| magnetometerAccuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
			
			return;
		}
		
		float[] outR = new float[9];
		float[] outR2 = new float[9];
		// getRotationMatrix returns false when it cannot solve the matrix, and in that case the
		// previous azimuth is kept.
		if (SensorManager.getRotationMatrix(outR, null, accelerometerValues, magnetometerValues)) {
			SensorManager.remapCoordinateSystem(outR, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR2);
			float values[] = new float[3];
			SensorManager.getOrientation(outR2, values);
			// values[0] is in radians from -π to π, so the stored azimuth runs from -180 to 180
			// degrees.
			azimuth = (float)Math.toDegrees(values[0]);
		}
	}

}
