/*
 * Copies one sensor reading into a plain holder of type, timestamp, accuracy and values, and can
 * remap its first two axes for a landscape screen.
 */
package com.evlerio.airkan.common;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

public class SensorEventData {
    private static final long serialVersionUID = 1L;

    public int sensorType;
    public long timeStamp;
    public float[] values;
    public int accuracy;

    public SensorEventData(SensorEvent event, boolean isLandscape) {
        sensorType = event.sensor.getType();
        timeStamp = event.timestamp;
        accuracy = event.accuracy;
        values = new float[event.values.length];
        // The values go into a new array, so later changes to the event's own array do not alter
        // this copy.
        System.arraycopy(event.values, 0, values, 0, event.values.length);

        // For the listed types, x is set to the negated y and y to the old x, so (3, 5, 9) becomes
        // (-5, 3, 9); other sensor types, and indices from 2 upward, stay as copied.
        if (isLandscape) {
            switch(sensorType) {
                case Sensor.TYPE_ACCELEROMETER:
                case Sensor.TYPE_MAGNETIC_FIELD:
                case Sensor.TYPE_ORIENTATION:
                case Sensor.TYPE_GYROSCOPE:
                case Sensor.TYPE_ROTATION_VECTOR:
                case Sensor.TYPE_LINEAR_ACCELERATION:
                case Sensor.TYPE_GRAVITY:
                    values[0] = -event.values[1];
                    values[1] = event.values[0];
                    break;
            }
        }
    }
}
