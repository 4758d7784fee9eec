/*
 * Accelerometer listener that turns sensor events into shake callbacks. The first event only
 * records baseline values. Later events measure how fast the summed axes change per timestamp unit
 * and fire onShake when that speed exceeds GameControl.shakeSense, at most once per
 * minShakeInterval. Every event also forwards the raw axes through onAccelerometer.
 */
package org.dk.blackjack;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class ShakeDetector implements SensorEventListener {
    private float accelX = 0.0f, accelY = 0.0f, accelZ = 0.0f, lastX = 0.0f, lastY = 0.0f, lastZ = 0.0f, shakeSpeed = 0.0f;
    private long timestamp = 0, elapsed = 0, lastTime = 0, lastShakeTime = 0;

    @Override
    public final void onSensorChanged(SensorEvent e) {
        timestamp=e.timestamp;
        accelX=e.values[0]; accelY=e.values[1]; accelZ=e.values[2];
        if (lastTime==0) {
            lastTime=timestamp;
            lastShakeTime=timestamp;
            lastX=accelX; lastY=accelY; lastZ=accelZ;
        } else {
            elapsed=(timestamp-lastTime);
            if (elapsed>0) {
                // For example, axis sums of 15 then -5 over an elapsed 1000 give |(-5) - 15| /
                // 1000 = 0.02.
                shakeSpeed=Math.abs(accelX+accelY+accelZ-lastX-lastY-lastZ)/elapsed;
                if (shakeSpeed>GameControl.shakeSense && (timestamp-lastShakeTime)>=GameControl.minShakeInterval) {
                    GameControl.shakeListener.onShake();
                    lastShakeTime=timestamp;
                }
                lastX=accelX; lastY=accelY; lastZ=accelZ;
                lastTime=timestamp;
            }
        }
        GameControl.shakeListener.onAccelerometer(accelX, accelY, accelZ);
    }

    @Override public final void onAccuracyChanged(Sensor s, int i) { }
}
