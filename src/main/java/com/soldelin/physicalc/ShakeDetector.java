package com.soldelin.physicalc;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;


/**
 * A class for handling sensor shake events. Detects a shake when the accelerometer reports a g-force above the
 * threshold given by MainActivity.
 */
public final class ShakeDetector implements SensorEventListener {
    /**
     * Listener interface to allow reactions to the detected shakes.
     */
    public static interface ShakeListener {
        /**
         * count is the position of this shake in the current run, starting at 1 for the first
         * shake after a pause of more than 3000 ms.
         */
        void onShake(int count);
    }

    private ShakeListener listener;

    private final MainActivity activity;

    private int shakeCount;
    private long lastShakeTime;

    public ShakeDetector(MainActivity mActivity) {
        this.activity = mActivity;
    }

    public final void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        // With no listener, events are dropped without touching the count or timestamp, so shakes
        // made before setListener are not counted.
        if(listener != null) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Convert to units of g.
            x /= SensorManager.GRAVITY_EARTH;
            y /= SensorManager.GRAVITY_EARTH;
            z /= SensorManager.GRAVITY_EARTH;
            // At rest the accelerometer reports gravity, so mag is about 1 and the threshold must
            // sit above 1 to ignore a still phone.
            float mag = (float) Math.sqrt(x * x + y * y + z * z);
            if(mag > activity.getShakeSense()) {
                long now = System.currentTimeMillis();
                // Ignore shakes too close to the previous one; reset the count after a longer pause.
                if(lastShakeTime + 1500 > now)
                    return;
                // Gaps of 1500 to 3000 ms continue the run. Shakes at 2000, 4000 and 9000 ms give
                // counts 1, 2 and 1.
                if(lastShakeTime + 3000 < now)
                    shakeCount = 0;
                // Only accepted shakes move the timestamp, so spikes rejected inside the 1500 ms
                // window do not extend it.
                lastShakeTime = now;
                shakeCount++;
                listener.onShake(shakeCount);
            }
        }
    }
}
