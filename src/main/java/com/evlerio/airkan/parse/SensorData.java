/*
 * Converts one sensor reading to and from bytes. The fields are copied from a SensorEventData or
 * filled in by parseSensorData. makeSensorData writes them big-endian into the inherited data
 * field, in the order type, accuracy, timestamp, then each float.
 */
package com.evlerio.airkan.parse;

import android.util.Log;

import com.evlerio.airkan.common.SensorEventData;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SensorData extends Packet {
    public int mSensorType;
    public int mAccuracy;
    public long mTimestamp;
    public float[] values;

    public static final String TAG = "SensorData";

    public SensorData() {

    }

    public SensorData(SensorEventData sensorEventData) {
        this.mSensorType = sensorEventData.sensorType;
        this.mAccuracy = sensorEventData.accuracy;
        this.mTimestamp = sensorEventData.timeStamp;
        this.values = sensorEventData.values;
    }

    /**
     * Sensor格式 格式 0------------------------------------------------------------------------------------------------31
     * 位 sensorType 32位 accuracy 64位 timestamp 128  values(均为float)
     */
    public void makeSensorData() {
        // The size is 16 prefix bytes plus 4 per value, so 3 values give 28 bytes; values must be
        // non-null.
        ByteBuffer buffer = ByteBuffer.allocate(4 + 4 + 8 + values.length * 4);
        buffer.clear();
        buffer.putInt(mSensorType);
        buffer.putInt(mAccuracy);
        buffer.putLong(mTimestamp);
        for (float value : values) {
            buffer.putFloat(value);
        }

        // flip sets the limit to the number of bytes written, so data gets exactly the encoded
        // length.
        buffer.flip();
        data = new byte[buffer.limit()];
        buffer.get(this.data, 0, buffer.limit());
    }

    public int parseSensorData(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.clear();
        try {
            mSensorType = buffer.getInt();
            mAccuracy = buffer.getInt();
            mTimestamp = buffer.getLong();
            // The value count comes from the bytes after the 16-byte prefix, and leftover bytes
            // short of a full float are ignored, so 30 bytes give 3 values. Input shorter than 16
            // bytes underflows before this line and returns -1.
            values = new float[(data.length - 16) / 4];
            for (int i = 0; i < values.length; i++) {
                values[i] = buffer.getFloat();
            }

        } catch (BufferUnderflowException e) {
            Log.e(TAG, "Invalid SensorData!");
            e.printStackTrace();
            return -1;
        }
        return 0;
    }
}
